package image.size

import android.view.View
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves to the view's size; a view not yet laid out is measured on its next pre-draw pass.
 */
class ViewTarget(val view: View) : SizeResolver {

    override suspend fun resolve(): Size {
        getSize()?.let { return it }
        return suspendCancellableCoroutine { continuation ->
            val observer = view.viewTreeObserver
            val listener = PreDrawListener(this, observer, continuation)
            observer.addOnPreDrawListener(listener)
            continuation.invokeOnCancellation(PreDrawRemover(this, observer, listener))
        }
    }
}
