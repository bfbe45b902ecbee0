/*
 * Resolves a size to the whole display's pixel width and height, read from resources again on
 * every call.
 */
package image.size

import android.content.Context
import android.util.DisplayMetrics

internal data class DisplaySizeResolver(private val context: Context) : SizeResolver {

    override suspend fun resolve(): Size {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        return PixelSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }
}
