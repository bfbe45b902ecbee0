package B;

import android.app.Notification;
import android.app.PendingIntent;

/** A notification action: icon, title and the intent it sends. */
public class m_2 {

  private final int icon;
  private final CharSequence title;
  private final PendingIntent intent;

  public m_2(int icon, CharSequence title, PendingIntent intent) {
    this.icon = icon;
    this.title = q_2.c(title);
    this.intent = intent;
  }

  @SuppressWarnings("deprecation")
  Notification.Action toAction() {
    return new Notification.Action.Builder(icon, title, intent).build();
  }
}
