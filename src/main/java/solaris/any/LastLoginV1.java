/*
 * Collects, for each account in /etc/passwd, the last login time, terminal and host from
 * /var/adm/lastlog, plus the inactivity limit and expiry date from /etc/shadow, and returns them
 * as rows of one table. internalExecute parses the USERS and EXCLUDE parameters, reads passwd into
 * a map from user name to LastLoginRecord, fills those records from shadow, and then reads
 * lastlog, adding one row per record. The order of the reads matters: shadow must come before
 * lastlog, because calculateIsActive uses the maxInactive value that shadow supplies. The static
 * fields now and nbErrors are shared by every step; internalExecute resets nbErrors and sets now
 * before any file is read.
 */
package solaris.any;

import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.InputFixableStreamReader;
import any.common.Logger;
import any.common.ParameterParser;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class LastLoginV1 extends CollectorV2 {

   private static final int RELEASE = 2;

   private static final String[] TABLENAME = new String[] { "SOLARIS_LAST_LOGIN_V1" };

   private static final String DESCRIPTION = "Return data about users last login and account validity (date, terminal, hostname, expired date, max inactive days)";

   /**
    * The position of each name matters: internalExecute looks up USERS as PARAMETERS[0] and
    * EXCLUDE as PARAMETERS[1].
    */
   private static final String[] PARAMETERS = new String[] { "USERS", "EXCLUDE" };

   private static final String[] COMPATIBLE_OS = new String[] { "SUNOS" };

   /**
    * lastlog spec in /var/adm/lastlog
    * 
    */
   private static final int LAST_LOGIN_USERNAME_MAX_LENGTH = 32;

   private static final int LAST_LOGIN_TERMINAL_MAX_LENGTH = 8;

   private static final int LAST_LOGIN_HOSTNAME_MAX_LENGTH = 16;

   private static final int LAST_LOGIN_DATE_LENGTH = 4;

   /**
    * Flags used for reading file
    * 
    */
   private static final int ERROR = -1;

   private static final int NO_ERROR = 0;

   private static final int EOF = 1;

   /**
    * List of possible errors
    * 
    */
   private static final int UID_ERROR = 1;

   private static final int MAX_INACTIVE_ERROR = 2;

   private static final int EXPIRED_DATE_ERROR = 4;

   private static final int BAD_ENCODED_LINE_ERROR = 8;

   private static final int USER_FOUND_TWICE_ERROR = 16;

   /**
    * Counts malformed passwd or shadow lines, duplicate users and missing shadow entries during
    * one run; a non-zero count is reported as a trailing row.
    */
   private static int nbErrors;

   /**
    * Character used to replace bad encoded character
    * 
    */
   private static char REPLACEMENT_CHAR = '?';

   private static final String LAST_LOGIN_FILE = "/var/adm/lastlog";

   private static final int LAST_LOGIN_RECORD_LENGTH = 28; //4 + 8 + 16 (time, terminal, hostname)

   private static final String PASSWD_FILENAME = "/etc/passwd";

   private static final String SHADOW_FILENAME = "/etc/shadow";

   private static final char FIELD_SEPARATOR = ':';

   /**
    * Set once per run before the files are read, so every record's activity is measured against
    * the same instant.
    */
   private static long now;

   /**
    * The product is 86,400,000, which fits in an int; it is widened to long wherever it multiplies
    * a day count.
    */
   private static final long MS_PER_DAY = 24 * 3600 * 1000;

   /**
    * True when the JVM runs on a little endian CPU; lastlog times are read in that byte order
    */
   private static boolean isLittleEndian = "little".equalsIgnoreCase(System.getProperty("sun.cpu.endian"));

   /**
    * Column definition
    * 
    */
   private static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION;

   static {
      // The column order must match LastLoginRecord.toArray and the trailing error row in
      // internalExecute, since rows are plain arrays matched to columns by position.
      TABLE_DEFINITION = new CollectorV2.CollectorTable.Column[][] { { new CollectorV2.CollectorTable.Column("USER_ID", Types.INTEGER, 0),
            new CollectorV2.CollectorTable.Column("USER_NAME", Types.VARCHAR, LAST_LOGIN_USERNAME_MAX_LENGTH),
            new CollectorV2.CollectorTable.Column("LAST_LOGIN_DATE", Types.TIMESTAMP, 0),
            new CollectorV2.CollectorTable.Column("TERMINAL", Types.VARCHAR, LAST_LOGIN_TERMINAL_MAX_LENGTH),
            new CollectorV2.CollectorTable.Column("HOST_NAME", Types.VARCHAR, LAST_LOGIN_HOSTNAME_MAX_LENGTH),
            new CollectorV2.CollectorTable.Column("EXPIRED_DATE", Types.TIMESTAMP, 0), new CollectorV2.CollectorTable.Column("MAX_INACTIVE", Types.INTEGER, 0),
            new CollectorV2.CollectorTable.Column("IS_ACTIVE", Types.SMALLINT, 0), new CollectorV2.CollectorTable.Column("ERROR", Types.INTEGER, 0) } };
   }

   private final String COLLECTOR_NAME = this.getClass().getName();

   private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

   private Logger log = new Logger(this);

   public String[] getCompatibleOS() {
      return COMPATIBLE_OS;
   }

   public int getReleaseNumber() {
      return RELEASE;
   }

   public String getDescription() {
      return DESCRIPTION;
   }

   /**
    * A new Vector is built on each call, so a caller that changes it does not alter PARAMETERS.
    */
   public Vector getParameters() {
      Vector vector = new Vector();
      vector.addAll(Arrays.asList(PARAMETERS));
      return vector;
   }

   public CollectorV2.CollectorTable[] getTables() {
      // One CollectorTable is built per table name, and its columns come from the TABLE_DEFINITION
      // row with the same index.
      CollectorV2.CollectorTable[] tables = new CollectorV2.CollectorTable[TABLENAME.length];
      for (int i = 0; i < TABLENAME.length; i++) {
         tables[i] = new CollectorV2.CollectorTable(TABLENAME[i]);

         for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
            tables[i].addColumn(TABLE_DEFINITION[i][j]);
         }
      }

      return tables;
   }

   public Message[] executeV2() {
      // Any exception is turned into error messages and returned instead of the data, and result
      // messages are logged only when the collection succeeds.
      log.setAppendToStdout(true);
      log.logCollectorEntryInformation();
      Message[] messages = null;
      try {
         messages = internalExecute();
      } catch (CollectorException ce) {
         return ce.getErrorMessages(this);
      } catch (Exception e) {
         return CollectorException.createErrorMessagesFromException(this, e);
      }
      log.logResultMessages(messages);
      return messages;
   }

   public Message[] internalExecute() throws CollectorException {
      CollectorV2.CollectorTable[] tables = getTables();
      // The counter is static, so it must be reset here or counts from an earlier run would leak
      // into this one.
      nbErrors = 0;

      Vector[] columns = new Vector[TABLENAME.length];
      Message[] messages = new Message[TABLENAME.length];

      for (int i = 0; i < TABLENAME.length; i++) {
         messages[i] = new Message(TABLENAME[i]);
         columns[i] = tables[i].getColumns();

         String[] columnsArray = new String[columns[i].size()];
         for (int j = 0; j < columns[i].size(); j++) {
            columnsArray[j] = ((CollectorV2.CollectorTable.Column) columns[i].elementAt(j)).getName();
         }
         // The first element of each data vector is the header row of column names; data rows
         // follow it.
         messages[i].getDataVector().addElement(columnsArray);
      }

      Vector rows = messages[0].getDataVector();

      HashSet users = new HashSet(); //list of users in input
      boolean includeUsers = true;
      boolean allUsers = true;

      //Declare parameters
      CollectorParameter[] collectorParameter = new CollectorParameter[] { new CollectorParameter(PARAMETERS[0], this, 0,
            0, CollectorParameter.TEXT, null),
            new CollectorParameter(PARAMETERS[1], this, 0, 1, CollectorParameter.BOOLEAN, new Boolean(false)) };

      //Parse input parameters
      ParameterParser parameterParser = new ParameterParser(this);
      // USERS is a text list with no default, and EXCLUDE is a boolean that defaults to false;
      // each comes back as a Vector of values.
      Hashtable inputParameters = parameterParser.parseParameters(collectorParameter);

      //Retrieve input userList
      String aUsername;

      // Names are trimmed, blank entries are dropped, and the set merges duplicates.
      for (Iterator inputUserList = ((Vector) inputParameters.get(PARAMETERS[0])).iterator(); inputUserList.hasNext();) {
         aUsername = (String) inputUserList.next();
         if (aUsername != null && aUsername.trim().length() > 0) {
            users.add(aUsername.trim());
         }
      }

      Boolean excludeFlag = (Boolean) ((Vector) inputParameters.get(PARAMETERS[1])).get(0);
      if (!excludeFlag.booleanValue()) {
         //exclude not specified
         includeUsers = true;
      } else {
         includeUsers = false;
      }
      //Retrieve input userList
      if (users.size() == 0) {
         // With an empty user list every passwd user is kept and EXCLUDE has no effect, because
         // addUser checks allUsers first.
         allUsers = true;
      } else {
         allUsers = false;
      }

      // Keyed by user name truncated to 32 characters; the values are the LastLoginRecord objects
      // that become rows.
      HashMap existingUsers = new HashMap();
      //now retrieve current time
      now = new Date().getTime();

      // Read the passwd and shadow files
      readPasswdFile(users, includeUsers, allUsers, existingUsers);
      // Shadow only updates users already in the map, so it must follow passwd.
      readShadowFile(existingUsers);
      // Read last login infos
      readLastLoginFile(rows, existingUsers);

      // The summary row fills only the ERROR column with the count, and leaves the other eight
      // values null.
      if (nbErrors > 0) {
         rows.addElement(new Object[] { null, null, null, null, null, null, null, null, new Integer(nbErrors) });
      }
      return messages;
   }

   /**
    * Adds one row per collected user to rows, filling login data from the fixed-size lastlog slot
    * indexed by UID; a missing file or a read failure other than end of file aborts the
    * collection.
    */
   private void readLastLoginFile(Vector rows, HashMap existingUsers) throws CollectorException {
      int nbLastLoginInError = 0;
      File lastLoginFile = new File(LAST_LOGIN_FILE);
      RandomAccessFile istream = null;
      try {
         istream = new RandomAccessFile(lastLoginFile, "r");
      } catch (FileNotFoundException fnfe) {
         log.error("/var/adm/lastlog not found on the system");
         stackTrace(fnfe, COLLECTOR_NAME, "readLastLoginFile");
         throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", new Object[] { LAST_LOGIN_FILE });
      }

      log.debug("Starting reading file: " + LAST_LOGIN_FILE);

      try {
         // records are sorted by UID, users without UID first
         Object[] records = existingUsers.values().toArray();
         // The sort puts users without a UID first, then UIDs in ascending order (null, 0, 100,
         // 2000), so slots are visited front to back and a seek past the end implies that every
         // later UID is past it too.
         Arrays.sort(records);

         for (int i = 0; i < records.length; i++) {
            LastLoginRecord llr = (LastLoginRecord) records[i];

            if (llr.userId != null) {
               // Each UID owns one fixed 28-byte slot, so UID 100 starts at offset 100 * 28 =
               // 2800, computed as a long so that large UIDs don't overflow. Seeking past the end
               // does not fail by itself; the read that follows does.
               istream.seek(llr.userId.longValue() * LAST_LOGIN_RECORD_LENGTH);
               log.debug("Seek to UserID: " + llr.userId);

               // ERROR drops the user from the output, NO_ERROR adds the filled record, and EOF
               // stops reading the file.
               int errorCode = readLastLoginRecord(istream, llr);
               switch (errorCode) {
                  case ERROR:
                     nbLastLoginInError++;
                     break;
                  case NO_ERROR:
                     rows.addElement(llr.toArray());
                     break;
                  case EOF:
                     //add the rest of the records to the rows
                     do {
                        // The loop starts with the record that hit end of file, so it and every
                        // later record are added without lastlog data; afterwards i equals
                        // records.length, which also ends the outer loop.
                        LastLoginRecord r = (LastLoginRecord) records[i];
                        rows.addElement(r.toArray());
                        i++;
                     } while (i < records.length);
                     break;
                  default:
                     break;
               }
            } else {
               // Users without a UID have no slot to read, so they are added with only passwd and
               // shadow data.
               rows.addElement(llr.toArray());
               log.debug("User: " + llr.userName + " doesn't have UID");
            }
         }
      } catch (IOException e) {
         log.error("An error occurred reading the file " + LAST_LOGIN_FILE);
         stackTrace(e, COLLECTOR_NAME, "readLastLoginFile");
         throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.", new Object[] { LAST_LOGIN_FILE });
      } finally {
         if (istream != null) {
            try {
               istream.close();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Reads passwd into result, one LastLoginRecord per kept user, holding its truncated name, its
    * UID and any line errors; the USERS and EXCLUDE filtering is delegated to addUser.
    */
   private void readPasswdFile(HashSet users, boolean includeUsers, boolean allUsers, HashMap result) throws CollectorException {

      BufferedReader bufferedReader;
      InputFixableStreamReader istream = null;
      String line;
      int nbReadLines = 0, nbReplaced = 0;
      boolean error = false;

      try {
         istream = new InputFixableStreamReader(new FileInputStream(PASSWD_FILENAME), REPLACEMENT_CHAR);
         bufferedReader = new BufferedReader(istream);
      } catch (FileNotFoundException fnf) {
         log.error("/etc/passwd not found on the system");
         stackTrace(fnf, COLLECTOR_NAME, "readPasswdFile");
         throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", new Object[] { PASSWD_FILENAME });
      } catch (IOException e) {
         log.error("An error occurred reading the file " + PASSWD_FILENAME);
         stackTrace(e, COLLECTOR_NAME, "readLastLoginFile");
         throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.", new Object[] { PASSWD_FILENAME });
      }

      log.debug("Starting reading file: " + PASSWD_FILENAME);

      try {
         while ((line = bufferedReader.readLine()) != null) {
            // check if some replacement has occurred
            if (istream.getNumberOfErrors() != nbReplaced) {
               // A change in the reader's replacement count since the previous line means
               // characters in the line just read were replaced; the flag marks the next record
               // built from a valid line.
               nbReplaced = istream.getNumberOfErrors();
               log.error("Line malformed: " + nbReadLines);
               nbErrors++;
               error = true;
               logMessage("HCVHC0023W", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.", new Object[] { PASSWD_FILENAME });
            }

            nbReadLines++;
            // Remove spaces
            line = line.trim();
            // Blank lines, comments and lines starting with + or - are skipped without counting an
            // error.
            if (isValidLine(line)) {
               LastLoginRecord llr = new LastLoginRecord();

               Vector items = getAllTokens(line, FIELD_SEPARATOR);
               // A passwd entry needs exactly seven fields, meaning six separators; lines with any
               // other count are reported and skipped.
               if (items.size() == 7) {
                  llr.userName = (String) items.get(0);
                  llr.userName = llr.userName.substring(0, Math.min(llr.userName.length(), LAST_LOGIN_USERNAME_MAX_LENGTH));
                  try {
                     // The UID is the third field, at index 2; a non-numeric UID leaves userId
                     // null and sets UID_ERROR.
                     llr.userId = Integer.valueOf((String) items.get(2));
                  } catch (NumberFormatException nfe) {
                     // The user is still added, with a null UID, and sorts before all users that
                     // have one.
                     llr.error += UID_ERROR;
                     log.error("Error while parsing UID in /etc/passwd file - line number: " + nbReadLines);
                     logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
                           new Object[] { PASSWD_FILENAME, items.get(2) });
                  }

                  // detect some replacement
                  if (error)
                     llr.error += BAD_ENCODED_LINE_ERROR;

                  // add user to the result
                  addUser(includeUsers, allUsers, users, llr, result);
               } else {
                  nbErrors++;
                  log.error("Not enough token - line number: " + nbReadLines + " in file " + PASSWD_FILENAME);
                  logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
                        new Object[] { PASSWD_FILENAME, line });
               }
               // reset error flag
               error = false;
            }
         }

      } catch (IOException e) {
         stackTrace(e, COLLECTOR_NAME, "readPasswdFile");
         throw new CollectorException("HCVHC0001E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", new Object[] { PASSWD_FILENAME });
      } finally {
         try {
            if (bufferedReader != null) {
               bufferedReader.close();
            }

            if (istream != null) {
               istream.close();
            }
         } catch (IOException e) {
         }
      }
   }

   /**
    * Initialize values for users in the existingUsers HashMap
    */
   private void readShadowFile(HashMap existingUsers) throws CollectorException {

      // Fills maxInactive and expiredDate for users already in the map and flags duplicates; it
      // also counts passwd users that never appear here.
      BufferedReader bufferedReader;
      InputFixableStreamReader istream = null;
      String line;
      boolean error = false;

      int nbReadLine = 0, nbMatchedUsers = 0, nbReplaced = 0;

      try {
         istream = new InputFixableStreamReader(new FileInputStream(SHADOW_FILENAME), REPLACEMENT_CHAR);
         bufferedReader = new BufferedReader(istream);
      } catch (FileNotFoundException fnf) {
         log.error("/etc/shadow not found on the system");
         stackTrace(fnf, COLLECTOR_NAME, "readPasswdFile");
         throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", new Object[] { SHADOW_FILENAME });
      } catch (IOException e) {
         log.error("An error occurred reading the file " + SHADOW_FILENAME);
         stackTrace(e, COLLECTOR_NAME, "readLastLoginFile");
         throw new CollectorException("HCVHC0002E", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.", new Object[] { SHADOW_FILENAME });
      }

      log.debug("Starting reading file: " + SHADOW_FILENAME);

      try {
         //e.g: jdoe:x:12671:0:99999:7:::
         while ((line = bufferedReader.readLine()) != null) {
            // check if some replacement has occurred
            if (istream.getNumberOfErrors() != nbReplaced) {
               nbReplaced = istream.getNumberOfErrors();
               log.error("Line malformed: " + nbReadLine);
               nbErrors++;
               error = true;

               logMessage("HCVHC0023W", COMMON_MESSAGE_CATALOG, "An error occurred reading the file {0}.", new Object[] { SHADOW_FILENAME });
            }

            nbReadLine++;
            // Remove spaces
            line = line.trim();
            if (isValidLine(line)) {
               Vector items = getAllTokens(line, FIELD_SEPARATOR);

               // A shadow entry needs nine fields; for example, jdoe:x:12671:0:99999:7::: splits
               // into nine tokens, the last three empty.
               if (items.size() == 9) {
                  //retrieve userName
                  String userName = (String) items.get(0);
                  userName = userName.trim();
                  //truncate to the lastlog user name length
                  userName = userName.substring(0, Math.min(userName.length(), LAST_LOGIN_USERNAME_MAX_LENGTH));
                  // Names not in the map, because they were filtered out or are absent from
                  // passwd, are ignored without any error.
                  LastLoginRecord toUpdate = (LastLoginRecord) existingUsers.get(userName);
                  if (toUpdate != null) {
                     //before incrementing mark the user as found (if not already found)
                     if (!toUpdate.existInShadow) {
                        nbMatchedUsers++;
                        toUpdate.existInShadow = true;
                     } else {
                        log.error("The username: " + userName + " was found more than 1 time in " + SHADOW_FILENAME);
                        // The duplicate line's values are still parsed below, so they overwrite
                        // those from the first occurrence.
                        toUpdate.error += USER_FOUND_TWICE_ERROR;
                        logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG,
                              "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.", new Object[] { SHADOW_FILENAME,
                                    userName });
                     }

                     // Index 6 holds the inactivity limit in days and index 7 the expiry as a day
                     // count; both may be empty.
                     String maxInactive = (String) items.get(6);
                     maxInactive = maxInactive.trim();
                     String expiredDate = (String) items.get(7);
                     expiredDate = expiredDate.trim();
                     // detect some replacement  
                     if (error)
                        toUpdate.error += BAD_ENCODED_LINE_ERROR;

                     // An empty field leaves maxInactive null, and calculateIsActive then keeps
                     // the user active.
                     if (maxInactive.length() > 0) {
                        try {
                           toUpdate.maxInactive = Integer.valueOf(maxInactive);
                        } catch (NumberFormatException nfe) {
                           toUpdate.error += MAX_INACTIVE_ERROR;
                           log.error("Error while parsing inactivity field in /etc/shadow file - line number: " + nbReadLine);
                           logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
                                 new Object[] { SHADOW_FILENAME, maxInactive });
                        }
                     }
                     if (expiredDate.length() > 0) {
                        // A field of 100 gives 100 times 86,400,000 plus 86,400,000, which is
                        // 8,726,400,000 ms.
                        try {
                           //Expired date stored as number of days since Jan 1, 1970
                           toUpdate.expiredDate = new Timestamp(Integer.valueOf(expiredDate).longValue() * MS_PER_DAY + MS_PER_DAY);
                        } catch (NumberFormatException nfe) {
                           toUpdate.error += EXPIRED_DATE_ERROR;
                           log.error("Error while parsing expiredDate field in /etc/shadow file - line number: " + nbReadLine);
                           logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
                                 new Object[] { SHADOW_FILENAME, expiredDate });
                        }
                     }
                  }
               } else {
                  nbErrors++;
                  log.error("Not enough token - line number: " + nbReadLine + " in file " + SHADOW_FILENAME);
                  logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
                        new Object[] { SHADOW_FILENAME, line });
               }
               // reset error flag
               error = false;
            }
         }
         // All missing users together add a single error; for example, three passwd users with two
         // matched raise nbErrors by one.
         if (nbMatchedUsers != existingUsers.size()) {
            log
                  .error((existingUsers.size() - nbMatchedUsers) + " users were in " + PASSWD_FILENAME + " but not in " + SHADOW_FILENAME);
            nbErrors++;
            logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, "An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}.",
                  new Object[] { SHADOW_FILENAME, "missing users" });
         }
      } catch (IOException e) {
         stackTrace(e, COLLECTOR_NAME, "readPasswdFile");
         throw new CollectorException("HCVHC0001E", COMMON_MESSAGE_CATALOG, "File {0} does not exist.", new Object[] { SHADOW_FILENAME });
      } finally {
         try {
            if (bufferedReader != null) {
               bufferedReader.close();
            }

            if (istream != null) {
               istream.close();
            }
         } catch (IOException e) {
         }
      }

   }

   /**
    * Keeps every user when no list is given; otherwise it keeps listed users if EXCLUDE is false
    * and unlisted users if EXCLUDE is true. For a name seen twice, the first record is kept and
    * the second is counted as an error.
    */
   private void addUser(boolean includeUsers, boolean allUsers, HashSet inputUsers, LastLoginRecord user, HashMap userList) {

      boolean addUser = true;

      if (!allUsers) {
         // listed users are kept unless EXCLUDE is set
         if (inputUsers.contains(user.userName)) {
            // With EXCLUDE set, only unlisted users are kept.
            addUser = includeUsers;
         } else {
            addUser = !includeUsers;
         }
      }

      if (addUser) {
         if (!userList.containsKey(user.userName)) {
            userList.put(user.userName, user);
            log.debug("Add user: " + user.userName);
         } else {
            nbErrors++;
            log.error("User: " + user.userName + " was already added");
         }
      }
   }

   /**
    * Returns buf.length when there is no zero byte, so a full field such as an 8-byte terminal
    * name is kept whole.
    */
   private int indexFirstNullByte(byte[] buf) {
      int index;
      for (index = 0; index < buf.length; index++) {
         if (buf[index] == 0)
            break;
      }
      return index;
   }

   //    check if a line is valid in /etc/passwd file
   private boolean isValidLine(String line) {
      // Callers trim the line first, so indented comment markers are also skipped.
      boolean isValid = true;

      if (line.startsWith("#") || line.startsWith("+") || line.startsWith("-")) {
         //comment, or reference to NIS/NIS+ database
         isValid = false;
      } else if (line.length() == 0) { // skip empty line
         isValid = false;
      }
      return isValid;
   }

   //Tokenize a String
   private Vector getAllTokens(String source, char delim) {

      // Empty fields are kept, so "a::b" gives three tokens "a", "" and "b", and a trailing
      // separator adds a final empty token.
      Vector items = new Vector();

      try {
         String strToAdd = null;
         int i = 0, j = 0;

         while (true) {
            if ((i = source.indexOf(delim, j)) < 0) {
               strToAdd = source.substring(j);
               items.add(strToAdd);
               break;
            }
            strToAdd = source.substring(j, i);
            items.add(strToAdd);
            j = i + 1;
         }
      } catch (IndexOutOfBoundsException e) {
      }
      return items;
   }

   /**
    * Reads one slot at the current file position: a 4-byte time in seconds, then an 8-byte
    * terminal and a 16-byte host name. It fills lastlog and returns NO_ERROR, ERROR or EOF.
    */
   private int readLastLoginRecord(RandomAccessFile istream, LastLoginRecord lastlog) {

      byte terminal[] = new byte[LAST_LOGIN_TERMINAL_MAX_LENGTH];
      byte hostname[] = new byte[LAST_LOGIN_HOSTNAME_MAX_LENGTH];

      try {

         long timeSecond;

         // Read the time in the native byte order. readInt throws EOFException when fewer than 4
         // bytes remain, which readLastLoginFile treats as the end of all readable slots.
         if (isLittleEndian) {
            timeSecond = Integer.reverseBytes(istream.readInt());
         } else {
            timeSecond = istream.readInt(); // Big endian, first data most significant
         }

         // The seconds are widened to long before the multiplication, so a time of 1,000,000,000 s
         // gives 1,000,000,000,000 ms without overflow.
         long timeMS = timeSecond * 1000L;

         // A zero time means no login is recorded; the terminal and host are not read, the date
         // stays null, and NO_ERROR still gets the user a row.
         if (timeMS != 0) {
            // A short read drops this user from the output entirely, because ERROR adds nothing to
            // the rows.
            if (istream.read(terminal) != LAST_LOGIN_TERMINAL_MAX_LENGTH) {
               log.error("Can't read terminal (offset: " + istream.getFilePointer() + ")");
               return ERROR;
            }

            if (istream.read(hostname) != LAST_LOGIN_HOSTNAME_MAX_LENGTH) {
               log.error("Can't read hostname (offset: " + istream.getFilePointer() + ")");
               return ERROR;
            }

            // Set hostname and terminal
            String terminalString = new String(terminal).substring(0, indexFirstNullByte(terminal));

            // Both strings are decoded with the platform default charset and then cut at the first
            // null byte.
            String hostnameString = new String(hostname).substring(0, indexFirstNullByte(hostname));

            log.info("Terminal: " + terminalString + " - Hostname: " + hostnameString + " -- offset: " + istream.getFilePointer());

            // Set infos
            lastlog.date = new Timestamp(timeMS);

            // Must run after date is set, since the activity check uses it together with
            // maxInactive from shadow.
            lastlog.calculateIsActive();
            lastlog.terminal = terminalString;
            lastlog.hostName = hostnameString;

         }
      } catch (EOFException e) {
         log.debug("Reach end of file " + LAST_LOGIN_FILE);
         return EOF;
      } catch (IOException e) {
         stackTrace(e, COLLECTOR_NAME, "createLastLoginRecord");
         return ERROR;
      }

      return NO_ERROR;
   }

   /**
    * Holds one user's data while passwd, shadow and lastlog are read in turn; the map in
    * internalExecute owns each instance until toArray turns it into a row.
    */
   static class LastLoginRecord implements Comparable {
      Integer userId;

      String userName;

      Timestamp date;

      String terminal;

      String hostName;

      Timestamp expiredDate;

      Integer maxInactive;

      /**
       * A user stays active unless calculateIsActive finds both a login date and an inactivity
       * limit that has been reached.
       */
      Boolean isActive = Boolean.TRUE;

      /**
       * Sum of the error codes raised for this user, written to the ERROR column.
       */
      int error;

      //is the user found in the /etc/shadow file ?
      boolean existInShadow = false;

      public int compareTo(Object o) {
         // Records with a UID sort after those without one, which are equal among themselves.
         // Records that both have a UID are ordered by their UID values.
         if (this.userId != null && o != null && o instanceof LastLoginRecord) {
            LastLoginRecord llr = (LastLoginRecord) o;

            if (llr.userId != null) {
               return this.userId.compareTo(llr.userId);
            }
            //other record has no UID
            return 1;
         }
         if (this.userId == null && (o == null || o instanceof LastLoginRecord && ((LastLoginRecord) o).userId == null))
            return 0;
         else if (this.userId == null)
            return -1;
         return 1;
      }

      /**
       * Two records are equal only when this one has a UID and the other has the same UID; a
       * record without a UID equals only null.
       */
      public boolean equals(Object o) {
         if (this.userId != null && o != null && o instanceof LastLoginRecord) {
            LastLoginRecord u = (LastLoginRecord) o;
            return this.userId.equals(u.userId);
         }
         if (this.userId == null && o == null)
            return true;
         return false;
      }

      /**
       * The hash is 31 times the user name's hash, or 31 when the name is null.
       */
      public int hashCode() {
         int result = 31;
         if (userName != null) {
            result *= userName.hashCode();
         }
         return result;
      }

      public Object[] toArray() {
         // The value order matches the TABLE_DEFINITION column order.
         return new Object[] { userId, userName, date, terminal, hostName, expiredDate, maxInactive, isActive, new Integer(error) };
      }

      public String toString() {
         StringBuffer result = new StringBuffer();
         result.append("Username: ").append(userName);
         result.append(" - UserId: ").append(userId);

         return result.toString();
      }

      /**
       * Compares whole days since the epoch; with maxInactive 30, a login 30 or more days before
       * now makes the user inactive, while one 29 days before leaves it active.
       */
      private void calculateIsActive() {
         // inactive when the days since the last login reach the max inactive days
         if (this.date != null && this.maxInactive != null
               && (int) (now / MS_PER_DAY - this.date.getTime() / MS_PER_DAY) >= this.maxInactive.intValue()) {
            this.isActive = Boolean.FALSE;
         }
      }
   }
}
