/*
 * Drives FcmPushService.onMessageReceived with hand-built RemoteMessage data and checks the
 * notifications and activity starts it produces. Settings come from the FlutterSharedPreferences
 * file, whose keys carry the flutter. prefix. serve() starts the Homeserver test server and stores
 * its address and access token there, so the service can fetch events, profiles and media.
 * Notifications are keyed by the room id's hashCode, so each room keeps a single notification that
 * later pushes replace. setUp creates the service fresh with the process list emptied, and
 * tearDown stops the server after each test.
 */
package ru.torrolix.vinchat

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import homeserver.Homeserver
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The top-level helpers look up the Robolectric application on each call, so they always use the
 * current test's application.
 */
val ctx get() = RuntimeEnvironment.getApplication()
fun prefs() = ctx.getSharedPreferences("FlutterSharedPreferences", 0)
fun nm() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
fun post(id: Int) = ctx.getSystemService(NotificationManager::class.java)!!.notify(id, Notification())

@RunWith(RobolectricTestRunner::class)
class FcmPushServiceTest {
    private val hs = Homeserver()
    private lateinit var svc: FcmPushService

    @Before fun setUp() {
        // The process list is cleared before the service is created, so no running process is
        // reported to it.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        svc = Robolectric.buildService(FcmPushService::class.java).create().get()
    }

    @After fun tearDown() = hs.stop()

    private fun push(vararg d: Pair<String, String>) = svc.onMessageReceived(RemoteMessage(mapOf(*d)))
    private fun serve() = prefs().edit().putString("flutter.native_homeserver", hs.start())
        .putString("flutter.native_access_token", hs.accessToken).apply()
    // Null means no notification is posted for that room.
    private fun channel(room: String) = nm().getNotification(room.hashCode())?.channelId
    // Builds a call member state event whose sender and state_key are the same user, with content
    // inserted as raw JSON.
    private fun member(sender: String, content: String) =
        """{"type":"org.matrix.msc3401.call.member","state_key":"$sender","sender":"$sender","content":$content}"""

    @Test fun messagePushPostsOneNotificationPerRoomWithActions() {
        prefs().edit().putString("flutter.chat.vinchat.notification_volume_level", "loud").apply()
        push("room_id" to "!a", "event_id" to "\$1", "title" to "Bob", "body" to "hi")
        push("room_id" to "!a", "event_id" to "\$2", "title" to "Bob", "body" to "again")
        val n = nm().getNotification("!a".hashCode())
        // The second push to !a replaced the first, leaving one notification with the newer text.
        assertEquals(1, nm().size())
        assertEquals("vinchat_secure_messages_loud", n.channelId)
        assertEquals("again", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Прочитать", "Приглушить на 10 минут"), n.actions.map { it.title.toString() })
    }

    @Test fun channelFollowsLevelAndMuteAndPushWithoutRoomPostsNothing() {
        // A push without room_id posts nothing.
        push("title" to "x")
        assertEquals(0, nm().size())
        prefs().edit().putString("flutter.chat.vinchat.notification_volume_level", "max")
            .putLong("flutter.vinchat_mute_until", System.currentTimeMillis() - 1000).apply()
        push("room_id" to "!a")
        // Level max with a mute time already past gives the medium channel, while a mute ending in
        // the future sends the next room to the muted channel.
        assertEquals("vinchat_secure_messages_medium", channel("!a"))
        prefs().edit().putLong("flutter.vinchat_mute_until", System.currentTimeMillis() + 60_000).apply()
        push("room_id" to "!b")
        assertEquals("vinchat_secure_messages_muted", channel("!b"))
    }

    @Test fun callPushPostsCallNotificationAndStartsCallScreen() {
        serve()
        hs.setProfile("@alice:hs", "Alice", "mxc://hs/av1")
        hs.addMedia("mxc://hs/av1", byteArrayOf(1, 2, 3))
        // A ring notification whose intent is voice should give a call notification with a
        // full-screen intent, the caller name from the profile, and is_video false.
        val ev = hs.addEvent("!r:hs", """{"type":"m.rtc.notification","sender":"@alice:hs",
            "content":{"notification_type":"ring","call_id":"c1","m.call.intent":"voice"}}""")
        push("room_id" to "!r:hs", "event_id" to ev)
        val n = nm().getNotification("!r:hs".hashCode())
        assertEquals("vinchat_incoming_calls_v1", n.channelId)
        assertNotNull(n.fullScreenIntent)
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, i.component!!.className)
        assertEquals("Alice", i.getStringExtra("caller_name"))
        assertEquals("c1", i.getStringExtra("call_id"))
        assertFalse(i.getBooleanExtra("is_video", true))
        // The avatar is fetched from the server's media and written to a file whose path is passed
        // to the call screen.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(i.getStringExtra("caller_avatar_path")!!).readBytes())
    }

    @Test fun encryptedEventRingsOnlyForAnothersFreshCallInState() {
        serve()
        prefs().edit().putString("flutter.native_user_id", "@me:hs").apply()
        // The two member states are the user's own call and another user's call with a created_at
        // two minutes old, and neither should make the encrypted event ring.
        hs.addEvent("!r", member("@me:hs", """{"call_id":"mine"}"""))
        hs.addEvent("!r", member("@bob:hs", """{"call_id":"old","created_at":${System.currentTimeMillis() - 120_000}}"""))
        val ev = hs.addEvent("!r", """{"type":"m.room.encrypted","sender":"@bob:hs","content":{}}""")
        push("room_id" to "!r", "event_id" to ev)
        // With only those states, the encrypted event falls back to a message notification.
        assertEquals("vinchat_secure_messages_medium", channel("!r"))
        hs.addEvent("!r", member("@bob:hs", """{"call_id":"c2"}"""))
        push("room_id" to "!r", "event_id" to ev)
        // After a fresh member state from another user, the same event rings, taking call_id c2
        // and using the local part of the sender id as the caller name.
        assertEquals("vinchat_incoming_calls_v1", channel("!r"))
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals("c2", i.getStringExtra("call_id"))
        assertEquals("bob", i.getStringExtra("caller_name"))
    }

    @Test fun endedCallCancelsRoomNotificationAndUnreadZeroClearsAll() {
        serve()
        // Each of the three rooms gets a call notification from an is_call push.
        listOf("!a", "!b", "!c").forEach { push("room_id" to it, "is_call" to "true") }
        // A cancel push clears !a, and a member state with empty content clears !b as an ended
        // call, while !c stays.
        push("room_id" to "!a", "notification_type" to "cancel")
        push("room_id" to "!b", "event_id" to hs.addEvent("!b", member("@x:hs", "{}")))
        assertNull(channel("!a"))
        assertNull(channel("!b"))
        assertEquals("vinchat_incoming_calls_v1", channel("!c"))
        // unread 0 clears every remaining notification.
        push("unread" to "0")
        assertEquals(0, nm().size())
    }

    @Test fun newTokenIsKept() {
        // A new token is backed up under flutter.fcm_token_backup.
        svc.onNewToken("tok")
        assertEquals("tok", prefs().getString("flutter.fcm_token_backup", null))
    }
}
