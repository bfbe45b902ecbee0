// Stand-in for Flutter's EventChannel (the engine is a host program, not rebuilt here): a
// listener opens the stream through the handler that the messenger holds for the name.
package io.flutter.plugin.common;

public class EventChannel {
  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setHandler(name, handler);
  }
}
