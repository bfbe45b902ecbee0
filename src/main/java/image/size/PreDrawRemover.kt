/*
 * Acts as a completion or cancellation handler that removes a PreDrawListener and ignores the
 * cause. It falls back to the view's current observer when the stored observer is dead.
 */
package image.size

import android.view.ViewTreeObserver

internal class PreDrawRemover(
    private val view: ViewTarget,
    private val observer: ViewTreeObserver,
    private val listener: PreDrawListener
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        if (observer.isAlive) {
            observer.removeOnPreDrawListener(listener)
        } else {
            view.view.viewTreeObserver.removeOnPreDrawListener(listener)
        }
    }
}
