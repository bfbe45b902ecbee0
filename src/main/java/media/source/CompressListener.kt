package media.source

/** Receives the outcome of compressing the entry at index: progress, then one of the other three. */
interface CompressListener {
    fun onProgress(index: Int, progress: Progress)

    fun onSuccess(
        index: Int,
        size: Long,
        path: String?,
        duration: Double,
        videoFormat: String,
        targetSizeMet: Boolean,
        passesUsed: Int
    )

    fun onFailure(index: Int, message: String?, errorType: ErrorType)

    fun onCancelled(index: Int)
}
