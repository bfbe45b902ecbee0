/*
 * Sets the light status and navigation bar appearance through the platform insets controller,
 * which is taken from the window at construction.
 */
package edgetoedge;

import android.view.Window;

/** Insets controller from API 30: sets the bar appearance through the platform controller. */
public class WindowInsetsControllerApi30 implements WindowInsetsController {
  protected final android.view.WindowInsetsController controller;

  public WindowInsetsControllerApi30(Window window) {
    controller = window.getInsetsController();
  }

  @Override
  public void setAppearanceLightStatusBars(boolean light) {
    setAppearance(android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
  }

  @Override
  public void setAppearanceLightNavigationBars(boolean light) {
    setAppearance(android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
  }

  private void setAppearance(int appearance, boolean on) {
    // The mask limits the change to this one flag. Passing the flag sets it, passing 0 clears it,
    // and other appearance bits are left as they are.
    controller.setSystemBarsAppearance(on ? appearance : 0, appearance);
  }
}
