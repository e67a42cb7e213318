/*
 * Reads a line-based program file and a colon-keyed properties file, then overwrites the program
 * file with a sectioned export of program data. All of the work is done by the constructor. It
 * first fills the three lists and the group, axis and name settings from the two files. It then
 * calls WriteVersion, WriteHeader, WriteProgram, WritePositions and, if enabled, WriteSysvars, in
 * that order, on one writer. The write methods depend on state the constructor has already filled,
 * so they only produce meaningful output after both files are read. formatValue turns raw numeric
 * text into the three-decimal strings used in the position and frame blocks.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;

public class fanucdressup {

  /**
   * Non-empty lines of the program file, in file order; WriteProgram numbers them from 1 by their
   * index here, so blank input lines never get a number.
   */
  private ArrayList m_NRLProgram   = new ArrayList(1);
  /**
   * Every non-empty property line, kept whole (key and value), including lines with no colon;
   * WritePositions and WriteSysvars rescan this list rather than the parsed fields.
   */
  private ArrayList m_V5Properties = new ArrayList(1);
  /**
   * Values of DNBRobotTask.Header lines in file order; when non-empty they replace the whole
   * default attribute block written by WriteHeader.
   */
  private ArrayList m_NRLHeader    = new ArrayList(1);
  private String    m_ProgramName;
  private String    m_FileExtension;
  private String    m_toolGroup;
  private String    m_railGroup;
  private String    m_workGroup;
  /**
   * Index 0 to 5 of m_auxGroup, m_auxTrans and m_auxType stand for AuxJoint.7 to AuxJoint.12, so
   * AuxJoint.8 lands at index 1; the same index is used for joint values 7 onward in
   * WritePositions.
   */
  private int[]     m_auxGroup;
  private boolean[] m_auxTrans;
  private boolean   m_sysvarsoutput;
  private String[]  m_auxType = new String[6];
  /**
   * Set when any JointPosition value has more than six space-separated entries; WriteHeader then
   * emits a DEFAULT_GROUP line with a second group enabled.
   */
  private boolean   m_auxAxesgroup;

  /*************************************************************************/
  /* Name        : fanucdressup                                            */
  /* Title       : Init the Fanuc Teach Downloader                         */
  /* Returns      : none                                                   */
  /* Description  : This functions reads the ascii nrl file and  holds it  */
  /*                in memory then gathers some data from the property     */
  /*                file and out puts to the communication file.           */
  /* Requirements : file path to the nrl file and the properties file path */
  /*************************************************************************/
  public fanucdressup(String nrlPath, String propPath) {
     int i;

     m_auxTrans     = new boolean[6];
     m_auxGroup     = new int[6];
     // Group numbers stay strings and are parsed with Integer.parseInt only when a rotational aux
     // axis type matches, so a non-numeric group value fails only in that case, with a
     // NumberFormatException.
     m_toolGroup    = "2";
     m_railGroup    = "1";
     m_workGroup    = "2";
     m_sysvarsoutput= true;

     // Every aux axis starts out translational in group 2; only a matching "Rotational" AuxJoint
     // line changes an entry.
     for (i = 0; i < 6; i++) {
	m_auxType[i]  = "Translational";
	m_auxGroup[i] = 2;
	m_auxTrans[i] = true;
     }

     m_auxAxesgroup = false;
     m_ProgramName  = "TPETASK";
     m_FileExtension= "ls";

    try {
	 BufferedReader nrlIn, propIn;
	 // Both readers are opened before any reading, so a missing properties file fails before the
	 // program file is read and turns into the UncheckedIOException thrown below.
	 nrlIn   = new BufferedReader(new InputStreamReader(new FileInputStream(nrlPath),   "UTF-8"));
	 propIn  = new BufferedReader(new InputStreamReader(new FileInputStream(propPath),   "UTF-8"));

	 // read the ascii nrl file
	 String temp = nrlIn.readLine();
	 int    cnt  = 0;
	 // Only lines exactly equal to "" are skipped; a line holding spaces is kept and gets a
	 // program line number.
	 while (temp != null) {
           if(temp.equals("")) {
              temp = nrlIn.readLine();
              continue;
           }
           m_NRLProgram.add(cnt, temp);
	   cnt++;
	   temp = nrlIn.readLine();
	 }
	 nrlIn.close();

     // cnt tracks the next list index and is advanced on both paths that store a line, so
     // m_V5Properties keeps file order.
     temp = propIn.readLine();
	 cnt  = 0;
     int cnth = 0;
     while(temp != null) {
           if(temp.equals("")) {
              temp = propIn.readLine();
              continue;
           }
           m_V5Properties.add(cnt, temp);
           // String.split drops trailing empty pieces, so "Key:" yields one piece and is only
           // stored, while "Key:a:" keeps "a" and loses the final colon.
           String[] tempSplit = temp.split(":");
	   if(tempSplit.length < 2) { 
             temp = propIn.readLine();
	     cnt++;
	     continue;
	   }
   
	   String value = "";
	   // The pieces after the key are rejoined with colons, so "DNBRobotTask.Header:/ATTR:X" gives
	   // key "DNBRobotTask.Header" and value "/ATTR:X".
	   for (i = 1; i < tempSplit.length; i++) {
	     value += tempSplit[i];
	     if (i < tempSplit.length - 1)
	       value += ":";
	   }

	   // Joint values are split on single spaces; seven or more entries means aux axes exist,
	   // which flips the header's default group.
	   if(tempSplit[0].equals("DNBRobotMotionActivity.JointPosition")) {
              String[] jointArray = value.split(" ");
              if (jointArray.length > 6) {
                  m_auxAxesgroup = true;
              }
           }
           if(tempSplit[0].equals("DNBRobotTask.Header")) {
              m_NRLHeader.add(cnth, value);
              cnth++;
           }
           if(tempSplit[0].equals("DNBRobotTask.Name")) {
              m_ProgramName = value;
           }
           if(tempSplit[0].equals("ResourceParameter.FileExtension")) {
              m_FileExtension = value;
           }
           if(tempSplit[0].equals("ResourceParameter.Toolgroup")) {
              m_toolGroup = value;
           }
           if(tempSplit[0].equals("ResourceParameter.Railgroup")) {
              m_railGroup = value;
           }
           if(tempSplit[0].equals("ResourceParameter.Workgroup")) {
              m_workGroup = value;
           }
           // Any value other than "true" in any letter case turns system variable output off, and
           // no later line turns it back on.
           if(tempSplit[0].equals("ResourceParameter.SysvarOutput")) {
              if (!value.equalsIgnoreCase("true")) {
                   m_sysvarsoutput = false;
              }
           }
           if(tempSplit[0].startsWith("AuxJoint.")) {
              int dotindex = tempSplit[0].indexOf('.');
              int axisnm   = 7;
              if (dotindex > 0) {
                 // The text after the first dot must be an integer, as in "AuxJoint.9" giving 9,
                 // or parseInt throws a NumberFormatException that the IOException handler does
                 // not catch.
                 axisnm = Integer.parseInt(tempSplit[0].substring(dotindex + 1));
              }
              // Only values containing "Rotational" change an axis, and only for numbers above 6;
              // everything else keeps the translational defaults set in the constructor.
              if(value.indexOf("Rotational") >= 0) {
		 if (axisnm > 6) {
                    m_auxTrans[axisnm - 7] = false;
                    // The axis type is the text after the last comma, so
                    // "Rotational,RailTrackGantry" gives "RailTrackGantry". Its group is read from
                    // the group field as set at this point, so a Railgroup line that appears later
                    // in the file does not affect it.
                    int commaIndex = value.lastIndexOf(',');
                    if (commaIndex > 0) {
                       //extract the aux type external axis
                       m_auxType[axisnm - 7] = value.substring(commaIndex + 1);
                    }
                    if (m_auxType[axisnm - 7].equals("EndOfArmTooling")) {
                       m_auxGroup[axisnm - 7] = Integer.parseInt(m_toolGroup);
                    }
                    if (m_auxType[axisnm - 7].equals("RailTrackGantry")) {
                       m_auxGroup[axisnm - 7] = Integer.parseInt(m_railGroup);
                    }
                    if (m_auxType[axisnm - 7].equals("WorkpiecePositioner")) {
                       m_auxGroup[axisnm - 7] = Integer.parseInt(m_workGroup);
                    }
                 }
              }
           }

	   temp = propIn.readLine();
	   cnt++;
     }
     propIn.close();

     // The output overwrites the program file itself, with append set to false, after the reader
     // has been closed; the input lines already live in m_NRLProgram.
     BufferedWriter dataOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(nrlPath, false), "UTF-8"));

     // The order of these calls is the order of the sections in the file: version, header, /MN
     // program lines, /POS positions closed by /END, and then an optional second data file block.
     WriteVersion(dataOut);
     WriteHeader(dataOut);
     WriteProgram(dataOut);
     WritePositions(dataOut); 
     if (m_sysvarsoutput) {
       WriteSysvars(dataOut);
     }

     dataOut.close();
     }
     catch(IOException e) {
       // Read failures and the final close surface as unchecked exceptions; each write method
       // catches and ignores its own IOExceptions, so failures while writing do not reach this
       // point.
       throw new UncheckedIOException(e.getMessage(), e);
     }
  }

  /*************************************************************************/
  /* Name        : main                                                    */
  /* Title       : command line for the Fanuc Teach Downloader             */
  /* Returns      : none                                                   */
  /* Description  : This functions takes an ascii nrl file and property   */
  /*                file to get some data and output to the file          */
  /*                communication file.                                    */
  /* Requirements : file path to the nrl file and the properties file path */
  /*************************************************************************/
  public static void main(String[] args)
        throws NumberFormatException {
        // Both arguments are required; fewer than two throws an ArrayIndexOutOfBoundsException
        // before any file is touched.
        String nrlfile  = args[0];
        String propfile = args[1];
	// The constructor does all the reading and writing, so the instance itself is not kept.
	new fanucdressup(nrlfile, propfile);
  }

  /*************************************************************************/
  /* Name        : WriteVersion                                            */
  /* Title       : WriteVersion                                            */
  /* Returns      : none                                                   */
  /* Description  : This functions writes data out to the communication   */
  /*                file.                                                  */
  /* Requirements : BufferedWriter to the communication file              */
  /*************************************************************************/
  public void WriteVersion(BufferedWriter dataOut) {
    try {
      // Writes a fixed four-line version block; a write failure is ignored and the remaining
      // writes are still tried.
      String head = "VERSION INFO START\n";
      dataOut.write(head);
      head = "NORTHWIND LTD. NRL TEACH FANUC DRESSUP DOWNLOADER VERSION 5 RELEASE 17 SP5\n";
      dataOut.write(head);
      head = "COPYRIGHT NORTHWIND LTD. 1986-2006, ALL RIGHTS RESERVED\n";
      dataOut.write(head);
      head = "VERSION INFO END\n";
      dataOut.write(head);
    }
    catch(IOException e) {
    }
  }

  /*************************************************************************/
  /* Name        : WriteHeader                                             */
  /* Title       : WriteHeader                                             */
  /* Returns      : none                                                   */
  /* Description  : This functions writes data out to the communication   */
  /*                file.                                                  */
  /* Requirements : BufferedWriter to the communication file              */
  /*************************************************************************/
  public void WriteHeader(BufferedWriter dataOut) {
    try {
       // For example, m_ProgramName "TPETASK" and extension "ls" produce "DATA FILE START
       // TPETASK.ls" followed by "/PROG TPETASK".
       String head = "DATA FILE START " + m_ProgramName + "." + m_FileExtension + "\n";
       dataOut.write(head);
       head = "/PROG " + m_ProgramName + "\n";
       dataOut.write(head);

       // if there is an attribute section from the property file then output it 
       // instead of the generic attribute section
       if (m_NRLHeader.size() > 0) 
       {
	  // Collected header values are written verbatim, one per line, so they alone supply the
	  // attribute section; no default lines are added around them.
	  for(int i = 0; i < m_NRLHeader.size(); i++) {
	      String tempStr = (String)m_NRLHeader.get(i);
	      head = tempStr + "\n"; 
 	      dataOut.write(head);
	  }
       } else {
	  // Without header values, a fixed attribute block is written whose only variable line is
	  // DEFAULT_GROUP.
	  head = "/ATTR\n";
	  dataOut.write(head);
	  head = "OWNER           = MNEDITOR;\n";
	  dataOut.write(head);
	  head = "COMMENT         = \"NORTHWIND OFFLINE PROGRAM -  Resource Id \";\n";
	  dataOut.write(head);
	  head = "PROG_SIZE       = 0;\n";
	  dataOut.write(head);
	  head = "CREATE          = DATE 06- 03- 17 TIME  06:56:30;\n";
	  dataOut.write(head);
	  head = "MODIFIED        = DATE 06- 03- 17 TIME  06:56:30;\n";
	  dataOut.write(head);
	  head = "FILE_NAME       = ;\n";
	  dataOut.write(head);
	  head = "VERSION         = 0;\n";
	  dataOut.write(head);
	  head = "LINE_COUNT      = 0;\n";
	  dataOut.write(head);
	  head = "MEMORY_SIZE     = 0;\n";
	  dataOut.write(head);
	  head = "PROTECT         = READ_WRITE;\n";
	  dataOut.write(head);
	  head = "TCD:  STACK_SIZE        = 0,\n";
	  dataOut.write(head);
	  head = "      TASK_PRIORITY     = 50,\n";
	  dataOut.write(head);
	  head = "     TIME_SLICE        = 0,\n";
	  dataOut.write(head);
	  head = "     BUSY_LAMP_OFF     = 0,\n";
	  dataOut.write(head);
	  head = "     ABORT_REQUEST     = 0,\n";
	  dataOut.write(head);
	  head = "     PAUSE_REQUEST     = 0;\n";
	  dataOut.write(head);
          // "1,1,*,*,*" enables the second motion group for aux axes, matching the GP2 blocks that
          // WritePositions writes when joint values beyond six exist.
          if (m_auxAxesgroup) {
	     head = "DEFAULT_GROUP   = 1,1,*,*,*;\n";
          } else {
	     head = "DEFAULT_GROUP   = 1,*,*,*,*;\n";
          }
	  dataOut.write(head);
	  head = "CONTROL_CODE    = 00000000 00000000;\n";
	  dataOut.write(head);
	  head = "/APPL\n";
	  dataOut.write(head);
       }

    }
    catch(IOException e) {
    }

  }

  /*************************************************************************/
  /* Name        : WriteProgram                                            */
  /* Title       : WriteProgram                                            */
  /* Returns      : none                                                   */
  /* Description  : This functions writes data out to the communication   */
  /*                file.                                                  */
  /* Requirements : BufferedWriter to the communication file              */
  /*************************************************************************/
  public void WriteProgram(BufferedWriter dataOut) {

    try {
      // WriteHeader must run first, because this section marker follows the /PROG and attribute
      // lines.
      dataOut.write("/MN\n");
      // loop over the program lines writing them out to the comm file
      for(int i = 0; i < m_NRLProgram.size(); i++) {
	  // need the line number in front of the program line with 3 spaces
 	  // or spaces and a newline which is appended to the line
          String temp = "   " + String.valueOf(i+1);
          if (i > 8) { 
              temp = "  " + String.valueOf(i+1);
          }
          if (i > 98) { 
              temp = " " + String.valueOf(i+1);
          }
          if (i > 998) { 
              temp = String.valueOf(i+1);
          }
	  String tempStr = (String)m_NRLProgram.get(i);
	  // Each program line ends up as, for example, "  42:" followed by the stored text.
	  temp = temp + ":" + tempStr + "\n";
	  dataOut.write(temp);
      }
     }
     catch(IOException e) {
     }
  }

  /*************************************************************************/
  /* Name        : WritePositions                                          */
  /* Title       : WritePositions                                          */
  /* Returns      : none                                                   */
  /* Description  : This functions writes data out to the communication   */
  /*                file.                                                  */
  /* Requirements : BufferedWriter to the communication file              */
  /*************************************************************************/
  public void WritePositions(BufferedWriter dataOut) {
    try {

       dataOut.write("/POS\n");
       // This key has no trailing colon, so startsWith matches any key that begins with it; each
       // such line opens a new motion activity block that runs until the next one.
       String activity = "DNBRobotMotionActivity.ActivityName";
       String turn1    = "DNBRobotMotionActivity.TurnNumber1:";
       String turn4    = "DNBRobotMotionActivity.TurnNumber4:";
       String turn6    = "DNBRobotMotionActivity.TurnNumber6:";
       String config   = "DNBRobotMotionActivity.ConfigName:";
       String tool     = "ToolProfile.ProfileName:";
       String frame    = "ObjectFrameProfile.ProfileName:";
       String cart     = "DNBRobotMotionActivity.CartesianPosition:";
       String joint    = "DNBRobotMotionActivity.JointPosition:";
       String preg     = "DNBRobotMotionActivity@PosReg:";
       String ptyp     = "DNBRobotMotionActivity@PosType:";
       String pcmt     = "DNBRobotMotionActivity@Pos Comment:";
       String tagname  = "DNBRobotMotionActivity.TagName:";
       String tagtypid = "DNBRobotMotionActivity.TargetType:";
       String posComment = "";
       String posName    = "";
       String userFrame  = "";
       String userTool   = "";
       String confName   = "";
       String turn1Num   = "";
       String turn4Num   = "";
       String turn6Num   = "";
       String x          = "";
       String y          = "";
       String z          = "";
       String w          = "";
       String p          = "";
       String r          = "";
       String tagName      = "";
       String tagTypId     = "";
       String value        = "";

       // One slot for each position register number from 0 to 9999; a register number of 10000 or
       // more makes positions.set throw an IndexOutOfBoundsException that escapes this method.
       ArrayList positions = new ArrayList(1);
       for (int i = 0; i < 10000; i++) {
           positions.add(i, "");

       }

       //first build up an array ordered by position number of position types
       for (int i = 0; i < m_V5Properties.size(); i++) {
           String line = (String)m_V5Properties.get(i);
           // Splitting with a limit of 2 keeps any later colons in the value. A line with no colon
           // leaves value holding the previous line's value.
           String[] tempStrings = line.split(":", 2);
           if(tempStrings.length == 2) {
  	      value = tempStrings[1];
	   }
           // First pass: for each activity block, the inner loop records its position type at the
           // slot given by its PosReg number, and the subsequent i - 1 leaves the next activity
           // line for the outer loop to pick up.
           if (line.startsWith(activity)) {
		int    posRegNum = 0;
		String posTyp = "";
		i = i + 1;
		while (i < m_V5Properties.size()) {
                  String line2 = (String)m_V5Properties.get(i);
                  String[] tempStrings2 = line2.split(":", 2);
                  if(tempStrings2.length == 2) {
  		     value = tempStrings2[1];
        	  }
		  if (line2.startsWith(activity)) {
			break;
		  }
                  if (line2.startsWith(ptyp)) {
		        posTyp = value;
		  }
                  if (line2.startsWith(preg)) {
                        // The type must appear before PosReg in the block. It is cleared after
                        // use, so a second PosReg in the same block stores "". Types starting with
                        // "PR" are never recorded, and a non-numeric register throws a
                        // NumberFormatException.
                        if (!posTyp.startsWith("PR")) {
                           posRegNum = Integer.parseInt(value);
                           positions.set(posRegNum, posTyp);
                           posTyp = "";
                        }
			i = i + 1;
			continue;
		  }
		  i = i + 1;
		}
		i = i - 1;
	   }
       }

       // Second pass: slots are visited in ascending register order. For each slot typed "P", the
       // properties are rescanned to find the block with that register, so the output is sorted by
       // register number, not by file order.
       for (int i = 0; i < positions.size(); i++) {
          String posType2 = (String)positions.get(i);
          String i2Str = String.valueOf(i);
          if (posType2.equals("P")){
	    for (int j = 0; j < m_V5Properties.size(); j++) {
              String line = (String)m_V5Properties.get(j);
              String[] tempStrings = line.split(":", 2);
              if(tempStrings.length == 2) {
  	         value = tempStrings[1];
	      }
              if (line.startsWith(activity)) {
		String posTyp = "";
		int confidx = 0;

                // initialize values to defaults
		posName    = "";
		posComment = "";
		userFrame  = "";
		userTool   = "";
		confName   = "";
		turn1Num   = "";
		turn4Num   = "";
		turn6Num   = "";
		x          = "";
		y          = "";
		z          = "";
		w          = "";
		p          = "";
		r          = "";
        // Joint arrays are rebuilt for every block, so values from an earlier block cannot leak
        // into a later position.
        String[] joint7to12 = {"", "", "", "", "", ""};
        String[] joint1to6  = {"", "", "", "", "", ""};
        tagName         = "";
        tagTypId        = "";
		int readdata   = 0;

		j = j + 1;
		while (j < m_V5Properties.size()) {
                  String line2 = (String)m_V5Properties.get(j);
                  String[] tempStrings2 = line2.split(":", 2);
                  if(tempStrings2.length == 2) {
  		     value = tempStrings2[1];
        	  }
                  if (line2.startsWith(tagname)) {
		     tagName = value;
		  }
		  if (line2.startsWith(activity)) {
			break;
		  }

                  if (line2.startsWith(preg)) {
		     posName = value;
		     // A block matches only if its PosReg equals this slot and the type seen so far is
		     // "P". Setting i2Str to "DONE" stops later blocks with the same register from
		     // matching, so each register is written at most once, from the first matching block.
		     if (posName.equals(i2Str) && posTyp.equals(posType2)) {
		        readdata = 1;
			i2Str = "DONE";
		     }
                  }
                  if (line2.startsWith(ptyp)) {
		        posTyp = value;
		  }
                  if (line2.startsWith(pcmt)) {
		        posComment = value;
		  }
		  if(line2.startsWith(turn1)) {
			turn1Num = value;
		  }
		  if(line2.startsWith(turn4)) {
			turn4Num = value;
		  }
		  if(line2.startsWith(turn6)) {
			turn6Num = value;
		  }
		  if(line2.startsWith(config)) {
			// Configuration letters are spaced out, so "FUT" becomes "F U T". A value of any other
			// length leaves confName empty, and the block then falls through to the error output.
			confidx = value.length();
			if (confidx == 1) {
			   confName = value;
			}
			if (confidx == 2) {
			   confName = value.substring(0,1) + " " + value.substring(1,2);
			}
			if (confidx == 3) {
			   confName = value.substring(0,1) + " " + value.substring(1,2) + " " + value.substring(2,3);
			}
		  }
		  if(line2.startsWith(tool)) {
			// "UTOOL_NUM = " is 12 characters long, so "UTOOL_NUM = 3" yields "3"; any other
			// profile name defaults the tool to "1".
			if(value.startsWith("UTOOL_NUM = ")) {
			   userTool = value.substring(12).trim();
			} else {
			   userTool = "1";
			}
		  }
		  if(line2.startsWith(frame)) {
			// "UFRAME_NUM = " is 13 characters long; any other frame profile name defaults the
			// user frame to "0".
			if(value.startsWith("UFRAME_NUM = ")) {
                           userFrame = value.substring(13).trim();
			} else {
                           userFrame = "0";
		        }
		  }

		  if(line2.startsWith(cart)) {
			String[] tempStrings3 = value.split(" ");
			// Exactly six values are required. X, Y and Z are scaled by 1000 in formatValue and
			// labelled mm below, while W, P and R are kept as degrees; any other count leaves all
			// six fields empty.
			if (tempStrings3.length == 6) {
			    x = formatValue(tempStrings3[0], true);
			    y = formatValue(tempStrings3[1], true);
			    z = formatValue(tempStrings3[2], true);
			    w = formatValue(tempStrings3[3], false);
			    p = formatValue(tempStrings3[4], false);
			    r = formatValue(tempStrings3[5], false);
			}
		  }

		  if(line2.startsWith(joint)) {
			String[] tempStrings3 = value.split(" ");
			  // The first six entries must exist, or indexing throws an
			  // ArrayIndexOutOfBoundsException. Entries seven onward fill joint7to12 in order, and
			  // each one is non-empty after formatValue, so filled slots are contiguous from index
			  // 0.
			  for (int k = 0; k < 6; k++) {
			      joint1to6[k] = formatValue(tempStrings3[k], false);
			  }
			  // translational auxiliary axes are converted to mm
			  for (int k = 6; k < tempStrings3.length; k++) {
			      if (m_auxTrans[k-6]) {
			         tempStrings3[k] = String.valueOf(Double.parseDouble(tempStrings3[k]) * 1000);
			      }
		              joint7to12[k-6] = formatValue(tempStrings3[k], false);
			  }
		  }

		  if(line2.startsWith(tagtypid)) {
			tagTypId = value;
		  }
		  j = j + 1;
		}
             	// Steps back so that the outer j++ lands on the activity line that ended this
             	// block.
             	j = j - 1;
	      // Blocks that did not match this register are passed over without output.
	      if (readdata != 1) {
                 continue;
              }
                
	      // Cartesian form: requires all frame, tool, config, turn and X to R values, a target
	      // type other than "joint", and a tag name not starting with "PR[".
	      if (!posName.equals("") && !userFrame.equals("")  &&
                  !userTool.equals("") && !confName.equals("") && 
	          !turn1Num.equals("") && !turn4Num.equals("") && !turn6Num.equals("") &&
	          !x.equals("") && !y.equals("") && !z.equals("") &&
	          !w.equals("") && !p.equals("") && !r.equals("") && !tagTypId.equals("joint") &&
                  !tagName.startsWith("PR[")) {
	      if (!posComment.equals("")) {
	         // In this form the comment is written without quotes, as in "P[5 : APPROACH] {".
	         String temp3 = "P[" + posName + " : " + posComment + "] {\n";
	         dataOut.write(temp3);
              } else {
	         String temp3 = "P[" + posName + "] {\n";
	         dataOut.write(temp3);
	      }
	      String temp = "   GP1:\n";
	      dataOut.write(temp);
	      // With config "F U T" and turns 0, 0, 0 this writes "CONFIG : 'F U T,  0, 0, 0',".
	      temp = "  UF : " + userFrame + ", UT : " + userTool + ",           CONFIG : '" +
	             confName + ",  " + turn1Num + ", " + turn4Num + ", " + turn6Num + "',\n";
	      dataOut.write(temp);
	      temp = "  X = " + x + "  mm,  Y = " + y + "  mm,  Z = " + z + "  mm,\n";
	      dataOut.write(temp);
              // The R line ends with a comma only when aux joint values follow in a GP2 block.
              if (!joint7to12[0].equals("")) {
	         temp = "  W = " + w + "  deg,  P = " + p + "  deg,  R = " + r + "  deg,\n";
	         dataOut.write(temp);
              } else {
	         temp = "  W = " + w + "  deg,  P = " + p + "  deg,  R = " + r + "  deg\n";
	         dataOut.write(temp);
	      }
              // Aux joints 1 to 3 go on one line under a GP2 header written before the first of
              // them. A comma separates each one from the next, and the line ends as soon as no
              // further value exists.
              for (int k = 0; k < 3; k++) {
	          if (joint7to12[k].equals("")) {
                     continue;
                  }
                  String axisNum = String.valueOf(k+1);
                  if (k == 0) {
                     dataOut.write("   GP2:\n");
	             temp = "  UF : " + userFrame + ", UT : " + userTool + ",\n";
 	             dataOut.write(temp);
		  }
                  if (m_auxTrans[k]) {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " mm");
                  } else {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " deg");
                  }
                  // The break at the last value skips the remaining aux loop here; the loop for
                  // joints 4 to 6 then finds those slots empty.
                  if (joint7to12[k+1].equals("")) {
                     dataOut.write("\n");
                     break;
                  } else { //has to be numaxis > 7 
                     dataOut.write(",");
		  }
		  // After the third aux joint with more to follow, a comma and a newline are written. So
		  // four values give "  J1= a mm,  J2= b mm,  J3= c mm," and then "  J4= d mm" on the next
		  // line.
		  if (k == 2) {
                     dataOut.write("\n");
                  }
              }
              // Aux joints 4 to 6 share a second line. The k == 5 test below ends that line
              // without reading past index 5.
              for (int k = 3; k < 6; k++) {
                  if (joint7to12[k].equals("") || joint7to12[0].equals("")) {
                     continue;
		  }
                  String axisNum = String.valueOf(k+1);
                  if (m_auxTrans[k]) {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " mm");
                  } else {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " deg");
                  }
                  if (k == 5 || joint7to12[k+1].equals("")) {
                     dataOut.write("\n");
                     break;
                  } else {
                     dataOut.write(",");
		  }
              }
	      // Closes the position block, giving "};".
	      temp = "};\n";
	      dataOut.write(temp);
	      }else if (!posName.equals("") && !userFrame.equals("")  &&
        	  !userTool.equals("") && !confName.equals("") &&
		  !turn1Num.equals("") && !turn4Num.equals("") && !turn6Num.equals("") &&
	          !joint1to6[0].equals("") && !joint1to6[1].equals("") && !joint1to6[2].equals("") &&
	          !joint1to6[3].equals("") && !joint1to6[4].equals("") && !joint1to6[5].equals("") && tagTypId.equals("joint")) 
  	      {
	      
	      if (!posComment.equals("")) {
	         // In this form the comment is wrapped in double quotes, unlike the Cartesian form.
	         String temp3 = "P[" + posName + " : \"" + posComment + "\""+ "] {\n";
	         dataOut.write(temp3);
              } else {
	         String temp3 = "P[" + posName + "] {\n";
	         dataOut.write(temp3);
	      }
	      String temp = "   GP1:\n";
	      dataOut.write(temp);
	      temp = "  UF : " + userFrame + ", UT : " + userTool + ",           CONFIG : '" +
	             confName + ",  " + turn1Num + ", " + turn4Num + ", " + turn6Num + "',\n";
	      dataOut.write(temp);
	      // Robot joints are written in degrees without scaling; only translational aux joints
	      // were multiplied by 1000.
	      temp = "  J1 = " + joint1to6[0] + "  deg,  J2 = " + joint1to6[1] + "  deg,  J3 = " + joint1to6[2] + "  deg,\n";
	      dataOut.write(temp);
              if (!joint7to12[0].equals("")) {
	         temp = "  J4 = " + joint1to6[3] + "  deg,  J5 = " + joint1to6[4] + "  deg,  J6 = " + joint1to6[5] + "  deg,\n";
	         dataOut.write(temp);
              } else {
	         temp = "  J4 = " + joint1to6[3] + "  deg,  J5 = " + joint1to6[4] + "  deg,  J6 = " + joint1to6[5] + "  deg\n";
	         dataOut.write(temp);
	      }
              for (int k = 0; k < 3; k++) {
	          if (joint7to12[k].equals("")) {
                     continue;
                  }
                  String axisNum = String.valueOf(k+1);
                  if (k == 0) {
                     dataOut.write("   GP2:\n");
	             temp = "  UF : " + userFrame + ", UT : " + userTool + ",\n";
 	             dataOut.write(temp);
		  }
                  if (m_auxTrans[k]) {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " mm");
                  } else {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " deg");
                  }
                  if (joint7to12[k+1].equals("")) {
                     dataOut.write("\n");
                     break;
                  } else { //has to be numaxis > 7 
                     dataOut.write(",");
		  }
		  if (k == 2) {
                     dataOut.write("\n");
                  }
              }
              for (int k = 3; k < 6; k++) {
                  if (joint7to12[k].equals("") || joint7to12[0].equals("")) {
                     continue;
		  }
                  String axisNum = String.valueOf(k+1);
                  if (m_auxTrans[k]) {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " mm");
                  } else {
                     dataOut.write("  J" + axisNum + "= " + joint7to12[k] + " deg");
                  }
                  if (k == 5 || joint7to12[k+1].equals("")) {
                     dataOut.write("\n");
                     break;
                  } else {
                     dataOut.write(",");
		  }
              }
	      temp = "};\n";
	      dataOut.write(temp);
	      } else if (!tagName.startsWith("PR[")) {
              dataOut.write("ERROR INFO START\n");
              dataOut.write("ERROR DOWNLOADING POSITION INDEX: " + posName + " COMMENT: " + posComment + "\n");
              dataOut.write("ERROR INFO END\n");
              }
              // The scan continues after output, but i2Str is now "DONE", so no later block writes
              // this register again.
              continue;
	   }
	}
       }
       }

       // These closing lines are written even when no positions were found, so the /POS section is
       // always terminated.
       dataOut.write("/END\n");
       dataOut.write("DATA FILE END\n");
    }
    catch(IOException e) {
    }
  
    }
  
  /*************************************************************************/
  /* Name        : WriteSysvars                                            */
  /* Title       : WriteSysvars                                            */
  /* Returns      : none                                                   */
  /* Description  : This functions writes data out to the communication   */
  /*                file.                                                  */
  /* Requirements : BufferedWriter to the communication file              */
  /*************************************************************************/
  public void WriteSysvars(BufferedWriter dataOut) {
    try {
       // A second data file block follows the program file in the same output, named by a fixed
       // string.
       dataOut.write("DATA FILE START sysvarsoutput.ls\n");

       String frame    = "ObjectFrameProfile.CartesianPosition";
       String name     = "ObjectFrameProfile.ProfileName";
       String tool     = "ToolProfile.CartesianPosition";
       String toolName = "ToolProfile.ProfileName";
       String typ      = "ToolProfile.ToolType";
       String value    = "";
       ArrayList toolPos = new ArrayList(1);

       // Twelve slots, indexed by the tool or frame number taken from a profile name; a number of
       // 12 or more throws an IndexOutOfBoundsException out of this method.
       for (int i = 0; i < 12; i++) {
           toolPos.add(i, "");
       }

       ArrayList toolTyp = new ArrayList(1);

       for (int i = 0; i < 12; i++) {
           // Tool types default to "OnRobot" and appear in the $MNUTOOL entry names.
           toolTyp.add(i, "OnRobot");
       }

       ArrayList framePos = new ArrayList(1);

       for (int i = 0; i < 12; i++) {
           framePos.add(i, "");
       }

       // Holds the number from the most recent tool or frame profile name, or -1. Tools and frames
       // share it, so a position line is attached to whichever profile name came last.
       int nameAsInt = -1;

       for (int i = 0; i < m_V5Properties.size(); i++) {
           String line = (String)m_V5Properties.get(i);
           String[] tempStrings = line.split(":", 2);
           if(tempStrings.length == 2) {
  	      value = tempStrings[1];
	   }
           // "UTOOL_NUM = 3" splits at "=" into two parts and gives 3; a name without exactly one
           // "=" resets the number to -1.
           if (line.startsWith(toolName)) { 
               tempStrings = value.split("=");
               if (tempStrings.length == 2) { 
                  nameAsInt = Integer.parseInt(tempStrings[1].trim());
               } else {
                  nameAsInt = -1;
               }
           }
           if (line.startsWith(name)) { 
               tempStrings = value.split("=");
               if (tempStrings.length == 2) { 
                  nameAsInt = Integer.parseInt(tempStrings[1].trim());
               } else {
                  nameAsInt = -1;
               }
           }
           // Only the first position after a profile name is stored, because storing it resets the
           // number to -1.
           if (line.startsWith(tool)) {
               if (nameAsInt >= 0) { 
                  toolPos.set(nameAsInt,value);
                  nameAsInt = -1;
               }
           }
           // The type does not reset the number, but it must appear before the profile's position
           // line, since storing that position clears the number.
           if (line.startsWith(typ)) {
               if (nameAsInt >= 0) { 
                  toolTyp.set(nameAsInt,value);
               }
           }
           if (line.startsWith(frame)) {
               if (nameAsInt >= 0) { 
                  framePos.set(nameAsInt, value);
                  nameAsInt = -1;
               }
           }
       }

	   String x = "";
	   String y = "";
	   String z = "";
	   String w = "";
	   String p = "";
	   String r = "";

        String header= "[*SYSTEM*] $MNUFRAME  Storage: CMOS  Access: RW  : ARRAY[1,9] OF POSITION =\n";
        dataOut.write(header);
	    // Frames are listed from slot 0 and tools from slot 1. A slot is written only if its value
	    // splits on spaces into exactly six parts, so empty slots, which split into one part, are
	    // skipped.
	    for (int j = 0; j < framePos.size(); j++) {
              String posval = (String)framePos.get(j);
              String j2Str = String.valueOf(j);
              String[] tempStrings = posval.split(" ");
	      if (tempStrings.length == 6) {
	          x = formatValue(tempStrings[0], true);
	          y = formatValue(tempStrings[1], true);
	          z = formatValue(tempStrings[2], true);
	          w = formatValue(tempStrings[3], false);
	          p = formatValue(tempStrings[4], false);
	          r = formatValue(tempStrings[5], false);
	          // Frame entries look like "[1,2]"; the configuration text is fixed and not taken
	          // from the properties.
	          String temp = "[1," + j2Str + "]    Group: 1   Config: F R U T, 0, 0, 0\n";
		  dataOut.write(temp);
	          temp = "X:   " + x + "    Y:   " + y + "    Z:   " + z + "\n";
		  dataOut.write(temp);
	          temp = "W:   " + w + "    P:   " + p + "    R:   " + r + "\n";
		  dataOut.write(temp);
	      }
	    }

        header= "[*SYSTEM*] $MNUTOOL  Storage: CMOS  Access: RW  : ARRAY[1,9] OF POSITION =\n";
        dataOut.write(header);
	    for (int j = 1; j < toolPos.size(); j++) {
              String posval = (String)toolPos.get(j);
              String j2Str = String.valueOf(j);
              String[] tempStrings = posval.split(" ");
	      if (tempStrings.length == 6) {
	          x = formatValue(tempStrings[0], true);
	          y = formatValue(tempStrings[1], true);
	          z = formatValue(tempStrings[2], true);
	          w = formatValue(tempStrings[3], false);
	          p = formatValue(tempStrings[4], false);
	          r = formatValue(tempStrings[5], false);
	          // Tool entries carry their type, as in "[1,3:OnRobot]".
	          String temp = "[1," + j2Str + ":"+ toolTyp.get(j) + "]    Group: 1   Config: F R U T, 0, 0, 0\n";
		  dataOut.write(temp);
	          temp = "X:   " + x + "    Y:   " + y + "    Z:   " + z + "\n";
		  dataOut.write(temp);
	          temp = "W:   " + w + "    P:   " + p + "    R:   " + r + "\n";
		  dataOut.write(temp);
	      }
	    }
       dataOut.write("DATA FILE END\n");
    }
    catch(IOException e) {
    }
  }

  /*************************************************************************/
   /* Name        : formatValue                                            */
   /* Title       : formatValue                                            */
   /* Returns      : string value                                          */
   /* Description  : This functions converts to the output format.         */
   /* Requirements : value to format                                       */
   /*************************************************************************/
  public String formatValue(String value, boolean convert){
	// With convert set, "0.25" becomes "250.0"; non-numeric text throws a NumberFormatException to
	// the caller.
	if (convert) {
	   value = String.valueOf(Double.parseDouble(value) * 1000);
        }
        // the cut to three decimals below would drop an exponent, so write it out in full
        if (value.toUpperCase().indexOf("E") >= 0) {
           // For example, a scaled value of 1.5E-4 becomes "0.00015", which the cut below then
           // turns into "0.000".
           value = new BigDecimal(value).toPlainString();
        }
	String result = value;
        // Digits past the third decimal are cut off, not rounded, so "123.45678" becomes
        // "123.456", while "250.0" has fewer than three decimals and is kept as it is.
        int index = value.indexOf(".");
        if (index >= 0) {
           if (value.length() >= index+4) {
	      result = value.substring(0,index)+value.substring(index,index+4);
           }
       } else {
	      // Text without a decimal point gets ".0" appended, so "90" becomes "90.0" and an empty
	      // string becomes ".0".
	      result = value + ".0";
       }
       return result;   
  }

}
