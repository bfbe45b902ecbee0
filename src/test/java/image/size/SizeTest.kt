/*
 * Checks the Size types and their resolvers. OriginalSize and PixelSize must survive a Parcel
 * round trip, and DisplaySizeResolver must return the display's pixel size. ViewTarget resolves a
 * view's size less its padding, waits on pre-draw callbacks while the view has no size, and
 * removes its listener on cancel. CountingView counts getPaddingLeft reads so a test can tell
 * whether a listener still runs.
 */
package image.size

import android.app.Activity
import android.content.Context
import android.os.Parcel
import android.view.View
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SizeTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    class CountingView(c: Context) : View(c) {
        var reads = 0
        override fun getPaddingLeft() = super.getPaddingLeft().also { reads++ }
    }

    @Test fun parcelRoundTrip() {
        val p = Parcel.obtain()
        p.writeParcelable(OriginalSize, 0); p.writeParcelable(PixelSize(3, 4), 0)
        p.setDataPosition(0)
        // OriginalSize is a singleton, so reading it back must give the same object, not just an
        // equal one.
        assertSame(OriginalSize, p.readParcelable<Size>(javaClass.classLoader))
        assertEquals(PixelSize(3, 4), p.readParcelable<Size>(javaClass.classLoader))
        p.recycle()
    }

    @Test fun displaySizeResolverAnswersDisplay() {
        val m = context.resources.displayMetrics
        assertEquals(PixelSize(m.widthPixels, m.heightPixels), runBlocking { DisplaySizeResolver(context).resolve() })
    }

    @Test fun laidOutViewAnswersAtOnceLessPadding() {
        val v = View(context).apply { setPadding(1, 2, 3, 4); layout(0, 0, 10, 20) }
        // Width 10 less padding 1 + 3 gives 6, and height 20 less 2 + 4 gives 14.
        assertEquals(PixelSize(6, 14), runBlocking { ViewTarget(v).resolve() })
    }

    @Test fun waitsForPreDrawWithSize() {
        val v = View(context)
        // Dispatchers.Unconfined starts resolve at once on this thread, so the listener is in
        // place before the first dispatch.
        val size = CoroutineScope(Dispatchers.Unconfined).async { ViewTarget(v).resolve() }
        v.viewTreeObserver.dispatchOnPreDraw()
        // A pre-draw while the size is zero keeps the coroutine waiting; only the pre-draw after
        // layout completes it.
        assertTrue(size.isActive)
        v.layout(0, 0, 5, 7)
        v.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(PixelSize(5, 7), size.getCompleted())
    }

    @Test fun cancelRemovesListener() {
        val v = CountingView(context)
        val size = CoroutineScope(Dispatchers.Unconfined).async { ViewTarget(v).resolve() }
        v.viewTreeObserver.dispatchOnPreDraw()
        val reads = v.reads
        assertTrue(reads > 0)
        size.cancel()
        v.viewTreeObserver.dispatchOnPreDraw()
        // The read count does not grow after cancel, which shows the pre-draw listener was
        // removed.
        assertEquals(reads, v.reads)
    }

    @Test fun cancelAfterAttachRemovesFromViewsObserver() {
        val v = CountingView(context)
        val size = CoroutineScope(Dispatchers.Unconfined).async { ViewTarget(v).resolve() }
        // Attaching the view to an activity changes which ViewTreeObserver it reports, and cancel
        // afterwards must still remove the listener from the current one.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(v)
        size.cancel()
        val reads = v.reads
        v.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(reads, v.reads)
    }
}
