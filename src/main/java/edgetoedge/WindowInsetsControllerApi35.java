package edgetoedge;

import android.view.Window;

/** Insets controller from API 35; it sets the bar appearance as from API 30. */
public final class WindowInsetsControllerApi35 extends WindowInsetsControllerApi30 {
  public WindowInsetsControllerApi35(Window window) {
    super(window);
  }
}
