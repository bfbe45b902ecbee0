// Stand-in for flutter_webrtc's AnyThreadSink (a Flutter plugin, not served): the static hands
// the event to the event sink it wraps.
package com.cloudwebrtc.webrtc.utils;

import io.flutter.plugin.common.EventChannel;

public class AnyThreadSink {
  private final EventChannel.EventSink sink;

  public AnyThreadSink(EventChannel.EventSink sink) {
    this.sink = sink;
  }

  public static void a(AnyThreadSink anyThreadSink, Object event) {
    anyThreadSink.sink.success(event);
  }
}
