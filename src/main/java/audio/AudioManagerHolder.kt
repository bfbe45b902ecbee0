/*
 * A process-wide slot for an AudioManager; it is volatile so that a write on one thread is seen by
 * the others.
 */
package audio

import android.media.AudioManager

object AudioManagerHolder {
    @Volatile
    var audioManager: AudioManager? = null
}
