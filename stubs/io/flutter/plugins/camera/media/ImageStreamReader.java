// Stand-in for the camera plugin's ImageStreamReader (a Flutter plugin, not served): the static
// reports the error to the event sink it is given.
package io.flutter.plugins.camera.media;

import io.flutter.plugin.common.EventChannel;

public class ImageStreamReader {
  public static void a(EventChannel.EventSink sink, IllegalStateException error) {
    sink.error("IllegalStateException", error.getMessage(), null);
  }
}
