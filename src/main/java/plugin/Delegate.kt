package plugin

import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable

/** Hands payloads to its target on the main thread; without a target they are dropped. */
class Delegate {
    @Volatile
    var target: Target? = null

    fun interface Target {
        fun send(value: Any?)
    }

    fun post(payload: Payload) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(3, this, payload))
    }
}
