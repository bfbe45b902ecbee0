package util

import android.content.Context
import app.task.TaskRunnable
import java.util.concurrent.Executor

/** Keeps the current network type, read again on the executor at each connectivity change. */
class NetworkMonitor(val executor: Executor) {
    @Volatile
    var networkType = 0
        private set

    fun start(context: Context) {
        executor.execute(TaskRunnable(24, this, context))
    }

    fun updateNetworkType(type: Int) {
        networkType = type
    }
}
