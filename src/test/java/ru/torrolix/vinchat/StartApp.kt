/*
 * Writes the base URL and access token of a local homeserver into the Flutter shared preferences,
 * and gives that server Alice's profile with an 8x8 PNG avatar. It then turns the push JSON into
 * string data for one RemoteMessage. Once the service has handled it, the server stops, each
 * active notification's channel, category, texts, actions and full-screen flag are printed, and
 * the queue of started activities is drained, building any incoming-call screen so its texts can
 * be listed.
 */
package ru.torrolix.vinchat

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import homeserver.Homeserver
import java.io.ByteArrayOutputStream
import keystore.provider.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here (see README): launches MainActivity, sends it to
 * the background, starts the homeserver stand-in, hands FcmPushService the push given as JSON in
 * -Dpush (after adding the event given in -Devent to the push's room, whose id the push then
 * carries), and prints the notifications posted and the activities started. Run only by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("launched ${main.get().componentName.className}")
        // Pausing and stopping MainActivity and emptying the process list leave no running app
        // process, so the push arrives as it would while the app is in the background.
        main.pause().stop()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())

        val server = Homeserver()
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.native_homeserver", server.start())
            .putString("flutter.native_access_token", server.accessToken).apply()
        val avatar = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3B82F6.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        server.addMedia("mxc://localhost/alice", avatar.toByteArray())
        server.setProfile("@alice:localhost", "Alice", "mxc://localhost/alice")

        // Without -Dpush, a default push for room !demo:localhost titled Alice is used.
        val push = JSONObject(System.getProperty("push") ?: """{"room_id":"!demo:localhost","title":"Alice","body":"Привет"}""")
        System.getProperty("event")?.let { push.put("event_id", server.addEvent(push.getString("room_id"), it)) }
        // Every JSON value becomes its string, because RemoteMessage data maps strings to strings;
        // a nested object becomes its JSON text.
        val data = push.keys().asSequence().associateWith { push.get(it).toString() }
        println("push $data")
        Robolectric.buildService(FcmPushService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        // The server stops as soon as onMessageReceived returns.
        server.stop()

        for (n in app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
            val x = n.notification
            println("notification #${n.id} channel=${x.channelId} category=${x.category} " +
                "title=${x.extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                "text=${x.extras.getCharSequence(Notification.EXTRA_TEXT)} " +
                "actions=${x.actions?.map { it.title }} fullScreen=${x.fullScreenIntent != null}")
        }
        // Takes started activities one at a time until the queue returns null; an intent for
        // IncomingCallActivity is also built into an activity so that what its screen shows can be
        // printed.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("activity ${intent.component?.className} extras=${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
            if (intent.component?.className == IncomingCallActivity::class.java.name) {
                val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
                println("call screen shows ${texts(screen.window.decorView)}")
            }
        }
    }

    /**
     * Collects texts depth first; image views and other leaves that are not TextViews add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
