package playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.task.TaskRunnable
import util.NetworkMonitor

/** On each connectivity change, has the network monitor read the network type again. */
class ConnectivityReceiver(val target: Any, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (target as NetworkMonitor).executor.execute(TaskRunnable(25, this, context))
    }
}
