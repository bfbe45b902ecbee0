package video.compress

import kotlin.jvm.internal.Ref
import media.source.Progress
import notification.NotificationHelper

/**
 * Task that receives progress from the compression engine, pushes a progress
 * map through the [plugin.eventSink] EventChannel and, when background params
 * are set, updates the foreground notification.
 */
class ProgressTask(
    private val index: Int,
    private val total: Int,
    private val percents: FloatArray,
    private val progress: Progress,
    private val plugin: CompressionPlugin,
    private val params: BackgroundParams?,
    private val counter: Ref.IntRef
) : Runnable {

    override fun run() {
        // An out-of-range index is not stored, but the event is still emitted.
        if (index >= 0 && index < total) {
            percents[index] = progress.percent
        }

        // ── Overall percent is computed by averaging percents[x-th] ────────
        val overall = if (total > 0) percents.sum() / total else 0.0F

        // ── Push progress updates to Dart through the event channel ─────────
        plugin.eventSink?.success(
            mapOf(
                "type" to "progress",
                "index" to index,
                "percent" to progress.percent.toDouble(),
                "overallPercent" to overall.toDouble(),
                "bytesProcessed" to progress.bytesProcessed,
                "etaMs" to progress.etaMs,
                "elapsedMs" to progress.elapsedMs
            )
        )

        // ── Push progress updates to foreground notification ─────────
        if (params != null) {
            // The overall percent is truncated toward zero. counter counts files whose results
            // have already been stored.
            NotificationHelper.updateService(
                context = plugin.applicationContext,
                progress = overall.toInt(),
                completed = "${counter.element} / $total",
            )
        }
    }
}
