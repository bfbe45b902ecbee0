package playback

import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import media.Connection
import player.DecoderStats
import player.Marker
import player.Player

/** Hands the audio renderer's events to the player on the main thread. */
class SessionHolder(val listener: Listener) {
    private val handler = Handler(Looper.getMainLooper())

    class Listener(val player: Player)

    fun inputChanged(connection: Connection, marker: Marker) {
        handler.post(TaskRunnable(this, connection, marker))
    }

    fun disabled(stats: DecoderStats) {
        handler.post(TaskRunnable(1, this, stats))
    }
}
