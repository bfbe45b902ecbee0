package B;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Incoming-call style: the caller with Decline and Answer buttons. Before Android 12, which has
 * no call style, the two buttons are plain actions.
 */
public class v_2 extends NotificationStyle {

  private final b0_2 person;
  private final PendingIntent declineIntent;
  private final PendingIntent answerIntent;

  private v_2(b0_2 person, PendingIntent declineIntent, PendingIntent answerIntent) {
    this.person = person;
    this.declineIntent = declineIntent;
    this.answerIntent = answerIntent;
  }

  public static v_2 e(b0_2 person, PendingIntent declineIntent, PendingIntent answerIntent) {
    return new v_2(person, declineIntent, answerIntent);
  }

  @Override
  void apply(Notification.Builder builder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setStyle(
          Notification.CallStyle.forIncomingCall(person.toPerson(), declineIntent, answerIntent));
    } else {
      builder.addAction(new m_2(0, "Отклонить", declineIntent).toAction());
      builder.addAction(new m_2(0, "Ответить", answerIntent).toAction());
    }
  }
}
