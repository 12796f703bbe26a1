/*
 * For kind 0, calls error on the delegate of the ForwardingResult passed as sink, with code
 * "storage", the message field as text and no details; other kinds do nothing.
 */
package unnamed;

/**
 * Kind 0 answers a failed storage call to the sink's delegate with the "storage" error and the
 * message mapped from it.
 */
public final class ErrorReply implements Runnable {
   public final Object sink;
   public final Object error;
   public final Object message;
   public final int kind;

   public ErrorReply(Object sink, Object error, Object message, int kind) {
      this.sink = sink;
      this.error = error;
      this.message = message;
      this.kind = kind;
   }

   @Override
   public final void run() {
      // sink must be a ForwardingResult and message a String, or the casts throw.
      switch (this.kind) {
         case 0:
            ((ForwardingResult) this.sink).delegate.error("storage", (String) this.message, null);
            return;
      }
   }
}
