/*
 * Predicts the size and dimensions of a compressed video from its metadata alone, without encoding
 * anything. run opens a MediaMetadataRetriever and hands it to estimate. estimate reads the source
 * file's width, height, rotation, duration, bitrate and audio flag. It then picks an output
 * resolution, a video bitrate (the caller's Mbps value, or TargetBitrate.resolve from the original
 * bitrate and config) and an audio bitrate. The projected byte count and saving ratio go back
 * through CompressionPlugin.sendSuccess. A missing file, an unreadable video track and thrown
 * exceptions are answered through CompressionPlugin.sendError, and the retriever is released
 * afterwards in every case.
 */
package video.compress

import android.media.MediaMetadataRetriever
import bitrate.TargetBitrate
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.roundToInt
import media.source.CompressionConfig

/**
 * Estimates compression result without running the full compression pipeline.
 */
class EstimateTask(
    private val sourcePath: String,
    plugin: CompressionPlugin,
    private val result: MethodChannel.Result,
    private val useOriginalSize: Boolean,
    private val maxWidth: Int?,
    private val maxHeight: Int?,
    private val bitrateMbps: Number?,
    private val config: CompressionConfig,
    private val removeAudio: Boolean
) : Runnable {

    override fun run() {
        val retriever = MediaMetadataRetriever()
        try {
            estimate(retriever)
        } catch (exception: Exception) {
            // Any exception from setDataSource, metadata parsing or the calculation is reported as
            // ESTIMATE_FAILED, using the exception message when one exists.
            CompressionPlugin.sendError(
                "ESTIMATE_FAILED",
                exception.message ?: "Failed to estimate compression result.",
                result
            )
        } finally {
            try {
                // Errors while releasing are swallowed so they cannot replace the reply already
                // sent.
                retriever.release()
            } catch (_: Exception) {}
        }
    }

    private fun estimate(retriever: MediaMetadataRetriever) {
        val file = File(sourcePath)
        if (!file.exists()) {
            CompressionPlugin.sendError(
                "VIDEO_NOT_FOUND",
                "The video file was not found: $sourcePath",
                result
            )
            return
        }

        retriever.setDataSource(file.absolutePath)

        val srcWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toDoubleOrNull()
        val srcHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toDoubleOrNull()

        // Width and height must both parse as positive numbers; otherwise the file is treated as
        // having no video track and nothing more is read.
        if (srcWidth == null || srcHeight == null || srcWidth <= 0.0 || srcHeight <= 0.0) {
            CompressionPlugin.sendError(
                "UNSUPPORTED_VIDEO",
                "The video has no readable video track.",
                result
            )
            return
        }

        // Missing or unparseable rotation, duration and bitrate fall back to 0, so a missing
        // duration yields an estimate of 0 bytes and a ratio of 100.
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull() ?: 0
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        val durationSeconds = durationMs / 1000.0
        val originalBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            ?.toIntOrNull() ?: 0
        val hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
        val originalSizeBytes = file.length()

        // ── Calculate output resolution ─────────────────────────────────────────
        val (outputWidth, outputHeight) = (if (useOriginalSize) {
            // useOriginalSize takes priority; maxWidth and maxHeight are used directly as the
            // output size only when both are set, with no aspect-ratio fitting.
            srcWidth to srcHeight
        } else if (maxWidth != null && maxHeight != null) {
            maxWidth.toDouble() to maxHeight.toDouble()
        } else {
            val scale = when {
                // The first tier matched by either side sets the scale: 1920x1080 gets 0.5 and
                // becomes 960x540, 1280x720 gets 0.75 and also becomes 960x540, and sides below
                // 960 use 0.9.
                srcWidth >= 1920.0 || srcHeight >= 1920.0 -> 0.5
                srcWidth >= 1280.0 || srcHeight >= 1280.0 -> 0.75
                srcWidth >= 960.0 || srcHeight >= 960.0 -> 0.95
                else -> 0.9
            }
            // After rounding, width and height are swapped for a 90 or 270 degree rotation, so a
            // 1920x1080 source tagged 90 reports 540x960.
            srcWidth * scale to srcHeight * scale
        })
            .let { (w, h) -> w.roundToInt() to h.roundToInt() }
            .let { (w, h) ->
                if (rotation == 90 || rotation == 270) h to w else w to h
            }

        // ── Calculate target video bitrate ─────────────────────────────────────
        val targetBitrate = bitrateMbps?.toDouble()?.times(1_000_000)?.roundToInt()
            ?: TargetBitrate.resolve(originalBitrate, config)

        // ── Calculate audio bitrate ─────────────────────────────────────────────
        val audioBitrate = if (!removeAudio && hasAudio) 128_000 else 0

        // ── Estimate output bytes with 1.02 safety margin ─────────────────
        val totalEstBitrate = (audioBitrate + targetBitrate).toDouble()
        // Bits per second are divided by 8 and multiplied by the seconds plus a 2% margin:
        // 2,000,000 video plus 128,000 audio over 10 s gives 2,128,000 / 8 * 10 * 1.02 = 2,713,200
        // bytes.
        val estimatedSizeBytes = (totalEstBitrate / 8.0 * durationSeconds * 1.02).toLong()

        // The ratio is the percent saved, clamped to 0..100. That estimate against a
        // 10,000,000-byte original gives about 72.9, and any estimate larger than the original
        // gives 0. An empty source reports 0 instead of dividing by zero.
        val estimatedRatio = if (originalSizeBytes > 0L) {
            ((1 - (estimatedSizeBytes.toDouble() / originalSizeBytes)) * 100).coerceIn(
                0.0,
                100.0
            )
        } else {
            0.0
        }

        CompressionPlugin.sendSuccess(
            result,
            mapOf<String, Any?>(
                "originalSizeBytes" to originalSizeBytes,
                "estimatedSizeBytes" to estimatedSizeBytes,
                "targetBitrate" to targetBitrate,
                "outputWidth" to outputWidth,
                "outputHeight" to outputHeight,
                "estimatedRatio" to estimatedRatio,
            )
        )
    }
}
