/*
 * Holds a nullable SharedPreferences, set after construction and null until then.
 */
package plugin

import android.content.SharedPreferences

class Prefs(kind: Int, flag: Boolean) {
    var preferences: SharedPreferences? = null
}
