package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Stands in for the Flutter engine's messenger. The engine and its Dart code are not rebuilt: the
 * host side sends method calls here by channel name and sets toDart to receive what the app
 * invokes on the Dart side.
 */
public final class ChannelMessenger {
   public final Map<String, ChannelWrapper> channels = new ConcurrentHashMap<>();
   public volatile BiConsumer<String, CallArguments> toDart = (channel, call) -> { };

   /** Delivers a call from the Dart side; a channel without a handler answers not implemented. */
   public void send(String channel, CallArguments call, EventSink reply) {
      ChannelWrapper wrapper = this.channels.get(channel);
      if (wrapper == null || wrapper.handler == null) {
         reply.notImplemented();
         return;
      }
      wrapper.handle(call, reply);
   }
}
