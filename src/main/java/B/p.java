package B;

import android.app.Notification;

/** Big-text style: e is the text shown when the notification is expanded. */
public class p extends NotificationStyle {

  public CharSequence e;

  @Override
  void apply(Notification.Builder builder) {
    builder.setStyle(new Notification.BigTextStyle().bigText(e));
  }
}
