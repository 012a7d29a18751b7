/*
 * Stand-in for the collector host's type of a collector that returns tables (package
 * com.ibm.jac, which no registry serves): only the members that are called.
 */
package com.ibm.jac;

import java.util.Vector;

public abstract class CollectorV2 extends Collector {

   public abstract CollectorTable[] getTables();

   public abstract Message[] executeV2();

   public static class CollectorTable {

      private String name;

      private Vector columns = new Vector();

      public CollectorTable(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }

      public void addColumn(Column column) {
         columns.addElement(column);
      }

      public Vector getColumns() {
         return columns;
      }

      public static class Column {

         private String name;

         /**
          * The SQL type (java.sql.Types) and length are the host's, for its database; this
          * stand-in does not keep them.
          */
         public Column(String name, int sqlType, int length) {
            this.name = name;
         }

         public String getName() {
            return name;
         }
      }
   }
}
