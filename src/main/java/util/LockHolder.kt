package util

import android.net.wifi.WifiManager
import app.task.TaskRunnable
import java.util.concurrent.atomic.AtomicBoolean
import locks.WakeLocks

/** Releases the wake lock or Wi-Fi lock of its locks off the calling thread while flag is set. */
class LockHolder(val locks: Any) {
    fun release(flag: AtomicBoolean) {
        val wifi = (locks as WakeLocks).lock is WifiManager.WifiLock
        TaskRunnable(if (wifi) 28 else 26, this, flag).run()
    }
}
