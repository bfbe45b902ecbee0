/*
 * A pixel width and height that parcel as two ints, width first, which is the order
 * PixelSizeCreator reads them back.
 */
package image.size

import android.os.Parcel
import android.os.Parcelable

data class PixelSize(val width: Int, val height: Int) : Size() {

    init {
        // Zero or negative values throw IllegalArgumentException, and this also applies when the
        // object is rebuilt from a parcel.
        require(width > 0 && height > 0) { "width and height must be > 0." }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(width)
        out.writeInt(height)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PixelSize> = PixelSizeCreator()
    }
}
