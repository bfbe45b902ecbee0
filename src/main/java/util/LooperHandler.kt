/*
 * Wraps an Android Handler, and post queues runnables on its looper.
 */
package util

import android.os.Handler

class LooperHandler(val handler: Handler) {
    fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}
