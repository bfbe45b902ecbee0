/*
 * Restores OriginalSize from a parcel. It consumes the one int that writeToParcel wrote, so the
 * parcel's read position stays matched to what was written.
 */
package image.size

import android.os.Parcel
import android.os.Parcelable

internal class OriginalSizeCreator : Parcelable.Creator<OriginalSize> {
    override fun createFromParcel(parcel: Parcel): OriginalSize {
        parcel.readInt() // Ignore (dummy read)
        return OriginalSize
    }

    override fun newArray(size: Int): Array<OriginalSize?> = arrayOfNulls(size)
}
