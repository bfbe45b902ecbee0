package bitrate

import kotlin.math.roundToInt
import media.source.CompressionConfig

object TargetBitrate {
    /** Source bitrate assumed when the video does not report one. */
    private const val FALLBACK_BITRATE = 5_000_000

    /** The target video bitrate: a share of the original by quality. */
    fun resolve(originalBitrate: Int, config: CompressionConfig): Int {
        val share = when (config.quality) {
            "low" -> 0.2
            "high" -> 0.6
            else -> 0.4
        }
        return ((if (originalBitrate > 0) originalBitrate else FALLBACK_BITRATE) * share).roundToInt()
    }
}
