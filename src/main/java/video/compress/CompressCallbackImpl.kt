/*
 * Adapts listener events from compression workers into tasks posted to a Handler, so the shared
 * percents, counter and results are updated on that Handler's thread. Progress events go to
 * ProgressTask. Success, failure and cancellation each become a result map that is handed to
 * ResultAggregator together with the MethodChannel result.
 */
package video.compress

import android.os.Handler
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.jvm.internal.Ref
import media.source.CompressListener
import media.source.ErrorType
import media.source.Progress

class CompressCallbackImpl(
    private val handler: Handler,
    private val total: Int,
    private val percents: FloatArray,
    private val plugin: CompressionPlugin,
    private val params: BackgroundParams?,
    private val counter: Ref.IntRef,
    private val sources: List<String>,
    private val results: Array<Map<String, Any?>?>,
    private val result: MethodChannel.Result
) : CompressListener {

    override fun onProgress(index: Int, progress: Progress) {
        handler.post(ProgressTask(index, total, percents, progress, plugin, params, counter))
    }

    override fun onSuccess(
        index: Int,
        size: Long,
        path: String?,
        duration: Double,
        videoFormat: String,
        targetSizeMet: Boolean,
        passesUsed: Int
    ) {
        // The original size comes from the source path at this index. A missing file gives 0 from
        // length(), and any exception also becomes 0.
        val originalSize = try {
            File(sources[index]).length()
        } catch (e: Exception) {
            0L
        }
        // The first key names the outcome, and a null output path is sent as an empty string.
        val map = mapOf(
            Pair("onSuccess", path.orEmpty()),
            Pair("originalSize", originalSize),
            Pair("compressedSize", size),
            Pair("duration", duration),
            Pair("usedFormat", videoFormat),
            Pair("targetSizeMet", targetSizeMet),
            Pair("passesUsed", passesUsed)
        )
        // Success, failure and cancel all reach ResultAggregator with the same arguments; only the
        // map differs.
        handler.post(ResultAggregator(index, total, results, map, counter, plugin, params, result))
    }

    override fun onFailure(index: Int, message: String?, errorType: ErrorType) {
        // The message may be null, and the error type is sent as its code.
        val map = mapOf(
            Pair("onFailure", message),
            Pair("failureType", errorType.code)
        )
        handler.post(ResultAggregator(index, total, results, map, counter, plugin, params, result))
    }

    override fun onCancelled(index: Int) {
        // A cancellation is marked only by the onCancelled key.
        val map = mapOf(Pair("onCancelled", true))
        handler.post(ResultAggregator(index, total, results, map, counter, plugin, params, result))
    }
}
