package progress

import com.gurfdev.light_compressor_v2.CompressionForegroundService
import java.io.File
import media.source.Progress
import notification.NotificationHelper
import video.compress.BackgroundParams
import video.compress.CompressionPlugin

/**
 * Progress of a single-file compression: pushed as an event to Dart and shown in the foreground
 * notification under the job's title with the file's name.
 */
class ProgressDispatcher(
    private val plugin: CompressionPlugin,
    private val progress: Progress,
    private val params: BackgroundParams,
    private val inputPath: String
) : Runnable {

    override fun run() {
        plugin.eventSink?.success(
            mapOf(
                "type" to "progress",
                "path" to inputPath,
                "percent" to progress.percent.toDouble(),
                "bytesProcessed" to progress.bytesProcessed,
                "etaMs" to progress.etaMs,
                "elapsedMs" to progress.elapsedMs
            )
        )
        CompressionForegroundService.currentTitle = params.title
        NotificationHelper.updateService(
            context = plugin.applicationContext,
            progress = progress.percent.toInt(),
            completed = File(inputPath).name,
        )
    }
}
