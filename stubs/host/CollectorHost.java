/*
 * Stand-in for the collector host (an example that does the host's part and no more): it loads a
 * collector by class name, hands it the NAME=value,value arguments as its parameter values, calls
 * executeV2() and prints each returned Message: its table, then one line a row (tab between
 * values), or its error.
 *
 * Usage: java -cp target/classes host.CollectorHost COLLECTOR_CLASS [NAME=value,value ...]
 */
package host;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class CollectorHost {

   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         System.err.println("usage: host.CollectorHost COLLECTOR_CLASS [NAME=value,value ...]");
         System.exit(2);
      }
      CollectorV2 collector = (CollectorV2) Class.forName(args[0]).newInstance();

      Hashtable parameterValues = new Hashtable();
      for (int i = 1; i < args.length; i++) {
         int equals = args[i].indexOf('=');
         if (equals < 0) {
            System.err.println("not a NAME=value,value argument: " + args[i]);
            System.exit(2);
         }
         parameterValues.put(args[i].substring(0, equals), new Vector(Arrays.asList(args[i].substring(equals + 1).split(",", -1))));
      }
      collector.setParameterValues(parameterValues);

      Message[] messages = collector.executeV2();
      for (int i = 0; i < messages.length; i++) {
         System.out.println("== " + messages[i].getTableName());
         if (messages[i].getErrorId() != null) {
            System.out.println("ERROR " + messages[i].getErrorId() + " " + messages[i].getErrorText());
         }
         Vector rows = messages[i].getDataVector();
         for (int j = 0; j < rows.size(); j++) {
            Object[] row = (Object[]) rows.elementAt(j);
            StringBuffer line = new StringBuffer();
            for (int k = 0; k < row.length; k++) {
               line.append(k > 0 ? "\t" : "").append(row[k]);
            }
            System.out.println(line);
         }
      }
   }
}
