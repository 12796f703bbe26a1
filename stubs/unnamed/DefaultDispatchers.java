package unnamed;

import java.util.concurrent.Executors;

/** Stands in for kotlinx.coroutines' default executor, where rejected blocks still run. */
public final class DefaultDispatchers {
   /**
    * kotlinx.coroutines' DefaultExecutor runs on one daemon thread; this cached pool may start
    * several.
    */
   public static final CloseableDispatcher fallback = new ExecutorDispatcher(Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "fallback-dispatcher");
      thread.setDaemon(true);
      return thread;
   }));

   private DefaultDispatchers() {
   }
}
