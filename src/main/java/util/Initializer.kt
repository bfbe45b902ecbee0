package util

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable

/** Opens on the main thread once the audio manager is kept. */
class Initializer {
    @Volatile
    var isOpen = false
        private set

    fun start(context: Context) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(21, context, this))
    }

    fun open() {
        isOpen = true
    }
}
