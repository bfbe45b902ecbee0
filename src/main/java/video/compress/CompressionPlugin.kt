/*
 * Registers a method channel and an event channel on attach and serves four compression calls on
 * an IO coroutine scope. Batch and single compressions launch CompressCoroutine runs that share
 * one cancel flag. Background work first starts CompressionForegroundService and stores its title
 * there. Results go back through the companion's main-thread helpers, and progress goes through
 * eventSink.
 */
package video.compress

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.gurfdev.light_compressor_v2.CompressionForegroundService
import compress.config.CompressOptions
import compress.config.CompressRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import media.source.CompressCoroutine
import media.source.CompressionConfig

/**
 * The video compression plugin: estimates, thumbnails and compression of one or several videos,
 * answered on the method channel, with progress and per-file results on the event channel.
 */
class CompressionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel; progress events are dropped while it is null.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Set in onAttachedToEngine; the calls that start the service read it, so the plugin must be
     * attached first.
     */
    lateinit var applicationContext: Context

    // Failed entries are reported by their own callbacks, so one failure does not cancel the rest.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One flag for every run: cancel sets it, each new compression clears it at start, and res
     * clears it again when a single compression answers.
     */
    private val cancelled = AtomicBoolean(false)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        MethodChannel(binding.binaryMessenger, CHANNEL).setMethodCallHandler(this)
        EventChannel(binding.binaryMessenger, EVENTS).setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // New channel objects with the same names clear the handlers, because the messenger keys
        // handlers by channel name.
        MethodChannel(binding.binaryMessenger, CHANNEL).setMethodCallHandler(null)
        EventChannel(binding.binaryMessenger, EVENTS).setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "estimate" -> {
                val config = config(call)
                // path is required and throws if absent; useOriginalSize defaults to false, and
                // the size limits may be null.
                execute(EstimateTask(call.argument("path")!!, this, result, call.argument("useOriginalSize") ?: false,
                    call.argument("maxWidth"), call.argument("maxHeight"), config.bitrateMbps, config, config.removeAudio))
            }
            "thumbnail" -> execute(ThumbnailTask(call.argument("path")!!, this, result,
                call.argument("timeMs") ?: 0, call.argument("quality") ?: 80))
            "compressVideos" -> compressVideos(call, result)
            "compressVideo" -> compressVideo(call, result)
            "cancel" -> {
                // Only sets the flag; running coroutines see it through the CompressRequest they
                // were given.
                cancelled.set(true)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Compresses paths, at most MAX_PARALLEL at once; answers with the list of results. */
    private fun compressVideos(call: MethodCall, result: MethodChannel.Result) {
        val paths: List<String> = call.argument("paths")!!
        // Only an explicit true starts the foreground service; absent or false leaves params null.
        val params = if (call.argument<Boolean>("background") == true) {
            BackgroundParams(call.argument("title") ?: DEFAULT_TITLE)
        } else {
            null
        }
        params?.let(::startService)
        cancelled.set(false)
        // Default suffixes follow the index; e.g. three paths get _0, _1 and _2.
        val request = CompressRequest(call.argument("suffixes") ?: List(paths.size) { "_$it" }, config(call), cancelled)
        val options = CompressOptions(call.argument("outputDir"), null)
        // One callback is shared by every path's coroutine, with a float slot and a result slot
        // per path.
        val callback = CompressCallbackImpl(Handler(Looper.getMainLooper()), paths.size, FloatArray(paths.size), this,
            params, Ref.IntRef(), paths, arrayOfNulls(paths.size), result)
        val semaphore = Semaphore(MAX_PARALLEL)
        val uris = paths.map(::toUri)
        // All coroutines launch at once, and the shared two-permit semaphore is what holds the
        // third and later ones back.
        for (index in paths.indices) {
            scope.launch {
                CompressCoroutine(semaphore, applicationContext, options, request, index, callback, uris).run(scope)
            }
        }
    }

    /** Compresses path into outputPath under the foreground service; answers with its result. */
    private fun compressVideo(call: MethodCall, result: MethodChannel.Result) {
        val path: String = call.argument("path")!!
        val outputPath: String = call.argument("outputPath")!!
        val params = BackgroundParams(call.argument("title") ?: DEFAULT_TITLE)
        startService(params)
        cancelled.set(false)
        // Uses a fixed suffix, and CompressOptions takes outputPath in place of an output
        // directory.
        val request = CompressRequest(listOf(SINGLE_SUFFIX), config(call), cancelled)
        val callback = CompressionCallback(this, params, path, outputPath, cancelled, result)
        scope.launch {
            // A fresh one-permit semaphore, since only one entry runs.
            CompressCoroutine(Semaphore(1), applicationContext, CompressOptions(null, outputPath), request, 0,
                callback, listOf(toUri(path))).run(scope)
        }
    }

    /**
     * Numbers are read as Number because Dart integers can arrive as Integer or Long; e.g.
     * bitrateMbps 2 becomes 2.0. Quality defaults to medium and format to h264.
     */
    private fun config(call: MethodCall) = CompressionConfig(
        quality = call.argument("quality") ?: "medium",
        videoFormat = call.argument("format") ?: "h264",
        bitrateMbps = call.argument<Number>("bitrateMbps")?.toDouble(),
        removeAudio = call.argument("removeAudio") ?: false,
        targetSizeBytes = call.argument<Number>("targetSizeBytes")?.toLong()
    )

    private fun execute(task: Runnable) {
        scope.launch { task.run() }
    }

    private fun toUri(path: String): Uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))

    private fun startService(params: BackgroundParams) {
        CompressionForegroundService.currentTitle = params.title
        val intent = Intent(applicationContext, CompressionForegroundService::class.java)
        // From Android 8, a service started this way must call startForeground soon or the system
        // stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(intent)
        } else {
            applicationContext.startService(intent)
        }
    }

    companion object {
        const val CHANNEL = "video_compress"
        const val EVENTS = "video_compress/events"
        private const val DEFAULT_TITLE = "Compressing video"
        private const val SINGLE_SUFFIX = "_compressed"
        private const val MAX_PARALLEL = 2

        fun sendError(code: String, message: String, result: MethodChannel.Result) {
            // Flutter results must be answered on the main thread, so these post the answer to the
            // main looper whatever thread calls them.
            Handler(Looper.getMainLooper()).post { result.error(code, message, null) }
        }

        fun sendSuccess(result: MethodChannel.Result, value: Any?) {
            Handler(Looper.getMainLooper()).post { result.success(value) }
        }

        /**
         * Answers a single-file compression on the main thread: clears the cancel flag, and stops
         * the foreground service and clears its state if params say it was started.
         */
        fun res(
            cancelled: AtomicBoolean,
            params: BackgroundParams?,
            plugin: CompressionPlugin,
            channelResult: MethodChannel.Result,
            resultMap: Map<String, Any?>
        ) {
            // One posted block keeps the order: the flag is cleared and the service stopped before
            // Dart gets the result.
            Handler(Looper.getMainLooper()).post {
                cancelled.set(false)
                if (params != null) {
                    CompressionForegroundService.stop(plugin.applicationContext)
                }
                channelResult.success(resultMap)
            }
        }
    }
}
