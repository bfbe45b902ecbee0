package screen

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import app.task.TaskRunnable

/** A screen with a lifecycle; observers are subscribed to it on the main thread. */
interface Host : LifecycleOwner {
    fun observe(observer: Observer) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(12, this, observer))
    }
}
