package edgetoedge;

import android.view.View;
import android.view.Window;

/** Insets controller for API 26 to 29: the light navigation bar flag joins the status bar's. */
public class WindowInsetsControllerApi26 extends LegacyWindowInsetsController {
  public WindowInsetsControllerApi26(Window window) {
    super(window);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void setAppearanceLightNavigationBars(boolean light) {
    setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
  }
}
