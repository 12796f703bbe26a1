package unnamed;

/**
 * Stands in for the Flutter embedding's binary reply: the Dart side's answer to a message sent to
 * it.
 */
public interface MessageReplyHandler {
   void onReply(Object reply);
}
