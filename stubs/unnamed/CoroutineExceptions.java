package unnamed;

/**
 * Stands in for kotlinx.coroutines' handleCoroutineException: the context's handler is told, or
 * else the current thread's.
 */
public final class CoroutineExceptions {
   private CoroutineExceptions() {
   }

   public static void handleCoroutineException(DispatchContext context, Throwable exception) {
      Thread thread = Thread.currentThread();
      // kotlinx.coroutines also tells handlers found by ServiceLoader before the thread's handler;
      // this stub does not.
      Thread.UncaughtExceptionHandler handler = context.handler != null ? context.handler : thread.getUncaughtExceptionHandler();
      handler.uncaughtException(thread, exception);
   }
}
