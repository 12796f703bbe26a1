package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stands in for the FlatBuffers table that AndroidX emoji2 reads its metadata from. */
public final class MetadataTable {
   public final ByteBuffer buffer;
   public final int base;

   /** The root table of a FlatBuffers buffer, which starts with the offset to it. */
   public MetadataTable(ByteBuffer buffer) {
      this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
      this.base = buffer.position() + buffer.getInt(buffer.position());
   }

   /** Where the field at vtableOffset lies from base, read from the table's vtable; 0 when absent. */
   public int offset(int vtableOffset) {
      int vtable = this.base - this.buffer.getInt(this.base);
      return vtableOffset < this.buffer.getShort(vtable) ? this.buffer.getShort(vtable + vtableOffset) : 0;
   }
}
