package unnamed;

import java.io.Closeable;

/** Stands in for kotlinx.coroutines' ExecutorCoroutineDispatcher: runs blocks and can be closed. */
public abstract class CloseableDispatcher implements Closeable {
   public abstract void dispatch(DispatchContext context, Runnable runnable);

   @Override
   public abstract void close();
}
