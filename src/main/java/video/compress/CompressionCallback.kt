/*
 * Receives per-file events from the media.source compression engine and turns them into plugin
 * results. Progress events are posted to the main looper as a ProgressDispatcher built from the
 * plugin, progress, params and input path. Success, failure and cancellation each build a result
 * map and hand it to CompressionPlugin.res. That call also gets the shared cancelled flag, the
 * params and the method-channel result this instance was created with.
 */
package video.compress

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import media.source.CompressListener
import media.source.ErrorType
import media.source.Progress
import progress.ProgressDispatcher

/**
 * CompressListener that bridges media.source callback to the method-channel result.
 */
class CompressionCallback(
    private val plugin: CompressionPlugin,
    private val params: BackgroundParams,
    private val inputPath: String,
    private val outputPath: String,
    private val cancelled: AtomicBoolean,
    private val channelResult: MethodChannel.Result
) : CompressListener {

    override fun onProgress(index: Int, progress: Progress) {
        // A new Handler on the main looper is made on each call, so ProgressDispatcher runs on the
        // main thread whatever thread the engine reports from.
        Handler(Looper.getMainLooper()).post(ProgressDispatcher(plugin, progress, params, inputPath))
    }

    override fun onSuccess(
        index: Int,
        compressedSize: Long,
        path: String?,
        duration: Double,
        videoFormat: String,
        targetSizeMet: Boolean,
        passesUsed: Int
    ) {
        // The original size is read from the input file when compression completes; if reading
        // throws, 0 is reported so the success result is still sent.
        val originalSize = try {
            File(inputPath).length()
        } catch (_: Exception) {
            0L
        }
        // A null output path is sent as an empty string and the index as text, so the onSuccess
        // entry is always a String.
        CompressionPlugin.res(cancelled = cancelled, params = params, plugin = plugin,
            channelResult = channelResult, resultMap = mapOf(
                "onSuccess" to (path ?: ""),
                "index" to index.toString(),
                "duration" to duration,
                "originalSize" to originalSize,
                "compressedSize" to compressedSize,
                "usedFormat" to videoFormat,
                "targetSizeMet" to targetSizeMet,
                "passesUsed" to passesUsed,
            ))
    }

    override fun onFailure(index: Int, message: String?, errorType: ErrorType) {
        // failureType carries the error type's code, and onFailure may be null when the engine
        // gives no message.
        CompressionPlugin.res(cancelled = cancelled, params = params, plugin = plugin,
            channelResult = channelResult, resultMap = mapOf(
                "onFailure" to message,
                "index" to index.toString(),
                "failureType" to errorType.code,
            ))
    }

    /**
     * Cancellation sends only the flag, with no index.
     */
    override fun onCancelled(index: Int) {
        CompressionPlugin.res(cancelled = cancelled, params = params, plugin = plugin,
            channelResult = channelResult, resultMap = mapOf(
                "onCancelled" to true
            ))
    }

}
