/*
 * Rebuilds a PixelSize. Kotlin evaluates arguments left to right, so width is read before height.
 */
package image.size

import android.os.Parcel
import android.os.Parcelable

internal class PixelSizeCreator : Parcelable.Creator<PixelSize> {
    override fun createFromParcel(parcel: Parcel) = PixelSize(parcel.readInt(), parcel.readInt())

    override fun newArray(size: Int): Array<PixelSize?> = arrayOfNulls(size)
}
