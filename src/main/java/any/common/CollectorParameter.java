package any.common;

import com.ibm.jac.Collector;

/**
 * A parameter that a collector declares, for ParameterParser
 */
public class CollectorParameter {

   /**
    * Type of a parameter whose values are kept as text
    */
   public static final int TEXT = 10;

   /**
    * Type of a parameter whose values are true or false, parsed to Boolean
    */
   public static final int BOOLEAN = 11;

   String name;

   int minValues;

   int maxValues;

   int type;

   Object defaultValue;

   /**
    * @param collector the collector that declares the parameter
    * @param minValues the least number of values
    * @param maxValues the most number of values, 0 for no limit
    * @param type TEXT or BOOLEAN
    * @param defaultValue the value when none is given, or null for none
    */
   public CollectorParameter(String name, Collector collector, int minValues, int maxValues, int type, Object defaultValue) {
      this.name = name;
      this.minValues = minValues;
      this.maxValues = maxValues;
      this.type = type;
      this.defaultValue = defaultValue;
   }
}
