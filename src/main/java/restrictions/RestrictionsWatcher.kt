/*
 * Keeps the sink Flutter gives on listen and drops it on cancel. report and fail post their value
 * or error to the main thread.
 */
package restrictions

import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import io.flutter.plugin.common.EventChannel

/** Streams the app's restrictions, or the error reading them, to the listening sink. */
class RestrictionsWatcher : EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel, so it is null while nobody listens.
     */
    @Volatile
    var eventSink: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun report(value: String) {
        handler.post(TaskRunnable(6, this, value))
    }

    fun fail(exception: Exception) {
        handler.post(TaskRunnable(5, this, exception))
    }
}
