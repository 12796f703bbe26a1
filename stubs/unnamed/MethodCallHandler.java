package unnamed;

/**
 * Stands in for the Flutter embedding's method-call handler of one channel.
 */
public interface MethodCallHandler {
   void onMethodCall(CallArguments call, ReplyCallback result);
}
