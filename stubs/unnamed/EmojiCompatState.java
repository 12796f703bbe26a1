package unnamed;

/** Stands in for AndroidX emoji2's loaded state: what the metadata was read into. */
public final class EmojiCompatState {
   public final MetadataReader reader;

   public EmojiCompatState(MetadataReader reader) {
      this.reader = reader;
   }
}
