package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stands in for Kotlin's Charsets. */
public final class CharsetConstants {
   public static final Charset UTF_8 = StandardCharsets.UTF_8;

   private CharsetConstants() {
   }
}
