package analytics

import android.os.SystemClock
import app.util.Pair
import source.Key
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stamps a player's events with the time and the period they belong to, as Pair(time, key), and
 * sends them to its listeners.
 */
class Analytics {
    val periodTracker = PeriodTracker()
    val listeners = CopyOnWriteArrayList<Listener>()

    fun currentStamp(): Pair = Pair(SystemClock.elapsedRealtime(), null)

    fun stampFor(key: Key): Pair = Pair(SystemClock.elapsedRealtime(), key)

    fun send(stamp: Pair, id: Int, event: Any) {
        for (listener in listeners) {
            listener.onEvent(stamp, id, event)
        }
    }

    fun interface Listener {
        fun onEvent(stamp: Pair, id: Int, event: Any)
    }

    /** The key of the period the player is reading. */
    class PeriodTracker {
        @Volatile
        var readingKey: Key? = null
    }
}
