package notification;

import android.app.Notification;

/**
 * The base of the styles that NotificationBuilder.setStyle takes: each style applies itself to the
 * framework builder.
 */
public abstract class NotificationStyle {

  abstract void apply(Notification.Builder builder);
}
