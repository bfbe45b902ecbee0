package media.source

/**
 * How to compress: quality (low, medium or high) picks the target bitrate unless bitrateMbps is
 * given; targetSizeBytes, if set, is the size the output should not exceed.
 */
data class CompressionConfig(
    val quality: String,
    val videoFormat: String,
    val bitrateMbps: Double?,
    val removeAudio: Boolean,
    val targetSizeBytes: Long?
)
