/*
 * Stand-in for the collector host's result of one table (package com.ibm.jac, which no registry
 * serves): rows in getDataVector(), the first one the column names, or an error.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

   private String tableName;

   private Vector dataVector = new Vector();

   private String errorId;

   private String errorText;

   public Message(String tableName) {
      this.tableName = tableName;
   }

   public String getTableName() {
      return tableName;
   }

   public Vector getDataVector() {
      return dataVector;
   }

   public void setError(String messageId, String text) {
      this.errorId = messageId;
      this.errorText = text;
   }

   /**
    * The id of the error this message carries, or null when it carries rows
    */
   public String getErrorId() {
      return errorId;
   }

   public String getErrorText() {
      return errorText;
   }
}
