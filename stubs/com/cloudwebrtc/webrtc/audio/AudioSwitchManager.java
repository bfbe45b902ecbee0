// Stand-in for flutter_webrtc's AudioSwitchManager (a Flutter plugin, not served): the static
// switches the audio output to the device class it is given.
package com.cloudwebrtc.webrtc.audio;

public class AudioSwitchManager {
  public volatile Class<?> selectedDeviceClass;

  public static void a(AudioSwitchManager manager, Class<?> deviceClass) {
    manager.selectedDeviceClass = deviceClass;
  }
}
