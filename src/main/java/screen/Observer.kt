/*
 * One callback taking the host and each lifecycle event that Subscription passes on.
 */
package screen

import androidx.lifecycle.Lifecycle

fun interface Observer {
    fun onChanged(host: Host, event: Lifecycle.Event)
}
