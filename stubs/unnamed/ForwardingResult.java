package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the result a Flutter method channel hands each call: whatever thread answers, the
 * answer reaches the delegate (the reply the messenger was given) on the main looper.
 */
public final class ForwardingResult implements EventSink {
   public final EventSink delegate;
   public final Handler handler = new Handler(Looper.getMainLooper());

   public ForwardingResult(EventSink delegate) {
      this.delegate = delegate;
   }

   @Override
   public void success(Object result) {
      this.handler.post(new ImageTask(this, 4, result));
   }

   @Override
   public void error(String code, String message, Object details) {
      this.handler.post(new StorageTask(this, code, message, details, 1));
   }

   @Override
   public void notImplemented() {
      this.handler.post(this.delegate::notImplemented);
   }
}
