/*
 * Reapplies a stored style to one window: each non-null color is set on its bar, then a controller
 * chosen by platform level receives the negated icon flags. Any exception is caught and logged, so
 * run never throws one outward.
 */
package edgetoedge;

import android.os.Build;
import android.util.Log;
import android.view.Window;

import util.LogUtil;

/**
 * Runnable that reapplies the bar colors and the bar icon appearance to a window.
 */
public final class StyleReapplyTask implements Runnable {
  public final Integer statusBarColor;
  public final Window window;
  public final Integer navBarColor;
  public final boolean lightStatusIcons;
  public final boolean lightNavIcons;

  public StyleReapplyTask(
      Integer statusBarColor,
      Window window,
      Integer navBarColor,
      boolean lightStatusIcons,
      boolean lightNavIcons) {
    this.statusBarColor = statusBarColor;
    this.window = window;
    this.navBarColor = navBarColor;
    this.lightStatusIcons = lightStatusIcons;
    this.lightNavIcons = lightNavIcons;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void run() {
    try {
      // A null color skips that bar and leaves its current color in place.
      if (statusBarColor != null) {
        window.setStatusBarColor(statusBarColor);
        Log.d("EdgeToEdgeSystemUI", "Reapplied status bar color: " + statusBarColor);
      }
      if (navBarColor != null) {
        window.setNavigationBarColor(navBarColor);
        Log.d("EdgeToEdgeSystemUI", "Reapplied navigation bar color: " + navBarColor);
      }

      window.getDecorView();
      // Pick the insets controller implementation matching the platform level.
      int sdkInt = Build.VERSION.SDK_INT;
      WindowInsetsController controller;
      // The checks run newest first, so each level gets the highest variant it meets; for example,
      // sdkInt 33 fails the 35 check and passes the 30 check, which selects the Api30 controller.
      if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        controller = new WindowInsetsControllerApi35(window);
      } else if (sdkInt >= Build.VERSION_CODES.R) {
        controller = new WindowInsetsControllerApi30(window);
      } else if (sdkInt >= Build.VERSION_CODES.O) {
        controller = new WindowInsetsControllerApi26(window);
      } else {
        controller = new LegacyWindowInsetsController(window);
      }
      // The flag is negated before it is passed, so lightStatusIcons true sends false.
      controller.setAppearanceLightStatusBars(!lightStatusIcons);
      Log.d("EdgeToEdgeSystemUI", "Reapplied status bar icon brightness");

      // Below O only the status bar icons are updated, and lightNavIcons is ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        controller.setAppearanceLightNavigationBars(!lightNavIcons);
        Log.d("EdgeToEdgeSystemUI", "Reapplied navigation bar icon brightness");
      }
    } catch (Exception e) {
      LogUtil.logFailure(e, new StringBuilder("Reapply failed: "), "EdgeToEdgeSystemUI");
    }
  }
}
