package scanner

import android.app.Activity

/** The scanner screen; returnImagePath asks for the scanned frame to be saved with the result. */
class Scanner(val activity: Activity, val returnImagePath: Boolean) {
    fun close() {
        activity.finish()
    }
}
