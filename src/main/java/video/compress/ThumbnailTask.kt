/*
 * Extracts one frame from a video and saves it as a JPEG in the app cache, replying with the
 * file's absolute path. run creates the retriever, extractThumbnail does the work, and the
 * retriever is released afterwards in every case. A missing file, a null frame or any thrown
 * exception is answered through CompressionPlugin.sendError instead of a path.
 */
package video.compress

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

/**
 * Generates a thumbnail JPEG from a video at a specified timestamp.
 */
class ThumbnailTask(
    private val path: String,
    private val plugin: CompressionPlugin,
    private val channelResult: MethodChannel.Result,
    private val timeMs: Int,
    private val quality: Int
) : Runnable {

    override fun run() {
        val retriever = MediaMetadataRetriever()
        try {
            extractThumbnail(retriever)
        } catch (exception: Exception) {
            // Exceptions from setDataSource, frame decoding or file writing all end here as
            // THUMBNAIL_FAILED.
            CompressionPlugin.sendError(
                "THUMBNAIL_FAILED",
                exception.message ?: "Failed to generate thumbnail.",
                channelResult
            )
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    private fun extractThumbnail(retriever: MediaMetadataRetriever) {
        val file = File(path)
        if (!file.exists()) {
            CompressionPlugin.sendError(
                "VIDEO_NOT_FOUND",
                "The video file was not found: $path",
                channelResult
            )
            return
        }

        retriever.setDataSource(file.absolutePath)

        // timeMs is converted to microseconds (1500 ms becomes 1,500,000), and OPTION_CLOSEST_SYNC
        // returns the nearest sync frame, which can differ from the exact requested time.
        val bitmap = retriever.getFrameAtTime(
            timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        )
        if (bitmap == null) {
            CompressionPlugin.sendError("THUMBNAIL_FAILED", "Could not extract a frame at ${timeMs}ms.", channelResult)
            return
        }

        // Write JPEG to cache directory.
        val cacheDir = plugin.applicationContext.cacheDir
        // createTempFile adds a unique part to the name, so thumbnails made in the same millisecond
        // get files of their own.
        val thumbFile = File.createTempFile("thumb_${System.currentTimeMillis()}", ".jpg", cacheDir)
        // use closes the stream even if compress throws, and quality is passed unchanged to
        // Bitmap.compress, which takes a value from 0 to 100.
        FileOutputStream(thumbFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        // The bitmap is recycled only after its pixels have been written to the file.
        bitmap.recycle()

        CompressionPlugin.sendSuccess(channelResult, thumbFile.absolutePath)
    }
}
