/*
 * Handles two notification button actions delivered by broadcast. Decline cancels the call
 * notification, records the declined call with a timestamp in the Flutter shared preferences file,
 * and opens MainActivity with the same action and extras that IncomingCallActivity uses for
 * decline. Mute stores a time until which notifications are muted, then cancels the notification.
 * Any other action is ignored.
 */
package ru.torrolix.vinchat

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_MUTE = "ru.torrolix.vinchat.MUTE_NOTIFICATIONS"
        const val ACTION_DECLINE_CALL = "ru.torrolix.vinchat.DECLINE_CALL"

        private const val PREFS_NAME = "FlutterSharedPreferences"
        private const val MUTE_UNTIL_KEY = "flutter.vinchat_mute_until"
        private const val MUTE_DURATION_MS = 10 * 60 * 1000L // 10 минут
        private const val TAG = "NotificationAction"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_DECLINE_CALL -> {
                // -1 marks a missing notification_id, so cancelling is skipped rather than aimed
                // at an unknown id.
                val notificationId = intent.getIntExtra("notification_id", -1)
                val roomId = intent.getStringExtra("room_id") ?: ""
                val callId = intent.getStringExtra("call_id") ?: ""
                if (notificationId != -1) {
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(notificationId)
                }
                // Without a room id nothing is recorded and MainActivity is not opened, although
                // the notification may already have been cancelled above.
                if (roomId.isNotEmpty()) {
                    @Suppress("DEPRECATION")
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putString("flutter.declined_call_room_id", roomId)
                        .putString("flutter.declined_call_id", callId)
                        .putLong("flutter.declined_call_ts", System.currentTimeMillis())
                        .apply()
                    val declineIntent = android.content.Intent(context, MainActivity::class.java).apply {
                        addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        action = "DECLINE_CALL_FROM_NOTIFICATION"
                        putExtra("room_id", roomId)
                        putExtra("call_id", callId)
                    }
                    context.startActivity(declineIntent)
                }
            }
            ACTION_MUTE -> {
                muteNotifications(context)
                // Muting is stored even when no notification id was supplied.
                val notificationId = intent.getIntExtra("notification_id", -1)
                if (notificationId != -1) {
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(notificationId)
                }
            }
        }
    }

    private fun muteNotifications(context: Context) {
        // Absolute time in milliseconds: a press at 1000000 stores 1600000. Pressing again
        // restarts the ten minutes from the new press instead of extending the old deadline.
        val muteUntil = System.currentTimeMillis() + MUTE_DURATION_MS
        @Suppress("DEPRECATION")
        context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)
            .edit()
            .putLong(MUTE_UNTIL_KEY, muteUntil)
            .apply()
        Log.d(TAG, "Уведомления приглушены до $muteUntil")
    }
}
