// Stand-in for the Flutter engine's messenger (the engine is a host program, not rebuilt here):
// it keeps the handler set for each channel name, so that a call made on a channel reaches it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public interface BinaryMessenger {
  void setHandler(String channel, Object handler);

  Object getHandler(String channel);

  /** The messenger of one engine: channel name to handler, in memory. */
  class Local implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    @Override
    public synchronized void setHandler(String channel, Object handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }

    @Override
    public synchronized Object getHandler(String channel) {
      return handlers.get(channel);
    }
  }
}
