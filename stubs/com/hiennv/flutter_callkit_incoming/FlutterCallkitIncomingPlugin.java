// Stand-in for flutter_callkit_incoming's plugin (a Flutter plugin, not served): its event
// handler's static hands a call event to the event sink the handler holds.
package com.hiennv.flutter_callkit_incoming;

import io.flutter.plugin.common.EventChannel;
import java.util.Map;

public class FlutterCallkitIncomingPlugin {
  public static class EventCallbackHandler {
    private final EventChannel.EventSink sink;

    public EventCallbackHandler(EventChannel.EventSink sink) {
      this.sink = sink;
    }

    public static void a(EventCallbackHandler handler, Map<String, Object> event) {
      handler.sink.success(event);
    }
  }
}
