/*
 * Writes a String as a WDDX string element through writeChars, and reports a non-String argument
 * as an IOException.
 */
package coldfusion.wddx;

import java.io.IOException;

class StringSerializer implements WddxObjectSerializer {
   public void writeObject(WddxOutputStream out, Object obj) throws IOException {
      try {
         out.writeChars((String) obj);
      } catch(ClassCastException ex) {
         throw (new IOException("Invalid cast exception for string"));
      }
   }
}
