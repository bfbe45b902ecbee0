/*
 * Compresses one video entry. run reads the source's width, height, duration, bitrate and audio
 * flag, then picks the video and audio bitrates. The Transcoder then writes targetPath and
 * forwards its progress to the listener. The outcome is a CompressionResult marking failure,
 * cancellation or success. Of the listener's callbacks, run itself calls only onProgress.
 */
package media.source

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import bitrate.TargetBitrate
import compress.config.CompressRequest
import java.io.File
import kotlin.math.roundToInt
import transcoder.Transcoder

/** The outcome of one CompressTask; path is the file it wrote to. */
data class CompressionResult(
    val path: String,
    val success: Boolean = false,
    val cancelled: Boolean = false,
    val size: Long = 0L,
    val duration: Double = 0.0,
    val videoFormat: String = "",
    val targetSizeMet: Boolean = false,
    val passesUsed: Int = 0,
    val failureMessage: String? = null,
    val errorType: ErrorType = ErrorType.UNKNOWN
)

/**
 * Transcodes uri into targetPath with the request's config, reporting progress to listener. Errors
 * reading or writing are thrown to the caller.
 */
class CompressTask(
    private val index: Int,
    private val context: Context,
    private val uri: Uri,
    private val targetPath: String,
    private val request: CompressRequest,
    private val listener: CompressListener
) {
    fun run(): CompressionResult {
        val config = request.config
        val retriever = MediaMetadataRetriever()
        val metadata = try {
            retriever.setDataSource(context, uri)
            KEYS.associateWith { retriever.extractMetadata(it) }
        } finally {
            // Errors from release are swallowed so they cannot replace the metadata or any
            // exception thrown by setDataSource.
            try { retriever.release() } catch (_: Exception) {}
        }
        // Missing or non-numeric metadata reads as 0, so an unknown bitrate reaches TargetBitrate
        // as 0 and its fallback bitrate is used.
        fun number(key: Int) = metadata[key]?.toLongOrNull() ?: 0L

        if (number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) <= 0L ||
            number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) <= 0L
        ) {
            return CompressionResult(targetPath, failureMessage = "The video has no readable video track.",
                errorType = ErrorType.UNSUPPORTED)
        }
        // An explicit bitrateMbps wins: 2.5 gives 2,500,000 bps. Otherwise TargetBitrate takes a
        // share of the source bitrate; for example, medium quality takes 0.4 of 3,000,000, giving
        // 1,200,000.
        val videoBitrate = config.bitrateMbps?.times(1_000_000)?.roundToInt()
            ?: TargetBitrate.resolve(number(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt(), config)
        val hasAudio = metadata[MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO] == "yes"
        // Audio is encoded at 128 kbps only when the source has audio and removeAudio is off;
        // otherwise 0 is passed.
        val audioBitrate = if (!config.removeAudio && hasAudio) 128_000 else 0

        val output = File(targetPath)
        val start = SystemClock.elapsedRealtime()
        val finished = Transcoder.transcode(context, uri, output, config.videoFormat, videoBitrate, audioBitrate,
            { request.cancelled.get() }) { processed, total ->
            val elapsed = SystemClock.elapsedRealtime() - start
            val percent = if (total > 0) processed * 100f / total else 0f
            // Remaining time scales the elapsed time by the share left to do. At 25% after 4000
            // ms, that is 4000 * 75 / 25 = 12000 ms. It is -1 until any progress is made.
            val eta = if (percent > 0f) (elapsed * (100f - percent) / percent).toLong() else -1L
            listener.onProgress(index, Progress(percent, processed, eta, elapsed))
        }
        // A false return from transcode is reported as cancelled, with no size or duration.
        if (!finished) return CompressionResult(targetPath, cancelled = true)

        val size = output.length()
        // With no targetSizeBytes, the target counts as met. The duration converts the metadata's
        // milliseconds to seconds, so 90500 becomes 90.5.
        return CompressionResult(
            targetPath,
            success = true,
            size = size,
            duration = number(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000.0,
            videoFormat = config.videoFormat,
            targetSizeMet = config.targetSizeBytes?.let { size <= it } ?: true,
            passesUsed = 1
        )
    }

    companion object {
        private val KEYS = listOf(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            MediaMetadataRetriever.METADATA_KEY_BITRATE,
            MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
        )
    }
}
