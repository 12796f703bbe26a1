package unnamed;

/**
 * Stands in for the Flutter embedding's method-call result: the answer to one call from the Dart
 * side.
 */
public interface ReplyCallback {
   void success(Object result);

   /**
    * Lacks Flutter's notImplemented method.
    */
   void error(String code, String message, Object details);
}
