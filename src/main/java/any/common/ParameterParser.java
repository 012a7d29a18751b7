package any.common;

import com.ibm.jac.Collector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Checks the parameter values the host handed to a collector against what the collector declares
 */
public class ParameterParser {

   private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

   private Collector collector;

   public ParameterParser(Collector collector) {
      this.collector = collector;
   }

   /**
    * Returns name -> Vector of the values given, or of the default when none is (an empty Vector
    * when there is no default). Boolean values become Boolean.
    */
   public Hashtable parseParameters(CollectorParameter[] parameters) throws CollectorException {
      Hashtable result = new Hashtable();
      for (int i = 0; i < parameters.length; i++) {
         CollectorParameter parameter = parameters[i];
         Vector given = (Vector) collector.getParameterValues().get(parameter.name);
         int count = given == null ? 0 : given.size();
         if (count < parameter.minValues || (parameter.maxValues > 0 && count > parameter.maxValues)) {
            throw notValid(parameter, given);
         }

         Vector values = new Vector();
         if (count == 0 && parameter.defaultValue != null) {
            values.addElement(parameter.defaultValue);
         }
         for (int j = 0; j < count; j++) {
            String value = (String) given.elementAt(j);
            if (parameter.type != CollectorParameter.BOOLEAN) {
               values.addElement(value);
            } else if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
               values.addElement(Boolean.valueOf(value.trim()));
            } else {
               throw notValid(parameter, value);
            }
         }
         result.put(parameter.name, values);
      }
      return result;
   }

   private CollectorException notValid(CollectorParameter parameter, Object value) {
      return new CollectorException("HCVHC0004E", COMMON_MESSAGE_CATALOG, "The value {1} of the parameter {0} is not valid.", new Object[] {
            parameter.name, value });
   }
}
