package scanner

import com.google.zxing.Result

/** A barcode decoded from a camera frame. */
class Detection(val frame: Frame, val result: Result) {
    class Frame(val imageData: ImageData, val rotation: Int, val imageFormat: Int)

    class ImageData(val data: ByteArray, val width: Int, val height: Int)
}
