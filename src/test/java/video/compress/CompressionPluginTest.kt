/*
 * Exercises CompressionPlugin through the Flutter engine of a built MainActivity. Calls go over a
 * MethodChannel on the engine's dart executor, and events are captured by attaching a sink
 * directly to the handler registered under EVENTS. Videos are files of a chosen length whose
 * metadata (1920x1080, 10 s, 8 Mbit/s, with audio) is registered with the Robolectric retriever
 * shadow. Answers come back through the main looper, so call keeps idling it while it waits.
 */
package video.compress

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.Looper.getMainLooper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import media.source.UriToPathCoroutine
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import ru.torrolix.vinchat.MainActivity

// Instrumented, so that System.currentTimeMillis there reads Robolectric's clock, which stands still.
@Config(instrumentedPackages = ["media.source", "video.compress"])
@RunWith(RobolectricTestRunner::class)
class CompressionPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The handler lookup in init depends on the plugin being registered on this activity's engine.
     */
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    /**
     * Every success event from the plugin, in order; errors and end of stream are ignored.
     */
    private val events = mutableListOf<Map<*, *>>()

    /**
     * onListen is called directly with null arguments instead of through a listen request from
     * Dart.
     */
    init {
        (engine.dartExecutor.getHandler(CompressionPlugin.EVENTS) as EventChannel.StreamHandler).onListen(null,
            object : EventChannel.EventSink {
                override fun success(e: Any?) { events += e as Map<*, *> }
                override fun error(c: String?, m: String?, d: Any?) {}
                override fun endOfStream() {}
            })
    }

    /** Invokes as the host does and waits for the answer: the value, or the error code. */
    private fun call(m: String, vararg a: Pair<String, Any?>, during: () -> Unit = {}): Any? {
        // The test object itself marks "no answer yet", because a real answer may be null; the
        // identity checks below compare against it.
        var r: Any? = this
        MethodChannel(engine.dartExecutor, CompressionPlugin.CHANNEL).invokeMethod(m, mapOf(*a),
            object : MethodChannel.Result {
                override fun success(v: Any?) { r = v }
                override fun error(c: String?, s: String?, d: Any?) { r = c }
                override fun notImplemented() {}
            })
        // during runs after the call has been sent but before the wait, so a test can act while
        // the work is in flight.
        during()
        // Up to 2000 rounds of idling the main looper and sleeping 5 ms, about 10 s in all, before
        // giving up.
        repeat(2000) { if (r !== this) return r; shadowOf(getMainLooper()).idle(); Thread.sleep(5) }
        throw AssertionError("no answer to $m")
    }

    /**
     * setLength gives the file its size without writing any content.
     */
    private fun file(name: String, size: Long) =
        File(app.filesDir, name).also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }

    private fun video(name: String, size: Long, rotation: Int = 0): String {
        val f = file(name, size)
        for (s in listOf(f.path, Uri.fromFile(f).toString())) mapOf(METADATA_KEY_VIDEO_WIDTH to 1920,
            METADATA_KEY_VIDEO_HEIGHT to 1080, METADATA_KEY_VIDEO_ROTATION to rotation, METADATA_KEY_DURATION to 10000,
            METADATA_KEY_BITRATE to 8_000_000, METADATA_KEY_HAS_AUDIO to "yes"
        ).forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(s, k, "$v") }
        return f.path
    }

    @Test fun estimateScalesSwapsRotatedSidesAndSizes() {
        // 1920x1080 rotated 90 degrees reads as 1080x1920 and comes out halved at 540x960; the
        // estimate is exactly half of 8,486,400 bytes, hence a ratio of 50.0.
        assertEquals(mapOf("originalSizeBytes" to 8_486_400L, "estimatedSizeBytes" to 4_243_200L,
            "targetBitrate" to 3_200_000, "outputWidth" to 540, "outputHeight" to 960, "estimatedRatio" to 50.0),
            call("estimate", "path" to video("a.mp4", 8_486_400, rotation = 90)))
    }

    @Test fun thumbnailsAreWrittenToCacheFilesOfTheirOwn() {
        val p = video("a.mp4", 10)
        // The frame is keyed in microseconds: 2,000,000 us is the 2000 ms requested below.
        ShadowMediaMetadataRetriever.addFrame(p, 2_000_000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val outs = List(2) { File(call("thumbnail", "path" to p, "timeMs" to 2000, "quality" to 80) as String) }
        // Two calls with identical arguments must still produce two distinct, non-empty files
        // directly in the cache directory.
        assertEquals(2, outs.toSet().size)
        for (out in outs) assertEquals(listOf(app.cacheDir, true), listOf(out.parentFile, out.length() > 0))
    }

    @Test fun contentCopiesGetCacheFilesOfTheirOwn() = runBlocking {
        val uris = listOf("a", "b").map { Uri.parse("content://media/$it") }
        // Each content URI streams its own last segment, so the two copies must read "a" and "b".
        for (u in uris) shadowOf(app.contentResolver).registerInputStream(u, u.lastPathSegment!!.byteInputStream())
        val paths = uris.indices.map { UriToPathCoroutine(app, uris, it).toPath() }
        assertEquals(listOf("a", "b"), paths.map { File(it).readText() })
    }

    @Test fun missingOrUnreadableVideosAreErrors() {
        val plain = file("n.mp4", 10).path
        assertEquals("VIDEO_NOT_FOUND", call("estimate", "path" to "/none.mp4"))
        // A file that exists but has no registered metadata counts as unsupported, not as missing.
        assertEquals("UNSUPPORTED_VIDEO", call("estimate", "path" to plain))
        assertEquals("VIDEO_NOT_FOUND", call("thumbnail", "path" to "/none.mp4"))
        // The 10 s video has no frame registered at 5000 ms, so the thumbnail fails even though
        // the time is within its length.
        assertEquals("THUMBNAIL_FAILED", call("thumbnail", "path" to video("a.mp4", 10), "timeMs" to 5000))
    }

    @Test fun compressesSeveralInBackground() {
        val a = video("a.mp4", 300_000)
        val out = File(app.filesDir, "out")
        // The same path given twice yields two results, with indexes 0 and 1.
        val r = call("compressVideos", "paths" to listOf(a, a), "background" to true, "outputDir" to out.path) as List<*>
        for (m in r.map { it as Map<*, *> }) {
            // Duration is reported in seconds (10000 ms of metadata gives 10.0), and here the
            // compressed size equals the 300,000-byte original, met in one pass.
            assertEquals(listOf(300_000L, 300_000L, 10.0, "h264", true, 1),
                listOf("originalSize", "compressedSize", "duration", "usedFormat", "targetSizeMet", "passesUsed").map(m::get))
            assertEquals(out, File(m["onSuccess"] as String).parentFile)
        }
        assertEquals(100.0, events.last { it["type"] == "progress" }["overallPercent"])
        assertEquals(setOf(0, 1), events.filter { it["type"] == "result" }.map { it["index"] }.toSet())
        // With background true, a service is started for the batch and stopped again afterwards.
        assertNotNull(shadowOf(app).nextStartedService)
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test fun batchReportsFailureTypes() {
        // A missing path and a file that is not a video each get a result with their own failure
        // type instead of failing the whole batch.
        val r = call("compressVideos", "paths" to listOf("/none.mp4", file("n.mp4", 10).path)) as List<*>
        assertEquals(listOf("notFound", "unsupported"), r.map { (it as Map<*, *>)["failureType"] })
    }

    @Test fun compressesOneVideo() {
        val a = video("a.mp4", 200_000)
        val o = File(app.filesDir, "o.mp4")
        // The engine's output is made smaller than the source.
        val data = ByteArray(1000) { it.toByte() }
        // Reading the source's file URI yields these 1000 bytes instead of the sparse 200,000-byte
        // file, and the output must hold exactly those bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.fromFile(File(a))) { data.inputStream() }
        val m = call("compressVideo", "path" to a, "outputPath" to o.path) as Map<*, *>
        // The result's index comes back as the string "0", whereas batch result events carry
        // integer indexes.
        assertEquals(listOf(o.path, "0", 200_000L, 1000L),
            listOf("onSuccess", "index", "originalSize", "compressedSize").map(m::get))
        assertArrayEquals(data, o.readBytes())
        assertTrue(events.any { it["path"] == a && it["percent"] == 100.0 })
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test fun cancelEndsCompressionAndDropsPartialOutput() {
        val a = video("a.mp4", 200_000)
        val o = File(app.filesDir, "o.mp4")
        val gate = CountDownLatch(1)
        shadowOf(app.contentResolver).registerInputStream(Uri.fromFile(File(a)),
            object : InputStream() { override fun read() = gate.await().let { -1 } })
        // Cancel is sent from during, after compressVideo has been invoked, and only then is the
        // blocked read released.
        val m = call("compressVideo", "path" to a, "outputPath" to o.path) { call("cancel"); gate.countDown() }
        assertEquals(mapOf("onCancelled" to true), m)
        assertFalse(o.exists())
        // The compress folder in the cache must exist and be empty afterwards; list() gives null
        // for a missing folder, which !! turns into a failure.
        assertEquals(0, File(app.cacheDir, "compress").list()!!.size)
    }
}
