/*
 * Holds the current connection, volatile for reads from other threads, and analytics.
 */
package player

import analytics.Analytics
import media.Connection

class Player {
    @Volatile
    var connection: Connection? = null
    val analytics = Analytics()
}
