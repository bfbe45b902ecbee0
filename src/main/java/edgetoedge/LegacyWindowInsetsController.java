package edgetoedge;

import android.view.View;
import android.view.Window;

/**
 * Insets controller below API 26: sets the light status bar flag on the decor view. Light
 * navigation bars do not exist below API 26, so that call does nothing.
 */
public class LegacyWindowInsetsController implements WindowInsetsController {
  protected final Window window;

  public LegacyWindowInsetsController(Window window) {
    this.window = window;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void setAppearanceLightStatusBars(boolean light) {
    setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
  }

  @Override
  public void setAppearanceLightNavigationBars(boolean light) {}

  @SuppressWarnings("deprecation")
  protected void setFlag(int flag, boolean on) {
    View decorView = window.getDecorView();
    int flags = decorView.getSystemUiVisibility();
    decorView.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
  }
}
