/*
 * A stateless singleton Size that writes one placeholder int when parcelled. Its creator reads
 * that int back and returns this same object.
 */
package image.size

import android.os.Parcel
import android.os.Parcelable

object OriginalSize : Size() {

    @JvmField
    val CREATOR: Parcelable.Creator<OriginalSize> = OriginalSizeCreator()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1) // Dummy value; reading it back yields the singleton.
    }

    override fun toString() = "coil.size.OriginalSize"
}
