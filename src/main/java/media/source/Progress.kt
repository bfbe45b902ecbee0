package media.source

/** Progress of one entry: percent in 0..100, input bytes processed, estimated and elapsed time. */
data class Progress(
    val percent: Float,
    val bytesProcessed: Long,
    val etaMs: Long,
    val elapsedMs: Long
)
