// Stand-in for flutter_webrtc's AnyThreadResult (a Flutter plugin, not served): the static hands
// the value to the method-channel result it wraps.
package com.cloudwebrtc.webrtc.utils;

import io.flutter.plugin.common.MethodChannel;

public class AnyThreadResult {
  private final MethodChannel.Result result;

  public AnyThreadResult(MethodChannel.Result result) {
    this.result = result;
  }

  public static void b(AnyThreadResult anyThreadResult, Object value) {
    anyThreadResult.result.success(value);
  }
}
