/*
 * Keeps one action's icon, intent and title, with the title capped when the action is constructed.
 * NotificationBuilder.build or CallStyle turns it into a framework Notification.Action when adding
 * it.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;

/** A notification action: icon, title and the intent it sends. */
public class NotificationAction {

  private final int icon;
  private final CharSequence title;
  private final PendingIntent intent;

  public NotificationAction(int icon, CharSequence title, PendingIntent intent) {
    this.icon = icon;
    this.title = NotificationBuilder.limitCharSequenceLength(title);
    this.intent = intent;
  }

  @SuppressWarnings("deprecation")
  Notification.Action toAction() {
    return new Notification.Action.Builder(icon, title, intent).build();
  }
}
