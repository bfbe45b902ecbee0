/*
 * Holds one styling request and, when run, hands the activity, both optional colors and both icon
 * flags to the styler. It then answers the channel result once, with a null payload on success or
 * an error coded STYLE_FAILED.
 */
package edgetoedge;

import android.app.Activity;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runnable that applies a system UI style to an activity and reports the outcome
 * to the method channel result.
 */
public final class StyleApplyTask implements Runnable {
  public final SystemUiStyler styler;
  public final Activity activity;
  public final Integer statusBarColor;
  public final Integer navBarColor;
  public final boolean lightStatusIcons;
  public final boolean lightNavIcons;
  public final MethodChannel.Result result;

  /**
   * Stores each argument as given, with no checks; the colors are Integer, so null reaches
   * applyStyle unchanged.
   */
  public StyleApplyTask(
      SystemUiStyler styler,
      Activity activity,
      Integer statusBarColor,
      Integer navBarColor,
      boolean lightStatusIcons,
      boolean lightNavIcons,
      MethodChannel.Result result) {
    this.styler = styler;
    this.activity = activity;
    this.statusBarColor = statusBarColor;
    this.navBarColor = navBarColor;
    this.lightStatusIcons = lightStatusIcons;
    this.lightNavIcons = lightNavIcons;
    this.result = result;
  }

  @Override
  public void run() {
    try {
      this.styler.applyStyle(
          this.activity,
          this.statusBarColor,
          this.navBarColor,
          this.lightStatusIcons,
          this.lightNavIcons);
      result.success(null);
    } catch (Exception e) {
      // Any exception from applyStyle is logged and turned into a channel error instead of leaving
      // run; a null exception message appears as the text null in the error message.
      Log.e("EdgeToEdgeSystemUI", "Failed to apply system UI style", e);
      result.error("STYLE_FAILED", "Failed to apply style: " + e.getMessage(), null);
    }
  }
}
