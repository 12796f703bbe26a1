package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/** Hands on to Kotlin's CharSequence.split(vararg Char): every piece, empty ones included. */
public final class StringSplitter {
   private StringSplitter() {
   }

   public static List<String> split(String text, char[] delimiters) {
      return StringsKt.split(text, delimiters, false, 0);
   }
}
