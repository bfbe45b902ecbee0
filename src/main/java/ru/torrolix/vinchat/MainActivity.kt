package ru.torrolix.vinchat

import edgetoedge.SystemUiStyler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import video.compress.CompressionPlugin
import videoinfo.MediaInfoHandler

/**
 * The Flutter host activity: every notification and call intent opens it, and it registers the
 * app's own plugins with the engine.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SystemUiStyler())
        flutterEngine.plugins.add(CompressionPlugin())
        MethodChannel(flutterEngine.dartExecutor, "media_info")
            .setMethodCallHandler(MediaInfoHandler(Executors.newSingleThreadExecutor()))
    }
}
