package unnamed;

/**
 * Stands in for the Flutter embedding's method channel: a named channel on the messenger that
 * takes calls from the Dart side and invokes methods on it.
 */
public final class ChannelWrapper {
   public final ChannelMessenger messenger;
   public final String name;
   public MethodCallHandler handler;

   public ChannelWrapper(ChannelMessenger messenger, String name) {
      this.messenger = messenger;
      this.name = name;
   }

   public void setCallHandler(MethodCallHandler handler) {
      this.handler = handler;
      this.messenger.channels.put(this.name, this);
   }

   /** One call from the Dart side; like Flutter's channel, a handler that throws answers "error". */
   public void handle(CallArguments call, EventSink reply) {
      ForwardingResult result = new ForwardingResult(reply);
      try {
         this.handler.onMethodCall(call, result);
      } catch (RuntimeException e) {
         // Flutter also sends the exception's stack trace as the error details; this stub passes
         // null.
         result.error("error", e.getMessage(), null);
      }
   }

   /** Sends a call to the Dart side; the app expects no answer. */
   public void invokeMethod(String method, Object arguments) {
      this.messenger.toDart.accept(this.name, new CallArguments(method, arguments));
   }
}
