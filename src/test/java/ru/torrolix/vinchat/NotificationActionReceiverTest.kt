/*
 * Calls NotificationActionReceiver.onReceive directly with an action intent carrying
 * notification_id 5, then checks the preferences, the notification manager and any activity
 * started from the context.
 */
package ru.torrolix.vinchat

import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionReceiverTest {
    private fun receive(action: String, vararg extras: Pair<String, String>) {
        post(5)
        val i = Intent(action).putExtra("notification_id", 5)
        extras.forEach { i.putExtra(it.first, it.second) }
        NotificationActionReceiver().onReceive(ctx, i)
    }

    @Test fun muteSetsTenMinutesAheadAndCancels() {
        val before = System.currentTimeMillis()
        receive(NotificationActionReceiver.ACTION_MUTE)
        val until = prefs().getLong("flutter.vinchat_mute_until", 0)
        // The mute deadline is in epoch milliseconds, 600,000 ms (ten minutes) ahead; bounding it
        // by clock readings taken before and after the call allows for the time the receiver
        // takes.
        assertTrue(until >= before + 600_000 && until <= System.currentTimeMillis() + 600_000)
        assertNull(nm().getNotification(5))
    }

    @Test fun declineRecordsAndOpensMainAndWithoutRoomOnlyCancels() {
        receive(NotificationActionReceiver.ACTION_DECLINE_CALL)
        assertNull(nm().getNotification(5))
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertNull(prefs().getString("flutter.declined_call_room_id", null))
        // The second call reuses notification 5 and adds room and call ids; they are recorded, and
        // the room id is also passed on to MainActivity.
        receive(NotificationActionReceiver.ACTION_DECLINE_CALL, "room_id" to "!r", "call_id" to "c")
        assertEquals("c", prefs().getString("flutter.declined_call_id", null))
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals("DECLINE_CALL_FROM_NOTIFICATION", i.action)
        assertEquals("!r", i.getStringExtra("room_id"))
    }
}
