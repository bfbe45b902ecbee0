/*
 * Exercises a range of callback and helper classes under Robolectric, many of them through
 * TaskRunnable, which takes a numeric code, a target and an argument and does its work in run().
 * Callbacks record what they receive in the shared got list. The sink object implements both
 * EventChannel.EventSink and MethodChannel.Result, so one object collects successes as values and
 * errors as "code:message" strings. Work posted to the main looper runs only when idle() drains
 * it, so tests call idle() before comparing got, in order, against the expected values.
 */
package app.task

import analytics.Analytics
import analytics.Message
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import audio.AudioManagerHolder
import auth.AuthSession
import bridge.Call
import bridge.Channel
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import executor.Guard
import images.Saver
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.localauth.AuthenticationHelper
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import locks.WakeLocks
import media.Connection
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import player.DecoderStats
import player.Marker
import player.Player
import player.StatsEvent
import playback.SessionHolder
import plugin.Delegate
import plugin.Payload
import restrictions.RestrictionsWatcher
import ru.torrolix.vinchat.MainActivity
import scanner.Detection
import scanner.Scanner
import scanning.ScanHolder
import screen.Host
import source.Key
import state.Slot
import util.Initializer
import util.LockHolder
import util.LooperHandler
import util.NetworkMonitor

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    /**
     * JUnit builds a new instance for each test method, so got starts empty and indices in each
     * test count from 0.
     */
    private val got = mutableListOf<Any?>()
    private val sink = object : EventChannel.EventSink, MethodChannel.Result {
        override fun success(event: Any?) { got.add(event) }
        // Errors are flattened to "code:message" so they can sit in the same list as plain values
        // and be compared as strings.
        override fun error(code: String?, message: String?, details: Any?) { got.add("$code:$message") }
        override fun endOfStream() {}
        override fun notImplemented() {}
    }
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Robolectric holds main-looper messages until they are run explicitly; idle() runs everything
     * already queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun audioInputAndDecoderStatsReachAnalytics() {
        val player = Player()
        val key = Key("p")
        player.analytics.periodTracker.readingKey = key
        // Each report adds three entries (the pair's second element, the id and the event), so the
        // input change fills got[0..2] and disabled fills got[3..5].
        player.analytics.listeners.add(Analytics.Listener { s, id, e -> got.addAll(listOf(s.second, id, e)) })
        val holder = SessionHolder(SessionHolder.Listener(player))
        val connection = Connection()
        holder.inputChanged(connection, Marker()); idle()
        assertSame(connection, player.connection)
        assertEquals(listOf(null, 1017, 7), listOf(got[0], got[1], (got[2] as Message).kind))
        val stats = DecoderStats()
        holder.disabled(stats); idle()
        assertEquals(listOf(key, 1020, stats), listOf(got[3], got[4], (got[5] as StatsEvent).stats))
        // After disabled, the player is expected to have dropped its connection.
        assertNull(player.connection)
    }

    @Test fun valuesReachTheSinkResultOrObjectGiven() {
        val map = linkedMapOf<String, Any>("id" to 1)
        // Each call uses a different code, and the final expected list gives what each one
        // delivered, in call order; for example, code 4 with IOException("busy") arrives as
        // "stopLocalRecording:busy", and code 16 arrives as "IllegalStateException:closed".
        TaskRunnable(2, sink, map).run()
        TaskRunnable(4, sink, IOException("busy")).run()
        // No idle() runs in this test, so the results wrapped in AnyThreadResult and AnyThreadSink
        // are expected to reach sink at once and keep their place in the list.
        TaskRunnable(9, AnyThreadResult(sink), 9).run()
        TaskRunnable(10, AnyThreadSink(sink), 10).run()
        TaskRunnable(11, FlutterCallkitIncomingPlugin.EventCallbackHandler(sink), map).run()
        TaskRunnable(16, sink, IllegalStateException("closed")).run()
        TaskRunnable(19, sink, 19).run()
        assertEquals(listOf(map, "stopLocalRecording:busy", 9, 10, map, "IllegalStateException:closed", 19), got)
        val session = AuthSession()
        val helper = AuthenticationHelper()
        // Code 17 is expected to give the helper to the session instead of answering any sink.
        TaskRunnable(17, session, helper).run()
        assertSame(helper, session.helper)
    }

    /**
     * Delegate drops a payload posted while target is null, and RestrictionsWatcher drops reports
     * made before onListen supplies a sink, so only values sent after each link is in place show
     * up.
     */
    @Test fun delegateDropsWithoutTargetAndWatcherReachesItsSink() {
        val delegate = Delegate()
        delegate.post(Payload("lost")); idle()
        delegate.target = Delegate.Target { got.add(it) }
        delegate.post(Payload("kept"))
        val watcher = RestrictionsWatcher()
        watcher.report("unheard"); idle()
        watcher.onListen(null, sink)
        watcher.report("{}")
        // The failure reaches sink.error with the code restrictionsReceiver, which gives the third
        // expected entry.
        watcher.fail(IllegalStateException("denied")); idle()
        assertEquals(listOf("kept", "{}", "restrictionsReceiver:denied"), got)
    }

    @Test fun audioOutputSwitchesToDeviceClass() {
        val manager = AudioSwitchManager()
        // Passing a Class as the argument makes the manager record it as the selected device
        // class.
        TaskRunnable(8, manager, Bitmap::class.java).run()
        assertEquals(Bitmap::class.java, manager.selectedDeviceClass)
    }

    @Test fun hostSubscribesObserverAndChannelInvokesCall() {
        val observers = mutableListOf<LifecycleObserver>()
        // A hand-made Lifecycle that only records observers and always reports RESUMED lets the
        // test fire events itself.
        val host = object : Host {
            override val lifecycle: Lifecycle = object : Lifecycle() {
                override fun addObserver(observer: LifecycleObserver) { observers.add(observer) }
                override fun removeObserver(observer: LifecycleObserver) {}
                override val currentState get() = State.RESUMED
            }
        }
        host.observe { h, e -> got.addAll(listOf(h, e)) }; idle()
        (observers.single() as LifecycleEventObserver).onStateChanged(host, Lifecycle.Event.ON_START)
        val messenger = BinaryMessenger.Local()
        // Both MethodChannels share the messenger and the name c, so the Call sent through Channel
        // is expected to reach this handler, which records its method and arguments.
        MethodChannel(messenger, "c").setMethodCallHandler { call, _ -> got.addAll(listOf(call.method, call.arguments)) }
        Channel(MethodChannel(messenger, "c")).send(Call("ring", 5)); idle()
        assertEquals(listOf(host, Lifecycle.Event.ON_START, "ring", 5), got)
    }

    @Test fun saverDeliversAndGuardSchedulesNextEvenAfterThrow() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        Saver { got.add(it) }.saved(bitmap); idle()
        val queued = ArrayDeque<Runnable>()
        // The executor only queues runnables, and after two execute calls just one is queued, so
        // the second task waits until the first has run.
        val guard = Guard { queued.add(it) }
        guard.execute { throw IllegalStateException() }
        guard.execute { got.add("second") }
        assertEquals(1, queued.size)
        // The first task throws, yet a second runnable is queued afterwards, so a failing task
        // does not stop the next one.
        assertThrows(IllegalStateException::class.java) { queued.poll().run() }
        queued.poll().run()
        assertEquals(listOf(bitmap, "second"), got)
    }

    /**
     * The shadows give the retriever metadata for path, give the extractor one track lasting
     * 4,000,000 microseconds, and make bad throw; the path ending in .gone does not exist.
     */
    @Test fun mediaInfoProbesWhatRetrieverLacksAndAnswersErrors() {
        val path = File.createTempFile("vid", ".mp4").apply { writeBytes(ByteArray(1000)) }.absolutePath
        val bad = File.createTempFile("bad", ".mp4").absolutePath
        for ((k, v) in listOf(18 to "640", 19 to "480", 24 to "90", 12 to "video/mp4", 9 to "0")) {
            ShadowMediaMetadataRetriever.addMetadata(path, k, v)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat().apply { setLong(MediaFormat.KEY_DURATION, 4_000_000L) }, ByteArray(0))
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), IllegalArgumentException("bad"))
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        for (p in listOf(path, "$path.gone", bad)) {
            MethodChannel(engine.dartExecutor, "media_info").invokeMethod("getMediaInfo", mapOf("path" to p), sink)
        }
        // Keeps draining the main looper in 5 ms steps until three answers have arrived, giving up
        // after 2000 rounds (about ten seconds of sleep).
        repeat(2000) { if (got.size < 3) { idle(); Thread.sleep(5) } }
        // durationMs 4000 equals the track's 4,000,000 microseconds divided by 1000, and bitrate
        // 2000 equals 1000 bytes times 8 bits over 4 seconds.
        val info = mapOf("width" to 640, "height" to 480, "durationMs" to 4000L, "fileSize" to 1000L, "bitrate" to 2000,
            "rotation" to 90, "frameRate" to null, "mimeType" to "video/mp4")
        // Answers come in invocation order: the info map for path, VIDEO_NOT_FOUND for the missing
        // file, and MEDIA_INFO_FAILED carrying the shadow's message for bad.
        assertEquals(listOf(info, "VIDEO_NOT_FOUND:The video file was not found: $path.gone", "MEDIA_INFO_FAILED:bad"), got)
    }

    @Test fun scanFinishesScannerWithResultIntent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = Result("hi", byteArrayOf(1), null, BarcodeFormat.QR_CODE)
        result.putMetadata(ResultMetadataType.ORIENTATION, 90)
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, "M")
        result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, listOf(byteArrayOf(7)))
        // The buffer holds 64*48*3/2 = 4608 bytes, the size of one NV21 image at 64x48: a full
        // luma plane plus half as much again for chroma.
        val frame = Detection.Frame(Detection.ImageData(ByteArray(64 * 48 * 3 / 2), 64, 48), 90, ImageFormat.NV21)
        ScanHolder(Scanner(activity, true)).detected(Detection(frame, result)); idle()
        val intent = shadowOf(activity).resultIntent
        // A detection should finish the activity with RESULT_OK and copy the text, format, raw
        // bytes and metadata into the result intent; byte segments get an index suffix, here _0
        // for the first.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf("hi", "QR_CODE", 1, 90, "M", 7), listOf(intent.getStringExtra("SCAN_RESULT"),
            intent.getStringExtra("SCAN_RESULT_FORMAT"), intent.getByteArrayExtra("SCAN_RESULT_BYTES")!![0].toInt(),
            intent.getIntExtra("SCAN_RESULT_ORIENTATION", 0), intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"),
            intent.getByteArrayExtra("SCAN_RESULT_BYTE_SEGMENTS_0")!![0].toInt()))
        // The image path must point to a non-empty file written for the frame.
        assertTrue(File(intent.getStringExtra("SCAN_RESULT_IMAGE_PATH")!!).length() > 0)
    }

    @Test fun initializerOpensAfterAudioManagerIsKept() {
        val initializer = Initializer()
        // start posts its work to the main looper, so idle() must run before the shared audio
        // manager is filled and the initializer reports open.
        initializer.start(context); idle()
        assertNotNull(AudioManagerHolder.audioManager)
        assertTrue(initializer.isOpen)
    }

    @Test fun slotTakesStateAndPostsOnlyWhileThreadLives() {
        // Slot takes a handler, an executor that runs work inline and a callback; change applies a
        // function to the current state, which starts as null (hence ?: 0), and posts the result.
        val live = Slot(LooperHandler(Handler(Looper.getMainLooper())), { it.run() }) { got.add(it) }
        live.change { (it as Int? ?: 0) + 1 }; idle()
        assertEquals(listOf<Any?>(1), got)
        var looper: Looper? = null
        // The thread prepares a looper and ends without looping, so nothing posted to it would
        // ever run; the dead slot must still store state 5 and leave that queue idle.
        Thread { Looper.prepare(); looper = Looper.myLooper() }.apply { start(); join() }
        val dead = Slot(LooperHandler(Handler(looper!!)), { it.run() }) { got.add(it) }
        dead.change { 5 }
        assertEquals(5, dead.state)
        assertTrue(looper!!.queue.isIdle)
    }

    @Test fun networkMonitorRegistersAndReportsType() {
        // The shadow connectivity manager reports an active, connected Wi-Fi network before the
        // monitor starts.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val monitor = NetworkMonitor { it.run() }
        monitor.start(context)
        // The broadcast makes the registered monitor read the network again, and with an inline
        // executor its networkType is expected to be 2 once idle() has run.
        context.sendBroadcast(android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idle()
        assertEquals(2, monitor.networkType)
    }

    @Test fun locksReleaseOffThreadOnlyWhileFlagSet() {
        val wake = context.getSystemService(PowerManager::class.java)!!.newWakeLock(1, "t").apply { acquire() }
        val wifi = context.getSystemService(WifiManager::class.java)!!.createWifiLock("w").apply { acquire() }
        // With the flag false, codes 27 and 29 leave both locks held.
        TaskRunnable(27, WakeLocks(wake), AtomicBoolean(false)).run()
        TaskRunnable(29, WakeLocks(wifi), AtomicBoolean(false)).run()
        assertTrue(wake.isHeld && wifi.isHeld)
        // With the flag true the locks are released, but this may finish later, so the loop polls
        // for up to five seconds until neither lock is held.
        LockHolder(WakeLocks(wake)).release(AtomicBoolean(true))
        LockHolder(WakeLocks(wifi)).release(AtomicBoolean(true))
        val end = System.currentTimeMillis() + 5000
        while ((wake.isHeld || wifi.isHeld) && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(wake.isHeld || wifi.isHeld)
    }
}
