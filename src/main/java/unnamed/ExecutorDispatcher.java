/*
 * Adapts a plain Executor into a dispatcher: each task goes straight to the executor. A rejected
 * task is reported to the context's exception handling as a cancellation and then handed to a
 * fallback dispatcher, so it still runs. Closing shuts the executor down only when it is an
 * ExecutorService. Equality and hashing follow executor identity, so two dispatchers over the same
 * executor compare equal.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ExecutorDispatcher extends CloseableDispatcher implements DispatcherExtension {
    public final Executor executor;

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;

        try {
            // Only a ScheduledThreadPoolExecutor gets the cached reflective setter called with
            // true, and only if the setter was found. Any Throwable from this step is swallowed,
            // so construction does not fail on it.
            ScheduledThreadPoolExecutor scheduled = executor instanceof ScheduledThreadPoolExecutor ? (ScheduledThreadPoolExecutor) executor : null;
            if (scheduled != null) {
                Method policySetter = ReflectionCache.removeOnCancelPolicy;
                if (policySetter != null) {
                    policySetter.invoke(scheduled, true);
                }
            }
        }
        catch (Throwable throwable) {
            // best effort; failures are ignored
        }
    }

    @Override
    public final void dispatch(DispatchContext context, Runnable runnable) {
        try {
            this.executor.execute(runnable);
        }
        catch (RejectedExecutionException rejectedExecutionException) {
            // Wrapping keeps the rejection as the cause while reporting it as a cancellation.
            CancellationException cancellationException = new CancellationException("The task was rejected");
            cancellationException.initCause(rejectedExecutionException);
            CoroutineExceptions.handleCoroutineException(context, cancellationException);
            // After the report, the task is rerun on the fallback dispatcher rather than dropped.
            DefaultDispatchers.fallback.dispatch(context, runnable);
        }
    }

    @Override
    public final void close() {
        Executor executor = this.executor;
        ExecutorService service = executor instanceof ExecutorService ? (ExecutorService) executor : null;
        if (service != null) {
            service.shutdown();
        }
    }

    @Override
    public final boolean equals(Object object) {
        // Compares executors by reference, matching the identity-based hashCode below.
        return object instanceof ExecutorDispatcher && ((ExecutorDispatcher)object).executor == this.executor;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this.executor);
    }

    @Override
    public final String toString() {
        return this.executor.toString();
    }
}
