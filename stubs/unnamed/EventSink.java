package unnamed;

/**
 * Stands in for the Flutter embedding's full method-call result, which can also say that no
 * handler implements the method.
 */
public interface EventSink extends ReplyCallback {
   void notImplemented();
}
