package observers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import screen.Host
import screen.Observer

/** Passes the host's lifecycle events on to the observer. */
class Subscription(val kind: Int, private val observer: Observer, private val host: Host) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        observer.onChanged(host, event)
    }
}
