package image.size

import android.os.Parcelable

/** A requested image size: PixelSize or OriginalSize. */
sealed class Size : Parcelable
