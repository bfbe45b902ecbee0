package state

import app.task.TaskRunnable
import java.util.concurrent.Executor
import player.Transform

/**
 * Holds a state that transforms change on the executor; each new state reaches the listener
 * through the handler (a LooperHandler).
 */
class Slot(val handler: Any, private val executor: Executor, val listener: (Any?) -> Unit) {
    @Volatile
    var state: Any? = null

    fun change(transform: Transform) {
        executor.execute(TaskRunnable(23, this, transform))
    }
}
