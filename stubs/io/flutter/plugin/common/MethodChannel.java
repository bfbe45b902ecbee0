// Stand-in for Flutter's MethodChannel (the engine is a host program, not rebuilt here): a call
// invoked on a channel reaches the handler that its messenger holds for the channel's name.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    MethodCallHandler handler = (MethodCallHandler) messenger.getHandler(name);
    if (handler != null) {
      handler.onMethodCall(new MethodCall(method, arguments), callback != null ? callback : IGNORED);
    } else if (callback != null) {
      callback.notImplemented();
    }
  }

  private static final Result IGNORED = new Result() {
    @Override
    public void success(Object result) {}

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {}

    @Override
    public void notImplemented() {}
  };
}
