package notification;

import android.app.Notification;

/** Big-text style: bigText is the text shown when the notification is expanded. */
public class BigTextStyle extends NotificationStyle {

  public CharSequence bigText;

  @Override
  void apply(Notification.Builder builder) {
    builder.setStyle(new Notification.BigTextStyle().bigText(bigText));
  }
}
