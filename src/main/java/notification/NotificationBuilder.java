/*
 * Collects a notification's fields in public members and in a Notification that holds the small
 * icon and flags. build() copies them onto a framework Notification.Builder in one pass. Actions
 * are added before the optional style, so a style that adds actions puts them after these. Flags
 * set through setFlag are merged into the built notification last.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import java.util.ArrayList;

/**
 * Notification builder: callers set the fields, and build() builds them on the framework's
 * Notification.Builder.
 */
public class NotificationBuilder {

  private static final int MAX_TEXT_LENGTH = 5 * 1024;

  private final Context context;
  private final String channelId;
  private NotificationStyle style;

  /** Holds the small icon and the flags set through setFlag(flag, on). */
  public Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public PendingIntent contentIntent;
  public PendingIntent fullScreenIntent;
  public int priority;
  public String category;
  public int visibility;
  public ArrayList<NotificationAction> actions = new ArrayList<>();

  public NotificationBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  /** Caps a text at 5120 chars, as the system keeps no more. */
  public static CharSequence limitCharSequenceLength(CharSequence text) {
    // Null passes through unchanged, and a 6000-char text comes back as its first 5120 chars.
    if (text == null || text.length() <= MAX_TEXT_LENGTH) {
      return text;
    }
    return text.subSequence(0, MAX_TEXT_LENGTH);
  }

  public void setFlag(int flag, boolean on) {
    if (on) {
      // Bitwise set or clear, so other flags stay; e.g. flags 0b01 with setFlag(0b10, true) give
      // 0b11.
      notification.flags |= flag;
    } else {
      notification.flags &= ~flag;
    }
  }

  public NotificationBuilder setStyle(NotificationStyle style) {
    this.style = style;
    return this;
  }

  @SuppressWarnings("deprecation")
  public Notification build() {
    // channelId is used only on Android 8 and up, since older releases have no channels.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channelId)
        : new Notification.Builder(context);
    builder.setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setContentIntent(contentIntent)
        .setPriority(priority)
        .setCategory(category)
        .setVisibility(visibility);
    if (fullScreenIntent != null) {
      // The high-priority flag set through setFlag decides the full-screen intent's second
      // argument.
      builder.setFullScreenIntent(
          fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
    }
    for (NotificationAction action : actions) {
      builder.addAction(action.toAction());
    }
    if (style != null) {
      style.apply(builder);
    }
    Notification built = builder.build();
    // These are ORed onto the flags the framework builder set, so setFlag(flag, false) cannot
    // clear a flag the builder itself sets.
    built.flags |= notification.flags;
    return built;
  }
}
