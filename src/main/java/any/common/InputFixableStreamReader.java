package any.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.Charset;

/**
 * Decodes UTF-8, putting the replacement char in place of each badly encoded sequence and counting
 * them. Text is decoded and handed out one line at a time, so a reader that compares
 * getNumberOfErrors() after each line read sees the replacements of that line.
 */
public class InputFixableStreamReader extends Reader {

   private InputStream in;

   private char replacementChar;

   private CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();

   private char[] line = new char[0];

   private int position;

   private int numberOfErrors;

   public InputFixableStreamReader(InputStream in, char replacementChar) {
      this.in = new BufferedInputStream(in);
      this.replacementChar = replacementChar;
   }

   public int getNumberOfErrors() {
      return numberOfErrors;
   }

   /**
    * Hands out at most the rest of the current line
    */
   public int read(char[] cbuf, int off, int len) throws IOException {
      if (position == line.length && !decodeNextLine()) {
         return -1;
      }
      int count = Math.min(len, line.length - position);
      System.arraycopy(line, position, cbuf, off, count);
      position += count;
      return count;
   }

   /**
    * Decodes the bytes up to and with the next '\n' (no UTF-8 sequence holds that byte); false at
    * the end of the input
    */
   private boolean decodeNextLine() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
         bytes.write(b);
         if (b == '\n') {
            break;
         }
      }
      if (bytes.size() == 0) {
         return false;
      }

      ByteBuffer input = ByteBuffer.wrap(bytes.toByteArray());
      // UTF-8 never gives more chars than bytes, and a replacement stands for at least one byte
      CharBuffer output = CharBuffer.allocate(bytes.size());
      decoder.reset();
      CoderResult result;
      while ((result = decoder.decode(input, output, true)).isError()) {
         input.position(input.position() + result.length());
         output.put(replacementChar);
         numberOfErrors++;
      }
      decoder.flush(output);

      line = new char[output.position()];
      output.flip();
      output.get(line);
      position = 0;
      return true;
   }

   public void close() throws IOException {
      in.close();
   }
}
