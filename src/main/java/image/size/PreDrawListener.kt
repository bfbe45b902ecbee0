/*
 * Resumes a waiting coroutine with a view's size at the first pre-draw pass where that size is
 * known, then unregisters itself.
 */
package image.size

import android.view.ViewTreeObserver
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PreDrawListener(
    private val view: ViewTarget,
    private val observer: ViewTreeObserver,
    private val continuation: Continuation<Size>
) : ViewTreeObserver.OnPreDrawListener {

    private var resumed = false

    override fun onPreDraw(): Boolean {
        // A null size means the view is not measured yet, so the listener stays registered and
        // drawing goes ahead.
        val size = view.getSize() ?: return true

        // A stored observer that is no longer alive can't be used, so the view's current observer
        // is used instead.
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(this)
        } else {
            view.view.viewTreeObserver.removeOnPreDrawListener(this)
        }

        // The flag makes sure that the continuation is resumed at most once.
        if (!resumed) {
            resumed = true
            continuation.resume(size)
        }
        return true
    }
}
