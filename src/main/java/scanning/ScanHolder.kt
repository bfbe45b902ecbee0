package scanning

import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import scanner.Detection

/** Hands each detection to its target, the scanner, on the main thread. */
class ScanHolder(val target: Any) {
    fun detected(detection: Detection) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(20, this, detection))
    }
}
