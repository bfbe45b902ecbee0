/*
 * Builds an incoming-call style from a person and decline and answer intents, and the only way to
 * make one is forIncomingCall. When a NotificationBuilder applies it, the framework builder gets
 * either the platform call style or, on older releases, two extra actions.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Incoming-call style: the caller with Decline and Answer buttons. Before Android 12, which has
 * no call style, the two buttons are plain actions.
 */
public class CallStyle extends NotificationStyle {

  private final Person person;
  private final PendingIntent declineIntent;
  private final PendingIntent answerIntent;

  private CallStyle(Person person, PendingIntent declineIntent, PendingIntent answerIntent) {
    this.person = person;
    this.declineIntent = declineIntent;
    this.answerIntent = answerIntent;
  }

  public static CallStyle forIncomingCall(
      Person person, PendingIntent declineIntent, PendingIntent answerIntent) {
    return new CallStyle(person, declineIntent, answerIntent);
  }

  @Override
  void apply(Notification.Builder builder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setStyle(
          Notification.CallStyle.forIncomingCall(person.toPerson(), declineIntent, answerIntent));
    } else {
      // Icon 0 with fixed titles, and each NotificationAction caps its title. The decline action
      // is added before the answer one, and both come after any actions the builder already added.
      builder.addAction(new NotificationAction(0, "Отклонить", declineIntent).toAction());
      builder.addAction(new NotificationAction(0, "Ответить", answerIntent).toAction());
    }
  }
}
