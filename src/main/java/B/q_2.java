package B;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import java.util.ArrayList;

/**
 * Notification builder: callers set the fields, and b() builds them on the framework's
 * Notification.Builder.
 */
public class q_2 {

  private static final int MAX_TEXT_LENGTH = 5 * 1024;

  private final Context context;
  private final String channelId;
  private NotificationStyle style;

  /** Holds the small icon and the flags set through e(flag, on). */
  public Notification J = new Notification();
  /** Title. */
  public CharSequence e;
  /** Text. */
  public CharSequence f;
  /** Content intent. */
  public PendingIntent g;
  /** Full-screen intent. */
  public PendingIntent h;
  /** Priority. */
  public int k;
  /** Category. */
  public String x;
  /** Visibility. */
  public int A;
  /** Actions. */
  public ArrayList<m_2> b = new ArrayList<>();

  public q_2(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  /** Caps a text at 5120 chars, as the system keeps no more. */
  public static CharSequence c(CharSequence text) {
    if (text == null || text.length() <= MAX_TEXT_LENGTH) {
      return text;
    }
    return text.subSequence(0, MAX_TEXT_LENGTH);
  }

  public void e(int flag, boolean on) {
    if (on) {
      J.flags |= flag;
    } else {
      J.flags &= ~flag;
    }
  }

  public q_2 h(NotificationStyle style) {
    this.style = style;
    return this;
  }

  @SuppressWarnings("deprecation")
  public Notification b() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channelId)
        : new Notification.Builder(context);
    builder.setSmallIcon(J.icon)
        .setContentTitle(e)
        .setContentText(f)
        .setContentIntent(g)
        .setPriority(k)
        .setCategory(x)
        .setVisibility(A);
    if (h != null) {
      builder.setFullScreenIntent(h, (J.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
    }
    for (m_2 action : b) {
      builder.addAction(action.toAction());
    }
    if (style != null) {
      style.apply(builder);
    }
    Notification notification = builder.build();
    notification.flags |= J.flags;
    return notification;
  }
}
