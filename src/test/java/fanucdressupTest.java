/*
 * JUnit tests that drive the downloader end to end: each test writes an NRL program and a
 * properties file into a temporary folder, calls main with the two paths, and reads the program
 * file back to check the generated text. The helpers run, target and after keep the tests short.
 * formatValueRules instead builds an instance directly to test number formatting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class fanucdressupTest {

  /**
   * A fresh folder is made for every test and removed afterwards, so repeated calls to run never
   * share files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /* writes the two input files, runs the downloader as a user does and   */
  /* returns the lines of the rewritten NRL file                          */
  private List<String> run(String nrl, String props) throws Exception {
    File nrlFile  = tmp.newFile();
    File propFile = tmp.newFile();
    Files.write(nrlFile.toPath(), nrl.getBytes(StandardCharsets.UTF_8));
    Files.write(propFile.toPath(), props.getBytes(StandardCharsets.UTF_8));
    // The first argument is the NRL file and the second the properties file; output is expected
    // back at the first path, which is why it is read again below.
    fanucdressup.main(new String[] {nrlFile.getPath(), propFile.getPath()});
    return Files.readAllLines(nrlFile.toPath(), StandardCharsets.UTF_8);
  }

  /* one complete target: UF 3, UT 2, config NUT with turns 1 0 -1       */
  private static String target(String reg, String type, String position) {
    // The register number is reused in PosReg, the tag and the comment, and the position line is
    // appended unchanged, so each test picks cartesian or joint data.
    String a = "DNBRobotMotionActivity";
    return a + ".ActivityName:Move" + reg + "\n" + a + ".TagName:Tag" + reg + "\n"
        + a + "@PosType:P\n" + a + "@PosReg:" + reg + "\n" + a + "@Pos Comment:c" + reg + "\n"
        + a + ".TargetType:" + type + "\n" + a + ".ConfigName:NUT\n"
        + a + ".TurnNumber1:1\n" + a + ".TurnNumber4:0\n" + a + ".TurnNumber6:-1\n"
        + "ToolProfile.ProfileName:UTOOL_NUM = 2\nObjectFrameProfile.ProfileName:UFRAME_NUM = 3\n"
        + position + "\n";
  }

  private static List<String> after(List<String> lines, String first, int n) {
    int i = lines.indexOf(first);
    // The failure message includes the whole output to make a missing anchor line easy to
    // diagnose.
    assertTrue(first + " missing in " + lines, i >= 0);
    // Only the first exact match counts, and subList throws if fewer than n lines follow it.
    return lines.subList(i + 1, i + 1 + n);
  }

  @Test
  public void programAndHeader() throws Exception {
    StringBuilder nrl = new StringBuilder("  ! comment ;\n\n");
    for (int i = 2; i <= 10; i++) {
      nrl.append("  WAIT ").append(i).append(" ;\n");
    }
    // The leading "about" line has no key, yet the run must still succeed and take the name and
    // extension from the other keys.
    List<String> out = run(nrl.toString(), "about\nDNBRobotTask.Name:PICK\nResourceParameter.FileExtension:LS\n");
    assertEquals(Arrays.asList("VERSION INFO START",
        "NORTHWIND LTD. NRL TEACH FANUC DRESSUP DOWNLOADER VERSION 5 RELEASE 17 SP5",
        "COPYRIGHT NORTHWIND LTD. 1986-2006, ALL RIGHTS RESERVED", "VERSION INFO END",
        "DATA FILE START PICK.LS", "/PROG PICK", "/ATTR"), out.subList(0, 7));
    assertTrue(out.contains("DEFAULT_GROUP   = 1,*,*,*,*;"));
    assertEquals(Arrays.asList("   1:  ! comment ;", "   2:  WAIT 2 ;"), after(out, "/MN", 2));
    assertEquals(Arrays.asList("  10:  WAIT 10 ;", "/POS", "/END", "DATA FILE END"), after(out, "   9:  WAIT 9 ;", 4));
    String nrlPath = tmp.newFile().getPath();
    // An empty program with a missing properties file must fail with UncheckedIOException rather
    // than produce output.
    assertThrows(UncheckedIOException.class, () -> fanucdressup.main(new String[] {nrlPath, nrlPath + ".missing"}));
  }

  @Test
  public void headerLinesReplaceTheGenericAttrBlock() throws Exception {
    // Without a task name the program falls back to TPETASK. The value "A:B" checks that only the
    // first colon separates key from value.
    List<String> out = run("  END ;\n", "DNBRobotTask.Header:/ATTR\nDNBRobotTask.Header:COMMENT = \"A:B\";\n");
    assertEquals(Arrays.asList("/ATTR", "COMMENT = \"A:B\";", "/MN"), after(out, "/PROG TPETASK", 3));
    assertFalse(out.toString().contains("DEFAULT_GROUP"));
  }

  @Test
  public void cartesianTarget() throws Exception {
    List<String> out = run("  J P[1] 100% FINE ;\n",
        target("1", "cartesian", "DNBRobotMotionActivity.CartesianPosition:0.8125 -0.1 0.55 180 0 90.12345")
        .replace("Comment:c1", "Comment:pick: top").replace("UTOOL_NUM = 2", "UTOOL_NUM = 10"));
    // Cartesian lengths are scaled from metres to millimetres (0.8125 gives 812.5, -0.1 gives
    // -100.0), and angles keep three decimals (90.12345 gives 90.123).
    assertEquals(Arrays.asList("   GP1:",
        "  UF : 3, UT : 10,           CONFIG : 'N U T,  1, 0, -1',",
        "  X = 812.5  mm,  Y = -100.0  mm,  Z = 550.0  mm,",
        "  W = 180.0  deg,  P = 0.0  deg,  R = 90.123  deg", "};"), after(out, "P[1 : pick: top] {", 5));
  }

  @Test
  public void jointTarget() throws Exception {
    List<String> out = run("  J P[2] 100% FINE ;\n",
        target("2", "joint", "DNBRobotMotionActivity.JointPosition:0 -10 20 0 -45 90"));
    // Joint values stay in degrees and are not scaled, so 0 becomes 0.0 and -45 becomes -45.0.
    assertEquals(Arrays.asList("   GP1:",
        "  UF : 3, UT : 2,           CONFIG : 'N U T,  1, 0, -1',",
        "  J1 = 0.0  deg,  J2 = -10.0  deg,  J3 = 20.0  deg,",
        "  J4 = 0.0  deg,  J5 = -45.0  deg,  J6 = 90.0  deg", "};"), after(out, "P[2 : \"c2\"] {", 5));
  }

  @Test
  public void auxiliaryAxes() throws Exception {
    List<String> out = run("  J P[3] 100% FINE ;\n", "AuxJoint.7:J7,Rotational,RailTrackGantry\n"
        + "AuxJoint.9:Rotational,WorkpiecePositioner\n"
        + target("3", "joint", "DNBRobotMotionActivity.JointPosition:0 0 0 0 0 0 1.5 0.75 2"));
    // Values beyond the sixth joint form a second group, which turns on the second DEFAULT_GROUP
    // slot.
    assertTrue(out.contains("DEFAULT_GROUP   = 1,1,*,*,*;"));
    // The second group gets no CONFIG, and only its middle value is scaled: 0.75 becomes 750.0 mm,
    // while 1.5 and 2 stay degrees.
    assertEquals(Arrays.asList("  J4 = 0.0  deg,  J5 = 0.0  deg,  J6 = 0.0  deg,", "   GP2:",
        "  UF : 3, UT : 2,", "  J1= 1.5 deg,  J2= 750.0 mm,  J3= 2.0 deg", "};"), after(out, "  J1 = 0.0  deg,  J2 = 0.0  deg,  J3 = 0.0  deg,", 5));
  }

  @Test
  public void errorInfoAndPositionRegisters() throws Exception {
    String cart = "DNBRobotMotionActivity.CartesianPosition:1 0 0 0 0 0";
    List<String> out = run("  L P[4] 1mm/sec FINE ;\n",
        target("4", "cartesian", cart).replace("TurnNumber6:-1\n", "").replace("Comment:c4", "Comment:")
        + target("5", "cartesian", cart).replace("TagName:Tag5", "TagName:PR[5]"));
    // Target 4 lacks its sixth turn number and has an empty comment, so it goes into the error
    // block. The PR[5]-tagged target is expected to add no P[...] entry.
    assertEquals(Arrays.asList("ERROR INFO START", "ERROR DOWNLOADING POSITION INDEX: 4 COMMENT: ",
        "ERROR INFO END", "/END"), after(out, "/POS", 4));
  }

  @Test
  public void systemVariables() throws Exception {
    String props = "ObjectFrameProfile.ProfileName:UFRAME_NUM = 1\nObjectFrameProfile.CartesianPosition:1.2 -0.5 0 0 0 90\n"
        + "ToolProfile.ProfileName:UTOOL_NUM = 2\nToolProfile.ToolType:Stationary\nToolProfile.CartesianPosition:0 0 0.25 0 0 0\n"
        + "ToolProfile.ProfileName:UTOOL_NUM = 3\nToolProfile.ToolType:\nToolProfile.CartesianPosition:0 0 0.1 0 0 0\n";
    List<String> out = run("  END ;\n", props);
    // Frame and tool offsets go to a second data file after DATA FILE END and use the same
    // metre-to-millimetre scaling (1.2 gives 1200.0). An empty tool type still gives "[1,3:]".
    assertEquals(Arrays.asList("DATA FILE END", "DATA FILE START sysvarsoutput.ls",
        "[*SYSTEM*] $MNUFRAME  Storage: CMOS  Access: RW  : ARRAY[1,9] OF POSITION =",
        "[1,1]    Group: 1   Config: F R U T, 0, 0, 0",
        "X:   1200.0    Y:   -500.0    Z:   0.0", "W:   0.0    P:   0.0    R:   90.0",
        "[*SYSTEM*] $MNUTOOL  Storage: CMOS  Access: RW  : ARRAY[1,9] OF POSITION =",
        "[1,2:Stationary]    Group: 1   Config: F R U T, 0, 0, 0",
        "X:   0.0    Y:   0.0    Z:   250.0", "W:   0.0    P:   0.0    R:   0.0",
        "[1,3:]    Group: 1   Config: F R U T, 0, 0, 0", "X:   0.0    Y:   0.0    Z:   100.0", "W:   0.0    P:   0.0    R:   0.0",
        "DATA FILE END"), after(out, "/END", 14));
    // Setting SysvarOutput to false must leave DATA FILE END as the last line.
    out = run("  END ;\n", props + "ResourceParameter.SysvarOutput:false\n");
    assertEquals("DATA FILE END", out.get(out.size() - 1));
    assertFalse(out.contains("DATA FILE START sysvarsoutput.ls"));
  }

  @Test
  public void formatValueRules() throws Exception {
    File empty = tmp.newFile();
    fanucdressup d = new fanucdressup(empty.getPath(), empty.getPath());
    // Digits past the third decimal are cut, not rounded: 0.1239 gives 0.123, not 0.124.
    assertEquals("0.123", d.formatValue("0.1239", false));
    assertEquals("250.0", d.formatValue("0.25", true));
    // With true the value is multiplied by 1000 first: -1.2345678 becomes -1234.5678 and is cut to
    // -1234.567.
    assertEquals("-1234.567", d.formatValue("-1.2345678", true));
    assertEquals("90.0", d.formatValue("90", false));
    // 0.0000001 scaled becomes 0.0001, which is expected as 0.000, while whole numbers such as 90
    // keep a single decimal.
    assertEquals("0.000", d.formatValue("0.0000001", true));
  }
}
