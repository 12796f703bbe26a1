package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stands in for Kotlin's Charsets: the default charset is UTF-8. */
public final class CharsetConstants {
   public static final Charset DEFAULT = StandardCharsets.UTF_8;

   private CharsetConstants() {
   }
}
