package unnamed;

/** Stands in for kotlinx.coroutines' Delay, which ExecutorDispatcher declares and nothing calls. */
public interface DispatcherExtension {
}
