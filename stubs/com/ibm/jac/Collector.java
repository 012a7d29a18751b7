/*
 * Stand-in for the collector host's base class of a collector (package com.ibm.jac, which no
 * registry serves): only the members that the collector, its helpers and the example host call.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Collector {

   /**
    * Parameter values handed in by the host: name -> Vector of String values
    */
   private Hashtable parameterValues = new Hashtable();

   public abstract String getDescription();

   public abstract int getReleaseNumber();

   public abstract String[] getCompatibleOS();

   /**
    * Names of the parameters the collector takes
    */
   public abstract Vector getParameters();

   public void setParameterValues(Hashtable parameterValues) {
      this.parameterValues = parameterValues;
   }

   public Hashtable getParameterValues() {
      return parameterValues;
   }

   /**
    * The host's record of a warning: its id and the default text formatted with its args. This
    * stand-in has no message catalog, so the catalog is not read.
    */
   public void logMessage(String messageId, String catalog, String defaultText, Object[] args) {
      System.err.println(messageId + " " + MessageFormat.format(defaultText, args));
   }

   public void stackTrace(Throwable throwable, String className, String methodName) {
      System.err.println("Exception in " + className + "." + methodName + ":");
      throwable.printStackTrace();
   }
}
