package unnamed;

/** Stands in for kotlinx.coroutines' CoroutineContext: here, only its exception handler. */
public final class DispatchContext {
   public final Thread.UncaughtExceptionHandler handler;

   public DispatchContext(Thread.UncaughtExceptionHandler handler) {
      this.handler = handler;
   }
}
