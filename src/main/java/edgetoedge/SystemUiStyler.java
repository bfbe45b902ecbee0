package edgetoedge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import app.task.TaskRunnable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter plugin that styles the system bars of the host activity. A style call made while no
 * activity is attached is kept and applied once one is.
 */
public final class SystemUiStyler
    implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
  public Activity activity;
  public StyleRequest pendingStyle;
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "edgetoedge");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (!call.method.equals("setSystemUIStyle")) {
      result.notImplemented();
      return;
    }
    Integer statusBarColor = color(call, "statusBarColor");
    Integer navigationBarColor = color(call, "navigationBarColor");
    boolean lightStatusIcons = Boolean.TRUE.equals(call.argument("lightStatusIcons"));
    boolean lightNavIcons = Boolean.TRUE.equals(call.argument("lightNavIcons"));
    if (activity == null) {
      pendingStyle =
          new StyleRequest(statusBarColor, navigationBarColor, lightStatusIcons, lightNavIcons);
      result.success(null);
      return;
    }
    activity.runOnUiThread(
        new StyleApplyTask(
            this,
            activity,
            statusBarColor,
            navigationBarColor,
            lightStatusIcons,
            lightNavIcons,
            result));
  }

  /** Dart sends an opaque ARGB color as a Long, since it does not fit a signed 32-bit int. */
  private static Integer color(MethodCall call, String key) {
    Number value = call.argument(key);
    return value == null ? null : value.intValue();
  }

  /** Posts the style to the window's decor view, so it is set once the view is ready. */
  public void applyStyle(
      Activity activity,
      Integer statusBarColor,
      Integer navigationBarColor,
      boolean lightStatusIcons,
      boolean lightNavIcons) {
    Window window = activity.getWindow();
    window
        .getDecorView()
        .post(
            new StyleReapplyTask(
                statusBarColor, window, navigationBarColor, lightStatusIcons, lightNavIcons));
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    if (pendingStyle != null) {
      new Handler(Looper.getMainLooper()).post(new TaskRunnable(22, pendingStyle, this));
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    activity = null;
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }
}
