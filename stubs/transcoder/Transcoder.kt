// Stand-in for the video transcoder (MediaCodec/MediaMuxer engine, not rebuilt here): it writes the
// output from the input's bytes as they are, reporting progress per chunk, and stops when asked.
package transcoder

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException

object Transcoder {
    /**
     * Transcodes input into output in format at the given bitrates (the stand-in copies). Returns
     * false if isCancelled stopped it; onProgress gets the input bytes processed and their total.
     */
    fun transcode(
        context: Context,
        input: Uri,
        output: File,
        format: String,
        videoBitrate: Int,
        audioBitrate: Int,
        isCancelled: () -> Boolean,
        onProgress: (processed: Long, total: Long) -> Unit
    ): Boolean {
        val source = context.contentResolver.openInputStream(input)
            ?: throw FileNotFoundException(input.toString())
        source.use { from ->
            // What the stream has at the start: the whole length for a file.
            val total = from.available().toLong()
            output.outputStream().use { to ->
                val buffer = ByteArray(64 * 1024)
                var processed = 0L
                while (true) {
                    if (isCancelled()) return false
                    val read = from.read(buffer)
                    if (read < 0) break
                    to.write(buffer, 0, read)
                    processed += read
                    onProgress(processed, total)
                }
            }
        }
        return true
    }
}
