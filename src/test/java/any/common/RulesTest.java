/*
 * Checks two helpers through small cases: ParameterParser against a fixed pair of declared
 * parameters, and InputFixableStreamReader on bytes spread over four lines. The parameter case
 * runs through a real LastLoginV1 that holds the values. The reader case reads line by line and
 * checks the error count after each line.
 */
package any.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import solaris.any.LastLoginV1;

/**
 * The rules the collector's jobs rest on: parameter counts and booleans, bad bytes counted with
 * their line
 */
public class RulesTest {

   /**
    * USERS takes any number of text values and has no default; EXCLUDE takes at most one boolean
    * value and defaults to FALSE. The collector argument is null because the constructor does not
    * keep it.
    */
   private static final CollectorParameter[] PARAMETERS = new CollectorParameter[] { new CollectorParameter("USERS", null, 0, 0, CollectorParameter.TEXT, null),
         new CollectorParameter("EXCLUDE", null, 0, 1, CollectorParameter.BOOLEAN, Boolean.FALSE) };

   private static Hashtable parse(String users, String exclude) throws CollectorException {
      LastLoginV1 collector = new LastLoginV1();
      Hashtable values = new Hashtable();
      // A null users leaves USERS out of the values, so the parser falls back to USERS' missing
      // default and returns an empty Vector. EXCLUDE is always given.
      if (users != null) {
         values.put("USERS", new Vector(Arrays.asList(users.split(","))));
      }
      values.put("EXCLUDE", new Vector(Arrays.asList(exclude.split(","))));
      collector.setParameterValues(values);
      return new ParameterParser(collector).parseParameters(PARAMETERS);
   }

   @Test
   public void parametersTakeDefaultsBooleansAndRefuseTooManyValues() throws Exception {
      Hashtable parsed = parse(null, "TRUE");
      assertEquals(new Vector(), parsed.get("USERS"));
      assertEquals(new Vector(Arrays.asList(new Object[] { Boolean.TRUE })), parsed.get("EXCLUDE"));
      assertEquals(new Vector(Arrays.asList(new Object[] { "a", "b", "c" })), parse("a,b,c", "false").get("USERS"));
      try {
         // Two EXCLUDE values exceed its maximum of one, so the whole Vector appears in the
         // message, as [true, false].
         parse("a", "true,false");
         fail("two values for EXCLUDE");
      } catch (CollectorException e) {
         assertEquals("The value [true, false] of the parameter EXCLUDE is not valid.", e.getMessage());
      }
   }

   @Test
   public void badBytesAreReplacedAndCountedWithTheirLine() throws Exception {
      // line 2: a byte that starts no sequence; line 3: a sequence cut short; line 4: a valid 'é'
      byte[] bytes = new byte[] { 'a', '\n', 'b', (byte) 0xff, 'c', '\n', 'd', (byte) 0xc3, '\n', 'e', (byte) 0xc3, (byte) 0xa9, '\n' };
      InputFixableStreamReader reader = new InputFixableStreamReader(new ByteArrayInputStream(bytes), '?');
      // BufferedReader fills its buffer with one read call, which returns no more than the rest of
      // the current line. The error count checked after each readLine therefore covers exactly the
      // lines read so far.
      BufferedReader lines = new BufferedReader(reader);
      String[] expected = new String[] { "a", "b?c", "d?", "e\u00e9" };
      int[] errors = new int[] { 0, 1, 2, 2 };
      for (int i = 0; i < expected.length; i++) {
         assertEquals(expected[i], lines.readLine());
         assertEquals(errors[i], reader.getNumberOfErrors(), "after line " + (i + 1));
      }
      assertEquals(null, lines.readLine());
   }
}
