package unnamed;

/** Stands in for AndroidX emoji2's MetadataRepo: the loaded metadata table. */
public final class MetadataReader {
   public final MetadataTable table;

   public MetadataReader(MetadataTable table) {
      this.table = table;
   }
}
