package edgetoedge;

/**
 * A system UI style kept until an activity is attached; a null color leaves that bar unchanged,
 * and the light flags ask for light bar icons.
 */
public final class StyleRequest {
  public final Integer statusBarColor;
  public final Integer navigationBarColor;
  public final boolean lightStatusBar;
  public final boolean lightNavigationBar;

  public StyleRequest(
      Integer statusBarColor,
      Integer navigationBarColor,
      boolean lightStatusBar,
      boolean lightNavigationBar) {
    this.statusBarColor = statusBarColor;
    this.navigationBarColor = navigationBarColor;
    this.lightStatusBar = lightStatusBar;
    this.lightNavigationBar = lightNavigationBar;
  }

  @Override
  public String toString() {
    return "StyleRequest(statusBarColor=" + statusBarColor
        + ", navigationBarColor=" + navigationBarColor
        + ", lightStatusBar=" + lightStatusBar
        + ", lightNavigationBar=" + lightNavigationBar + ")";
  }
}
