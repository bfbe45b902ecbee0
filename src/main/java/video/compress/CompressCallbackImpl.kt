package video.compress

import android.os.Handler
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.jvm.internal.t_2
import media.source.CompressListener
import media.source.ErrorType
import media.source.Progress

/**
 * Adapts compression events to the channel. Every callback posts its work to handler, so replies
 * run on that handler's thread, not the thread reporting the event.
 */
class CompressCallbackImpl(
    private val handler: Handler,
    private val requestId: Int,
    private val ratios: FloatArray,
    private val resultFactory: CompressionPlugin,
    private val channelState: TokenCompleteListener,
    private val payload: t_2,
    private val sources: List<String>,
    private val params: Array<Map<String, Any?>>,
    private val result: MethodChannel.Result
) : CompressListener {

    override fun onProgress(index: Int, progress: Progress) {
        handler.post(ProgressTask(index, requestId, ratios, progress, resultFactory, channelState, payload))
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
        // Any exception while reading the source length reports originalSize as 0, so success is
        // still delivered.
        val originalSize = try {
            File(sources[index]).length()
        } catch (e: Exception) {
            0L
        }
        val map = b5.E_2.c(
            arrayOf(
                a5.g_2("onSuccess", path.orEmpty()),
                a5.g_2("originalSize", originalSize),
                a5.g_2("compressedSize", size),
                a5.g_2("duration", duration),
                a5.g_2("usedFormat", videoFormat),
                a5.g_2("targetSizeMet", targetSizeMet),
                a5.g_2("passesUsed", passesUsed)
            )
        )
        // Success, failure and cancel all reach ChannelHandler with the same arguments; only the
        // map differs.
        handler.post(ChannelHandler(index, requestId, params, map, payload, resultFactory, channelState, result))
    }

    override fun onFailure(index: Int, message: String?, errorType: ErrorType) {
        val map = b5.E_2.c(
            arrayOf(
                a5.g_2("onFailure", message),
                a5.g_2("failureType", errorType.value)
            )
        )
        handler.post(ChannelHandler(index, requestId, params, map, payload, resultFactory, channelState, result))
    }

    override fun onCancelled(index: Int) {
        val map = b5.D_2.b(a5.g_2("onCancelled", true))
        handler.post(ChannelHandler(index, requestId, params, map, payload, resultFactory, channelState, result))
    }
}
