package B;

import android.app.Notification;

/**
 * The base of the styles that q_2.h takes: each style applies itself to the framework builder.
 */
public abstract class NotificationStyle {

  abstract void apply(Notification.Builder builder);
}
