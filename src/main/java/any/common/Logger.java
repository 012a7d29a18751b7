package any.common;

import com.ibm.jac.Collector;
import com.ibm.jac.Message;

import java.util.Arrays;

/**
 * A collector's log: one line a call, with the level and the collector's class name, on standard
 * error, or on standard output after setAppendToStdout(true)
 */
public class Logger {

   private Collector collector;

   private String collectorName;

   private boolean appendToStdout = false;

   public Logger(Collector collector) {
      this.collector = collector;
      this.collectorName = collector.getClass().getName();
   }

   public void setAppendToStdout(boolean appendToStdout) {
      this.appendToStdout = appendToStdout;
   }

   public void debug(String text) {
      write("DEBUG", text);
   }

   public void info(String text) {
      write("INFO", text);
   }

   public void error(String text) {
      write("ERROR", text);
   }

   public void logCollectorEntryInformation() {
      info("Collector: " + collectorName + " - release: " + collector.getReleaseNumber());
      info("Description: " + collector.getDescription());
      info("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
      info("Parameters: " + collector.getParameters() + " - values: " + collector.getParameterValues());
   }

   /**
    * Logs each message's table and number of rows, the column names aside
    */
   public void logResultMessages(Message[] messages) {
      for (int i = 0; i < messages.length; i++) {
         info("Table " + messages[i].getTableName() + ": " + (messages[i].getDataVector().size() - 1) + " rows");
      }
   }

   private void write(String level, String text) {
      (appendToStdout ? System.out : System.err).println(level + " " + collectorName + ": " + text);
   }
}
