package video.compress

import com.gurfdev.light_compressor_v2.CompressionForegroundService
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Aggregates per-file results, emits event-channel results, and resolves the
 * final method-channel callback once all files have completed.
 */
class ResultAggregator(
    private val index: Int,
    private val total: Int,
    private val results: Array<Map<String, Any?>?>,
    private val resultMap: Map<String, Any?>,
    private val counter: Ref.IntRef,
    private val plugin: CompressionPlugin,
    private val params: BackgroundParams?,
    private val channelResult: MethodChannel.Result
) : Runnable {

    override fun run() {
        // An out-of-range index is ignored and does not advance the counter.
        if (index < 0 || index >= total) return
        // A second report for the same index is dropped, so the counter counts each file once.
        // Otherwise the final callback could fire early or twice.
        if (results[index] != null) return // already stored

        results[index] = resultMap

        counter.element++

        // Emit per-file result through EventChannel immediately.
        plugin.eventSink?.success(HashMap<String, Any?>(resultMap).apply {
            put("type", "result")
            put("index", index)
        })

        // The method-channel result is answered once, only after every slot has been filled.
        if (counter.element == total) {
            // All files done — stop foreground service if it was started.
            if (params != null) {
                // The static notification state is cleared before the service stops, so the next
                // run starts fresh.
                CompressionForegroundService.stop(plugin.applicationContext)
            }

            // Return the list of results through MethodChannel.
            channelResult.success(results.map { it ?: mapOf("onFailure" to "Unknown error") })
        }
    }
}
