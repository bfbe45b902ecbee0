package edgetoedge;

/**
 * Sets the appearance of the system bars; a light bar is drawn with dark icons.
 */
public interface WindowInsetsController {
  void setAppearanceLightStatusBars(boolean light);

  void setAppearanceLightNavigationBars(boolean light);
}
