package util;

import android.util.Log;

/** Logging helpers. */
public final class LogUtil {
  private LogUtil() {}

  /** Logs e as an error under tag, its message appended to the text in builder. */
  public static void logFailure(Exception e, StringBuilder builder, String tag) {
    builder.append(e.getMessage());
    Log.e(tag, builder.toString(), e);
  }
}
