/*
 * Runs the collector in a separate JVM through host.CollectorHost on passwd, shadow and lastlog
 * files built in a temp directory. Each test then reads the rows and log lines from the child's
 * output. machine() writes the files and run() starts the process. rows() splits the table that
 * follows the "== SOLARIS_LAST_LOGIN_V1" header into Vectors, one per line, with the column names
 * first. names() and count() pick out user names and count messages. The default run is done once
 * and shared through standardRun.
 */
package solaris.any;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Runs the collector as its users do: stubs/sunos-files DIR java ... host.CollectorHost
 * solaris.any.LastLoginV1 [NAME=values ...], on files written here (as root).
 */
public class LastLoginV1Test {

   private static final long DAY = 24L * 3600 * 1000;

   private static final String PASSWD = "root:x:0:0:root:/root:/bin/sh\ndaemon:x:1:1::/:\nbin:x:2:2::/usr/bin:\n";

   /**
    * The third shadow field is 20000 days for every user. root has an inactivity limit of 30 and
    * an expire day of 21000. daemon has only an inactivity limit of 30. bin has only an expire day
    * of 20500.
    */
   private static final String SHADOW = "root:abc:20000:0:99999:7:30:21000:\ndaemon:*:20000::::30::\nbin:*:20000:::::20500:\n";

   /** root logged in a day ago, daemon 100 days ago; bin's slot lies past the end of the file */
   private static byte[] standardLastlog() {
      // Times are taken relative to the moment of the run. Tests therefore check how long ago a
      // login was, not the exact date.
      long now = System.currentTimeMillis() / 1000;
      return lastlog(new long[] { now - 86400, now - 100 * 86400 }, new String[] { "pts/1", "console" }, new String[] { "client.example", "" });
   }

   private static String[] standardRun;

   /**
    * The process is started lazily and its result cached in a static field. The tests that read
    * the default run share that one child JVM, whichever of them runs first.
    */
   private static String[] standardRun() throws Exception {
      if (standardRun == null) {
         standardRun = run(machine(PASSWD, SHADOW, standardLastlog()), new String[0]);
      }
      return standardRun;
   }

   @Test
   public void registerDeclaresTheCollectorAndItsTable() throws Exception {
      String out = standardRun()[0];
      assertTrue(out.contains("Collector: solaris.any.LastLoginV1 - release: 2"), out);
      assertTrue(out.contains("Description: Return data about users last login and account validity"), out);
      assertTrue(out.contains("Compatible OS: [SUNOS]"), out);
      assertTrue(out.contains("Parameters: [USERS, EXCLUDE]"), out);
      assertEquals(Arrays.asList(new String[] { "USER_ID", "USER_NAME", "LAST_LOGIN_DATE", "TERMINAL", "HOST_NAME", "EXPIRED_DATE", "MAX_INACTIVE",
            "IS_ACTIVE", "ERROR" }), rows(out).get(0));
   }

   @Test
   public void collectListsEveryUserWithLastLoginAndValidity() throws Exception {
      Vector rows = rows(standardRun()[0]);
      assertEquals(3, rows.size() - 1);
      Vector root = (Vector) rows.get(1);
      assertEquals(Arrays.asList(new String[] { "0", "root" }), root.subList(0, 2));
      // root's login date depends on the clock, so only its presence is checked.
      assertTrue(!"null".equals(root.get(2)));
      // The expected EXPIRED_DATE is built in this JVM for day 21001, one day after shadow's
      // 21000. The child prints its Timestamp in the same form.
      assertEquals(Arrays.asList(new String[] { "pts/1", "client.example", new Timestamp(21001 * DAY).toString(), "30", "true", "0" }), root.subList(3, 9));
      // 100 days since daemon's last login reach its 30 days of inactivity
      assertEquals(Arrays.asList(new String[] { "1", "daemon" }), ((Vector) rows.get(2)).subList(0, 2));
      // daemon's empty host comes out as an empty field, because rows() splits with limit -1. Its
      // EXPIRED_DATE prints "null" because its shadow expire field is empty.
      assertEquals(Arrays.asList(new String[] { "console", "", "null", "30", "false", "0" }), ((Vector) rows.get(2)).subList(3, 9));
      // bin's slot lies past the end of lastlog: listed without a login, its shadow values kept
      assertEquals(Arrays.asList(new String[] { "2", "bin", "null", "null", "null", new Timestamp(20501 * DAY).toString(), "null", "true", "0" }), rows.get(3));
   }

   @Test
   public void selectUsersIgnoresBlankNames() throws Exception {
      // The host splits "root,, ,bin" with limit -1 into root, an empty name, a single space and
      // bin. Only the two real names must produce rows.
      String out = run(machine(PASSWD, SHADOW, standardLastlog()), new String[] { "USERS=root,, ,bin" })[0];
      assertEquals(Arrays.asList(new String[] { "root", "bin" }), names(rows(out)));
   }

   @Test
   public void excludeUsersKeepsTheOthersAndRefusesANonBoolean() throws Exception {
      File dir = machine(PASSWD, SHADOW, standardLastlog());
      // With EXCLUDE=true, USERS lists the users to drop, so only daemon is left out of passwd's
      // three.
      assertEquals(Arrays.asList(new String[] { "daemon" }), names(rows(run(dir, new String[] { "USERS=root,bin", "EXCLUDE=true" })[0])));

      String out = run(dir, new String[] { "USERS=root", "EXCLUDE=maybe" })[0];
      // endsWith checks that the error line follows the table header directly and that no rows
      // follow it.
      assertTrue(out.endsWith("== SOLARIS_LAST_LOGIN_V1\nERROR HCVHC0004E The value maybe of the parameter EXCLUDE is not valid.\n"), out);
   }

   @Test
   public void flagBadInputSetsErrorBitsAndCountsLineErrors() throws Exception {
      ByteArrayOutputStream passwd = new ByteArrayOutputStream();
      passwd.write("root:x:0:0:root:/root:/bin/sh\ndaemon:x:1:1::/:\nshort:x:3:3::/\neve:x:4:4:".getBytes("UTF-8"));
      passwd.write(0xff);
      // The 0xff byte is put inside eve's comment field. The content is converted with ISO-8859-1
      // both here and in machine(), so that exact byte reaches the file.
      passwd.write(":/:\nalice:x:abc:5::/:\ncarol:x:6:6::/:\n".getBytes("UTF-8"));
      String shadow = "root:a:1:0:9:7:often:never:\nroot:a:1:0:9:7:::\ndaemon:x:1\neve:*:1::::::\nalice:*:1::::::\n";
      // The lastlog holds seven 28-byte records, one slot for each UID from 0 through 6, so every
      // UID in this passwd has a slot.
      String[] result = run(machine(passwd.toString("ISO-8859-1"), shadow, new byte[7 * 28]), new String[0]);

      Vector rows = rows(result[0]);
      assertEquals(Arrays.asList(new String[] { "alice", "root", "daemon", "eve", "carol", "null" }), names(rows));
      // Expected ERROR column per row, in the order above. root's 22 is the sum 2 + 4 + 16.
      int[] errors = new int[] { 1, 2 + 4 + 16, 0, 8, 0, 4 };
      for (int i = 0; i < errors.length; i++) {
         assertEquals(String.valueOf(errors[i]), ((Vector) rows.get(i + 1)).get(8), "row " + (i + 1));
      }
      // Warnings come on standard error (result[1]): one for the unreadable passwd line and seven
      // HCVHC0028W lines.
      assertEquals(1, count(result[1], "HCVHC0023W An error occurred reading the file /etc/passwd."));
      assertEquals(7, count(result[1], "HCVHC0028W"));
   }

   @Test
   public void missingFileGivesErrorMessagesAndNoRows() throws Exception {
      String[] files = new String[] { "/etc/passwd", "/etc/shadow", "/var/adm/lastlog" };
      for (int i = 0; i < files.length; i++) {
         // Each pass leaves out exactly one of the three files. Each time, the table must carry
         // only that file's HCVHC0003E error and no rows.
         File dir = machine(i == 0 ? null : PASSWD, i == 1 ? null : SHADOW, i == 2 ? null : standardLastlog());
         String out = run(dir, new String[0])[0];
         assertTrue(out.endsWith("== SOLARIS_LAST_LOGIN_V1\nERROR HCVHC0003E File " + files[i] + " does not exist.\n"), out);
      }
   }

   @Test
   public void logTheRunOnStandardOutput() throws Exception {
      String out = standardRun()[0];
      assertTrue(out.contains("DEBUG solaris.any.LastLoginV1: Starting reading file: /etc/passwd\n"), out);
      assertTrue(out.contains("INFO solaris.any.LastLoginV1: Terminal: pts/1 - Hostname: client.example"), out);
      assertTrue(out.contains("INFO solaris.any.LastLoginV1: Table SOLARIS_LAST_LOGIN_V1: 3 rows\n"), out);

      // A missing lastlog both fills the table with an error and writes a log line on standard
      // output.
      out = run(machine(PASSWD, SHADOW, null), new String[0])[0];
      assertTrue(out.contains("ERROR solaris.any.LastLoginV1: /var/adm/lastlog not found on the system\n"), out);
   }

   /** A lastlog of 28-byte records at UID x 28: little-endian seconds, terminal, host */
   private static byte[] lastlog(long[] seconds, String[] terminals, String[] hosts) {
      ByteBuffer buffer = ByteBuffer.allocate(seconds.length * 28).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < seconds.length; i++) {
         buffer.position(i * 28);
         // The seconds are truncated to a 32-bit int, and the terminal starts at offset 4. A
         // terminal therefore has to fit in 8 bytes to stay clear of the host at offset 12. Unused
         // bytes keep the buffer's zeros. With two records the file is 56 bytes, so bin's slot at
         // UID 2 × 28 = 56 falls past its end.
         buffer.putInt((int) seconds[i]).put(terminals[i].getBytes());
         buffer.position(i * 28 + 12);
         buffer.put(hosts[i].getBytes());
      }
      return buffer.array();
   }

   /** A directory for stubs/sunos-files; a null content leaves that file out */
   private static File machine(String passwd, String shadow, byte[] lastlog) throws IOException {
      File dir = Files.createTempDirectory("sunos").toFile();
      write(new File(dir, "etc/passwd"), passwd == null ? null : passwd.getBytes("ISO-8859-1"));
      write(new File(dir, "etc/shadow"), shadow == null ? null : shadow.getBytes("ISO-8859-1"));
      write(new File(dir, "var/adm/lastlog"), lastlog);
      return dir;
   }

   private static void write(File file, byte[] content) throws IOException {
      // The parent directory is created even for a null content, so only the file itself is
      // missing.
      file.getParentFile().mkdirs();
      if (content != null) {
         FileOutputStream out = new FileOutputStream(file);
         out.write(content);
         out.close();
      }
   }

   /** Standard output and standard error of the collector run on dir's files */
   private static String[] run(File dir, String[] parameters) throws Exception {
      // The relative paths stubs/sunos-files and target/classes require the tests to run from the
      // project root with the classes already compiled.
      Vector command = new Vector(Arrays.asList(new String[] { "stubs/sunos-files", dir.getPath(), System.getProperty("java.home") + "/bin/java", "-cp",
            "target/classes", "host.CollectorHost", "solaris.any.LastLoginV1" }));
      command.addAll(Arrays.asList(parameters));
      File out = new File(dir, "out"), err = new File(dir, "err");
      Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
      // A non-zero exit fails the test and shows the child's standard error as the reason.
      assertEquals(0, process.waitFor(), new String(Files.readAllBytes(err.toPath())));
      return new String[] { new String(Files.readAllBytes(out.toPath()), "UTF-8"), new String(Files.readAllBytes(err.toPath()), "UTF-8") };
   }

   /** The rows the host printed, the column names first, each a Vector of its values */
   private static Vector rows(String out) {
      String[] lines = out.substring(out.indexOf("== SOLARIS_LAST_LOGIN_V1\n")).split("\n");
      Vector rows = new Vector();
      for (int i = 1; i < lines.length; i++) {
         rows.add(new Vector(Arrays.asList(lines[i].split("\t", -1))));
      }
      return rows;
   }

   private static Vector names(Vector rows) {
      Vector names = new Vector();
      // Row 0 holds the column names and is skipped. Index 1 is USER_NAME.
      for (int i = 1; i < rows.size(); i++) {
         names.add(((Vector) rows.get(i)).get(1));
      }
      return names;
   }

   private static int count(String text, String part) {
      int count = 0;
      // The search restarts one character after each match, so overlapping occurrences are also
      // counted.
      for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
         count++;
      }
      return count;
   }
}
