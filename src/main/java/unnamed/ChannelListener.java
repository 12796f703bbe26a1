/*
 * One handler receives every call on its channel and answers through result.
 */
package unnamed;

/**
 * Handles every call of one channel.
 */
public interface ChannelListener {
   void handle(CallArguments call, ReplyCallback result);
}
