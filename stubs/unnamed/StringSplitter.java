package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stands in for Kotlin's CharSequence.split(vararg Char): every piece, empty ones included. */
public final class StringSplitter {
   private StringSplitter() {
   }

   public static List<String> split(String text, char[] delimiters) {
      List<String> parts = new ArrayList<>();
      String delimiterSet = new String(delimiters);
      int start = 0;
      for (int index = 0; index < text.length(); index++) {
         if (delimiterSet.indexOf(text.charAt(index)) >= 0) {
            parts.add(text.substring(start, index));
            start = index + 1;
         }
      }
      parts.add(text.substring(start));
      return parts;
   }
}
