/*
 * Builds and posts the compression service's one ongoing notification, whose title, text and
 * progress live in shared fields on CompressionForegroundService. updateService records new values
 * there and posts, and build reads them back, so build shows whatever was last recorded. Progress
 * updates are throttled by time and skipped when unchanged.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.gurfdev.light_compressor_v2.CompressionForegroundService

/** The compression service's notification, built from the service's current state. */
object NotificationHelper {
    const val NOTIFICATION_ID = 7301
    private const val CHANNEL_ID = "video_compress"
    private const val MIN_INTERVAL_MS = 500L

    /**
     * Shows progress and the completed text; unless the text changed, at most once per
     * MIN_INTERVAL_MS, as the system drops notifications updated faster.
     */
    fun updateService(context: Context, progress: Int, completed: String) {
        val now = System.currentTimeMillis()
        // Skipped only when the text is unchanged and either the progress is the same or under 500
        // ms have passed. E.g. with the same text, 40 then 41 after 300 ms is dropped, but after
        // 600 ms it is shown.
        if (completed == CompressionForegroundService.currentText &&
            (progress == CompressionForegroundService.lastProgress ||
                now - CompressionForegroundService.lastUpdateMs < MIN_INTERVAL_MS)
        ) return
        // Stored before build runs, because build reads these values for the posted notification.
        CompressionForegroundService.lastProgress = progress
        CompressionForegroundService.currentText = completed
        CompressionForegroundService.lastUpdateMs = now
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, build(context))
    }

    fun build(context: Context): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Video compression", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // A negative progress shows an indeterminate bar at 0; e.g. -1 gives setProgress(100, 0,
        // true).
        val progress = CompressionForegroundService.lastProgress
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(CompressionForegroundService.currentTitle)
            .setContentText(CompressionForegroundService.currentText)
            .setProgress(100, progress.coerceAtLeast(0), progress < 0)
            .setOngoing(true)
            .build()
    }
}
