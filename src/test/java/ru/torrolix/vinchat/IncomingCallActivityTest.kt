/*
 * Drives the incoming-call screen under Robolectric: each test builds the activity from an intent
 * with call extras, collects its whole view tree, taps a button by its visible text, and then
 * checks the shared preferences, the next started activity and the notification manager. open
 * always sets notification_id 7 and is_video false, so both tests expect notification 7 to be gone
 * after a tap.
 */
package ru.torrolix.vinchat

import android.app.KeyguardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    /**
     * Depth-first walk that returns the view itself and then every descendant, so text and image
     * views can be searched wherever they sit in the tree.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun open(vararg extras: Pair<String, String>): Pair<IncomingCallActivity, List<View>> {
        post(7)
        val i = Intent(ctx, IncomingCallActivity::class.java).putExtra("notification_id", 7).putExtra("is_video", false)
        extras.forEach { i.putExtra(it.first, it.second) }
        // setup() takes the activity through create, start and resume, so its views exist when the
        // tree is collected from the window's decor view.
        val a = Robolectric.buildActivity(IncomingCallActivity::class.java, i).setup().get()
        return a to views(a.window.decorView)
    }

    /**
     * Fails with NoSuchElementException when no TextView shows exactly this text; buttons match
     * because they extend TextView.
     */
    private fun click(views: List<View>, text: String) = views.first { (it as? TextView)?.text == text }.performClick()

    @Test fun showsInitialNameAndTypeAndDeclineRecordsAndOpensMain() {
        val (a, v) = open("room_id" to "!r", "call_id" to "c", "caller_name" to "alice")
        val texts = v.mapNotNull { (it as? TextView)?.text?.toString() }
        // The initial "A" comes from caller_name "alice", and the audio-call subtitle follows from
        // is_video false.
        assertTrue(texts.containsAll(listOf("A", "alice", "Входящий аудиозвонок • VinChat")))
        click(v, "Отклонить")
        assertEquals("!r", prefs().getString("flutter.declined_call_room_id", null))
        assertEquals("c", prefs().getString("flutter.declined_call_id", null))
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals("DECLINE_CALL_FROM_NOTIFICATION", i.action)
        assertNull(nm().getNotification(7))
        assertTrue(a.isFinishing)
    }

    @Test fun showsAvatarAndAcceptOpensChatWithAutoAccept() {
        val f = File(ctx.cacheDir, "a.png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }
        val (a, v) = open("room_id" to "!r", "caller_name" to "alice", "caller_avatar_path" to f.path)
        assertTrue(v.any { it is ImageView })
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true) // the shadow calls back null when unlocked
        click(v, "Ответить")
        val i = shadowOf(a).nextStartedActivity
        assertEquals("OPEN_CHAT_FROM_NOTIFICATION", i.action)
        assertEquals("!r", i.getStringExtra("room_id"))
        assertTrue(i.getBooleanExtra("auto_accept_call", false))
        assertNull(nm().getNotification(7))
        // Accepting, unlike declining, leaves no declined-call record in the preferences.
        assertNull(prefs().getString("flutter.declined_call_room_id", null))
    }
}
