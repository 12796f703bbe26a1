/*
 * For kind 4, calls success with value on the delegate of the ForwardingResult passed as sink;
 * other kinds do nothing.
 */
package unnamed;

/**
 * Kind 4 answers success to the sink's delegate.
 */
public final class ImageTask implements Runnable {
   public final Object sink;
   public final int kind;
   public final Object value;

   public ImageTask(Object sink, int kind, Object value) {
      this.sink = sink;
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 4:
            ((ForwardingResult) this.sink).delegate.success(this.value);
            return;
      }
   }
}
