/*
 * Serves the getMediaInfo call by queueing work on the given executor and answering through the
 * main-thread helpers. probe opens the file with MediaExtractor and walks each track's format. It
 * returns a duration and bitrate pair, and fills in the bitrate from the file size when the tracks
 * give none.
 */
package videoinfo

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import app.util.Pair
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

/** Answers getMediaInfo(path) with the video's info, read on the executor. */
class MediaInfoHandler(private val executor: Executor) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getMediaInfo") {
            // A missing path argument is passed on as an empty string rather than rejected here.
            executor.execute(TaskRunnable(call.argument<String>("path") ?: "", this, result))
        } else {
            result.notImplemented()
        }
    }

    companion object {
        fun sendSuccess(result: MethodChannel.Result, info: Map<String, Any?>) {
            // Posted so the result is answered on the main thread, whichever thread calls this.
            Handler(Looper.getMainLooper()).post { result.success(info) }
        }

        fun sendError(code: String, message: String, result: MethodChannel.Result) {
            Handler(Looper.getMainLooper()).post { result.error(code, message, null) }
        }

        /**
         * Reads the longest track duration (microseconds) and the summed track bitrates from the
         * container; without track bitrates the bitrate is the file's size over its duration.
         * Either is null when unknown.
         */
        fun probe(path: String): Pair {
            val extractor = MediaExtractor()
            var durationUs: Long? = null
            var bitrate: Int? = null
            try {
                extractor.setDataSource(path)
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // The longest track wins; e.g. video at 10,000,000 us and audio at
                        // 10,200,000 us give 10,200,000.
                        durationUs = maxOf(durationUs ?: 0L, format.getLong(MediaFormat.KEY_DURATION))
                    }
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        // Summed over tracks; e.g. video at 2,000,000 plus audio at 128,000 gives
                        // 2,128,000.
                        bitrate = (bitrate ?: 0) + format.getInteger(MediaFormat.KEY_BIT_RATE)
                    }
                }
            } catch (e: IOException) {
                // An unreadable source gives both values as null, and finally still releases the
                // extractor.
                return Pair(null, null)
            } finally {
                extractor.release()
            }
            if (bitrate == null && durationUs != null && durationUs > 0L) {
                // Bits per second from bytes and microseconds: 5,000,000 bytes over 10,000,000 us
                // gives 5,000,000 * 8,000,000 / 10,000,000 = 4,000,000.
                bitrate = (File(path).length() * 8_000_000L / durationUs).toInt()
            }
            return Pair(durationUs, bitrate)
        }
    }
}
