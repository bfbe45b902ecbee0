package images

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable

/** Hands each saved bitmap to its target on the main thread. */
class Saver(val target: Target) {
    fun interface Target {
        fun deliver(bitmap: Bitmap)
    }

    fun saved(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(14, this, bitmap))
    }
}
