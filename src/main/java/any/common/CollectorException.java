package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * An error that ends a collection: the collector returns it, one message per table, in place of
 * its rows.
 */
public class CollectorException extends Exception {

   private String messageId;

   /**
    * @param catalog the host's message catalog holding messageId; defaultText, formatted with
    *           args, is the text the messages carry
    */
   public CollectorException(String messageId, String catalog, String defaultText, Object[] args) {
      super(MessageFormat.format(defaultText, args));
      this.messageId = messageId;
   }

   public Message[] getErrorMessages(CollectorV2 collector) {
      return createErrorMessages(collector, messageId, getMessage());
   }

   /**
    * Error messages for an exception the collector did not expect: its class name stands as the
    * message id
    */
   public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception exception) {
      return createErrorMessages(collector, exception.getClass().getName(), exception.toString());
   }

   private static Message[] createErrorMessages(CollectorV2 collector, String messageId, String text) {
      CollectorV2.CollectorTable[] tables = collector.getTables();
      Message[] messages = new Message[tables.length];
      for (int i = 0; i < tables.length; i++) {
         messages[i] = new Message(tables[i].getName());
         messages[i].setError(messageId, text);
      }
      return messages;
   }
}
