package unnamed;

import java.nio.ByteBuffer;

/**
 * Stands in for AndroidX's EmojiCompat: init reads the emoji metadata; the load state is 1 once it
 * has been read and 2 when it could not be.
 */
public final class EmojiSupport {
   public static volatile EmojiSupport instance;
   public EmojiCompatState state;
   private int loadState;

   /**
    * EmojiCompat.init takes a config and can load in the background; here loading finishes before
    * returning.
    */
   public static EmojiSupport init(ByteBuffer metadata) {
      EmojiSupport support = new EmojiSupport();
      try {
         support.state = new EmojiCompatState(new MetadataReader(new MetadataTable(metadata)));
         support.loadState = 1;
      } catch (RuntimeException e) {
         support.loadState = 2;
      }
      instance = support;
      return support;
   }

   public static EmojiSupport get() {
      if (instance == null) {
         throw new IllegalStateException("EmojiSupport is not initialized.");
      }
      return instance;
   }

   public int getLoadState() {
      return this.loadState;
   }
}
