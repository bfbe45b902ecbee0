package bridge

import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import io.flutter.plugin.common.MethodChannel

/** Invokes calls on its method channel from the main thread; none while it has no channel. */
class Channel(@Volatile var methodChannel: MethodChannel?) {
    fun send(call: Call) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(13, this, call))
    }
}
