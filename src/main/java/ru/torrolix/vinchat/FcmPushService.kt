/*
 * Turns incoming Firebase push messages into Android notifications for a chat client that talks to
 * a Matrix homeserver. For each push, onMessageReceived resolves the room, asks fetchEventMeta for
 * the event's type (which may call the room-state and profile endpoints and cache an avatar) and
 * then takes one of three paths: cancel an ended call, post a ringing full-screen call
 * notification, or post a message notification on a channel chosen by the mute and volume
 * settings. Access token, homeserver, user id, volume level and mute deadline are all read from
 * the Flutter shared-preferences file, so the Dart side must write them first.
 * createNotificationChannel must run before any notify call so that every channel id used here
 * exists.
 */
package ru.torrolix.vinchat

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import notification.BigTextStyle
import notification.CallStyle
import notification.NotificationAction
import notification.NotificationBuilder
import notification.Person
import notification.PersonBuilder
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Stateless between pushes: every value it needs is read again from the push data, shared
 * preferences or the homeserver on each call.
 */
class FcmPushService : FirebaseMessagingService() {

    /**
     * Holds channel ids, preference keys and the sound-level table shared by channel creation and
     * channel selection.
     */
    companion object {
        private const val TAG = "FcmPushService"

        // ── Channels ───────────────────────────────────────────────────────
        private const val CHANNEL_ID_PREFIX  = "vinchat_secure_messages"
        /**
         * Used for message notifications while the mute deadline in preferences has not passed.
         */
        private const val CHANNEL_ID_MUTED   = "vinchat_secure_messages_muted"
        private const val CHANNEL_NAME       = "Новые сообщения"
        /**
         * Maps each volume level to the raw sound resource for its channel; a null value means the
         * channel is created without sound. The keys are also the only levels readVolumeLevel
         * accepts.
         */
        private val LEVEL_TO_RAW = mapOf(
            "loud"       to "custom_sound_loud",
            "medium"     to "custom_sound_medium",
            "quiet"      to "custom_sound_quiet",
            "very_quiet" to "custom_sound_very_quiet",
            "silent"     to "custom_sound_silent",
            "off"        to null,
        )
        /**
         * Fallback level when the stored level is missing, unknown or unreadable; it must be a key
         * of LEVEL_TO_RAW.
         */
        private const val DEFAULT_LEVEL = "medium"

        /**
         * Channel for incoming-call notifications, created with the ringtone sound.
         */
        private const val CHANNEL_ID_CALLS = "vinchat_incoming_calls_v1"
        private const val CHANNEL_NAME_CALLS = "Входящие звонки"

        // SharedPreferences key written by Dart.
        // Flutter prefixes all keys with "flutter." in SharedPreferences
        private const val PREF_VOLUME_LEVEL = "flutter.chat.vinchat.notification_volume_level"
    }

    /**
     * Creates every channel that does not exist yet: one per volume level, the muted one and the
     * calls one. It is idempotent and does nothing below Android O. Once a channel exists the
     * platform keeps its sound and importance, so edits here only reach channels that have not yet
     * been created.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Six entries, so six message channels, one per level.
            for ((level, rawName) in LEVEL_TO_RAW) {
                val channelId = "${CHANNEL_ID_PREFIX}_${level}"
                if (nm.getNotificationChannel(channelId) == null) {
                    // Only "off" has a null sound name, so only that level gets low importance and
                    // no vibration.
                    val isSilent = rawName == null
                    val importance = if (isSilent)
                        NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH
                    val ch = NotificationChannel(channelId, "$CHANNEL_NAME (${levelLabel(level)})", importance).apply {
                        description = "Уведомления о новых сообщениях: ${levelLabel(level)}"
                        setBypassDnd(true)
                        enableVibration(!isSilent)
                        if (rawName != null) {
                            setSound(
                                Uri.parse("android.resource://$packageName/raw/$rawName"),
                                AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build()
                            )
                        } else {
                            // Passing nulls clears the default sound; a channel created without
                            // this call would get the system sound.
                            setSound(null, null)
                        }
                    }
                    nm.createNotificationChannel(ch)
                    Log.d(TAG, "Created channel $channelId → raw=${rawName ?: "<silent>"}")
                }
            }

            // The "muted" channel — used while notifications are muted
            if (nm.getNotificationChannel(CHANNEL_ID_MUTED) == null) {
                // Low importance with sound and vibration disabled, so muted messages still appear
                // but make no noise.
                val ch = NotificationChannel(
                    CHANNEL_ID_MUTED, "$CHANNEL_NAME (без звука)", NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Уведомления без звука (режим Не беспокоить)"
                    setBypassDnd(true)
                    enableVibration(false)
                    setSound(null, null)
                }
                nm.createNotificationChannel(ch)
                Log.d(TAG, "Created muted channel $CHANNEL_ID_MUTED")
            }

            // Входящие звонки — high importance, ringtone
            if (nm.getNotificationChannel(CHANNEL_ID_CALLS) == null) {
                // High importance with public lock-screen visibility, so the call notification can
                // show fully on a locked device.
                val ch = NotificationChannel(
                    CHANNEL_ID_CALLS, CHANNEL_NAME_CALLS, NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Входящие звонки в VinChat"
                    setBypassDnd(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    // Waits 0 ms, vibrates 1000 ms, pauses 1000 ms.
                    vibrationPattern = longArrayOf(0, 1000, 1000)
                    // Uses the ringtone usage instead of the notification usage, so the system
                    // routes this sound as a ringtone.
                    setSound(
                        Uri.parse("android.resource://$packageName/raw/call_ringtone"),
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
                    )
                }
                nm.createNotificationChannel(ch)
                Log.d(TAG, "Created incoming calls channel $CHANNEL_ID_CALLS")
            }
        }
    }

    /// Looks through the room state for a recent call membership event from another user.
    private fun checkActiveCallInRoomState(homeserver: String, roomId: String, accessToken: String, myUserId: String): EventMeta? {
        try {
            // roomId must already be URL-encoded, since it is inserted into the path as is;
            // fetchEventMeta passes its encoded id.
            val url = URL("$homeserver/_matrix/client/v3/rooms/$roomId/state")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.setRequestProperty("Authorization", "Bearer $accessToken")

            // Any status other than 200 falls through to the final null.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                // The state endpoint answers with a JSON array of events, so a JSON object here
                // throws and ends in the catch.
                val stateArray = org.json.JSONArray(response)
                val now = System.currentTimeMillis()

                for (i in 0 until stateArray.length()) {
                    // Entries that are not objects are skipped instead of failing the whole scan.
                    val obj = stateArray.optJSONObject(i) ?: continue
                    if (obj.optString("type") == "org.matrix.msc3401.call.member") {
                        val sender = obj.optString("sender", "")
                        // When myUserId is empty only the empty-sender check filters, so the
                        // user's own membership could match.
                        if (sender.isEmpty() || sender == myUserId) continue // Ignore ourselves!

                        val content = obj.optJSONObject("content") ?: continue
                        if (content.length() == 0) continue // Ignore empty content (call ended)

                        // Uses created_at from the content, then the event's origin_server_ts,
                        // then 0; a 0 result is never treated as active.
                        val createdAt = content.optLong("created_at", obj.optLong("origin_server_ts", 0L))
                        if (createdAt > 0 && now - createdAt < 60_000L) { // Less than 60 seconds old
                            val callId = content.optString("call_id", "")
                            // A missing intent counts as video; only the exact value "voice" makes
                            // the call audio-only.
                            val intent = content.optString("m.call.intent", "video")
                            val isVideo = intent != "voice"
                            // Only the first matching entry in array order is returned.
                            return EventMeta(
                                type = "org.matrix.msc3401.call.member",
                                notificationType = "ring",
                                callId = callId,
                                sender = sender,
                                isVideo = isVideo,
                                isIncomingCall = true,
                                isCallEnded = false
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "checkActiveCallInRoomState failed: ${e.message}")
        }
        return null
    }

    /// Fetch display name and download/cache the caller's avatar.
    private fun fetchCallerProfileAndAvatar(homeserver: String, accessToken: String, sender: String): Pair<String?, String?> {
        try {
            // Encodes the full user id, so "@user:host" becomes "%40user%3Ahost" in the path.
            val encodedSender = java.net.URLEncoder.encode(sender, "UTF-8")
            val url = URL("$homeserver/_matrix/client/v3/profile/$encodedSender")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.setRequestProperty("Authorization", "Bearer $accessToken")

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = org.json.JSONObject(response)
                // An empty display name becomes null, so callers fall back to the user id.
                val displayName = json.optString("displayname", "").takeIf { it.isNotEmpty() }
                
                val avatarUrl = json.optString("avatar_url", "")
                var localAvatarPath: String? = null
                
                // Only mxc URIs are handled; any other avatar value leaves the path null while the
                // name is still returned.
                if (avatarUrl.startsWith("mxc://")) {
                    val parts = avatarUrl.removePrefix("mxc://").split("/", limit = 2)
                    if (parts.size == 2) {
                        val serverName = parts[0]
                        val mediaId = parts[1]
                        
                        // The initializer still reads the service's own cacheDir, because the
                        // local name is not in scope until it is declared.
                        val cacheDir = File(cacheDir, "call_avatars")
                        cacheDir.mkdirs()
                        // The file name comes from the media id's hash, so the same avatar maps to
                        // the same file across calls.
                        val localFile = File(cacheDir, "${mediaId.hashCode()}.img")
                        
                        // A non-empty cached file skips the network entirely.
                        if (localFile.exists() && localFile.length() > 0L) {
                            return Pair(displayName, localFile.absolutePath)
                        }
                        
                        // Download a 256x256 cropped thumbnail
                        val thumbUrl = "$homeserver/_matrix/client/v1/media/thumbnail/$serverName/$mediaId?width=256&height=256&method=crop"
                        val thumbConn = URL(thumbUrl).openConnection() as HttpURLConnection
                        thumbConn.requestMethod = "GET"
                        thumbConn.connectTimeout = 3000
                        thumbConn.readTimeout = 3000
                        thumbConn.setRequestProperty("Authorization", "Bearer $accessToken")
                        
                        // Any status other than 200 leaves the avatar path null but still returns
                        // the display name.
                        if (thumbConn.responseCode == HttpURLConnection.HTTP_OK) {
                            // Written under another name first, so a download that breaks off
                            // leaves no partial file to be reused from cache.
                            val partFile = File(cacheDir, "${localFile.name}.part")
                            thumbConn.inputStream.use { input: InputStream ->
                                partFile.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            partFile.renameTo(localFile)
                            // The path is reported only if the final file exists and is non-empty
                            // after the rename.
                            if (localFile.exists() && localFile.length() > 0L) {
                                localAvatarPath = localFile.absolutePath
                            }
                        }
                    }
                }
                return Pair(displayName, localAvatarPath)
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchCallerProfileAndAvatar failed: ${e.message}")
        }
        return Pair(null, null)
    }

    /**
     * Call metadata for one event. callerDisplayName and avatarPath stay null unless a profile
     * lookup ran for an incoming call.
     */
    data class EventMeta(
        val type: String,
        val notificationType: String,
        val callId: String,
        val sender: String,
        val isVideo: Boolean,
        val isIncomingCall: Boolean,
        val isCallEnded: Boolean,
        val callerDisplayName: String? = null,
        val avatarPath: String? = null,
    )

    /// Fetches a single event by ID from the homeserver. Used to get call metadata for the notification.
    private fun fetchEventMeta(roomId: String, eventId: String?): EventMeta? {
        if (eventId.isNullOrEmpty()) return null
        /**
         * The run block lets the try/catch act as the result expression, while the inner return
         * statements still leave the whole function.
         */
        return run {
            try {
                val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
                val accessToken = prefs.getString("flutter.native_access_token", null)
                // A missing homeserver falls back to a fixed base URL instead of aborting.
                val homeserver  = prefs.getString("flutter.native_homeserver", null) ?: "https://matrix.example"
                val baseUrl = homeserver.trimEnd('/')

                if (accessToken.isNullOrEmpty()) {
                    Log.w(TAG, "fetchEventMeta: native_access_token is empty!")
                    return null
                }

                val myUserId = prefs.getString("flutter.native_user_id", null) ?: ""
                // The encoded id is used both here and in the room-state path.
                val encodedRoomId = java.net.URLEncoder.encode(roomId, "UTF-8")
                val url = URL(
                    "$baseUrl/_matrix/client/v3/rooms/$encodedRoomId/event/${java.net.URLEncoder.encode(eventId, "UTF-8")}"
                )
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.setRequestProperty("Authorization", "Bearer $accessToken")

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = org.json.JSONObject(response)
                    val type = json.optString("type", "")
                    val sender = json.optString("sender", "")
                    val content = json.optJSONObject("content")
                    // A missing content object gives an empty notification type and call id, and
                    // the video intent.
                    val nt = content?.optString("notification_type", "") ?: ""
                    val callId = content?.optString("call_id", "") ?: ""
                    val callIntent = content?.optString("m.call.intent", "video") ?: "video"
                    
                    // Encrypted events can't be read here, so look for an active call in the room state instead
                    if (type == "m.room.encrypted") {
                        val activeCallMeta = checkActiveCallInRoomState(baseUrl, encodedRoomId, accessToken, myUserId)
                        if (activeCallMeta != null) {
                            Log.d(TAG, "fetchEventMeta: E2EE event belongs to ACTIVE CALL from ${activeCallMeta.sender}")
                            val profile = fetchCallerProfileAndAvatar(baseUrl, accessToken, activeCallMeta.sender)
                            // copy keeps the call fields from the state scan and adds only the
                            // profile data.
                            return activeCallMeta.copy(
                                callerDisplayName = profile.first,
                                avatarPath = profile.second
                            )
                        }
                    }

                    val isMembership = type == "org.matrix.msc3401.call.member"
                    // A call membership event with non-empty content is a ring; an empty or
                    // missing content means the call has ended.
                    val isContentRing = isMembership && content != null && content.length() > 0
                    val isContentEnd  = isMembership && (content == null || content.length() == 0)

                    // A notification event with no notification type counts as a ring, just like
                    // "ring".
                    val isIncomingCall = (type == "m.rtc.notification" && (nt == "ring" || nt.isEmpty())) ||
                            type == "m.call.invite" ||
                            isContentRing

                    val isCallEnded = (type == "m.rtc.notification" && (nt == "cancel" || nt == "reject")) ||
                            isContentEnd
                            
                    Log.d(TAG, "fetchEventMeta OK: type=$type nt=$nt isIncoming=$isIncomingCall isEnded=$isCallEnded")

                    var callerDisplayName: String? = null
                    var avatarPath: String? = null
                    
                    // Profile and avatar requests run only for incoming calls with a known sender,
                    // which keeps other pushes cheaper.
                    if (isIncomingCall && sender.isNotEmpty()) {
                        val profile = fetchCallerProfileAndAvatar(baseUrl, accessToken, sender)
                        callerDisplayName = profile.first
                        avatarPath = profile.second
                    }

                    val isVideo = callIntent != "voice"
                    EventMeta(
                        type = type,
                        notificationType = nt,
                        callId = callId,
                        sender = sender,
                        isVideo = isVideo,
                        isIncomingCall = isIncomingCall,
                        isCallEnded = isCallEnded,
                        callerDisplayName = callerDisplayName,
                        avatarPath = avatarPath,
                    )
                } else {
                    Log.w(TAG, "fetchEventMeta HTTP ${conn.responseCode} for event=$eventId")
                    null
                }
            } catch (e: Exception) {
                Log.w(TAG, "fetchEventMeta failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Unknown levels get the same label as "medium".
     */
    private fun levelLabel(level: String) = when (level) {
        "loud"       -> "громкие"
        "medium"     -> "средние"
        "quiet"      -> "тихие"
        "very_quiet" -> "очень тихие"
        "silent"     -> "почти без звука"
        "off"        -> "без звука"
        else         -> "средние"
    }

    /// Reads the volume level from SharedPreferences (set from Dart side).
    private fun readVolumeLevel(): String {
        return try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
            val raw = prefs.getString(PREF_VOLUME_LEVEL, DEFAULT_LEVEL)
            if (raw != null && LEVEL_TO_RAW.containsKey(raw)) raw else DEFAULT_LEVEL
        } catch (_: Exception) { DEFAULT_LEVEL }
    }

    /// Returns true while notifications are muted (synced from Dart).
    private fun isNotificationsMuted(): Boolean {
        return try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
            val muteUntil = prefs.getLong("flutter.vinchat_mute_until", 0L)
            val now = System.currentTimeMillis()
            now < muteUntil
        } catch (_: Exception) { false }
    }

    /**
     * Only stores the token in shared preferences under the backup key; no network request is made
     * here. apply() writes asynchronously.
     */
    private fun sendRegistrationToServer(token: String) {
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
            prefs.edit().putString("flutter.fcm_token_backup", token).apply()
            Log.d(TAG, "FCM-токен сохранён в SharedPreferences")
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка сохранения токена: ${e.message}")
        }
    }

    /// Checks if the app process is alive in foreground.
    private fun isAppInForeground(): Boolean {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = am.runningAppProcesses ?: return false
            runningAppProcesses.any {
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && it.processName == packageName
            }
        } catch (_: Exception) { false }
    }

    /**
     * Handles one push in a fixed order: skip while in the foreground, clear all on zero unread,
     * require a room id, build the shared intents, make sure the channels exist, fetch the event
     * metadata, then cancel, ring or post a message. The metadata fetch makes blocking network
     * calls within this callback.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // No notification of any kind is posted while the app's process is in the foreground.
        if (isAppInForeground()) {
            return
        }

        val data = remoteMessage.data

        // cancelAll removes every notification of this app, call notifications included.
        if (data["unread"] == "0") {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancelAll()
            return
        }

        val roomId  = data["room_id"]
        val eventId = data["event_id"]

        if (roomId.isNullOrEmpty()) {
            Log.d(TAG, "No room_id in push data, skipping")
            return
        }

        // One id per room, so a newer push for the same room replaces the older notification or
        // cancels the call notification.
        val notifId = roomId.hashCode()

        // PendingIntent that opens MainActivity directly into the chat
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("room_id", roomId)
            putExtra("event_id", eventId)
            action = "OPEN_CHAT_FROM_NOTIFICATION"
        }
        // The room-based request code plus FLAG_UPDATE_CURRENT makes a later push for the same
        // room replace the extras of the earlier PendingIntent.
        val openPending = PendingIntent.getActivity(
            this, notifId, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Must run before notify, because on Android O and later a notification for a missing
        // channel is not shown.
        createNotificationChannel()

        val title = data["title"] ?: "VinChat • Новое сообщение"
        val body  = data["body"]  ?: "У вас есть непрочитанные сообщения"

        val muteIntent = Intent(this, NotificationActionReceiver::class.java).apply {
            action = "ru.torrolix.vinchat.MUTE_NOTIFICATIONS"
            putExtra("notification_id", notifId)
        }
        // Offsets +1, +10, +11 and +12 from notifId keep this room's PendingIntents apart, since
        // request code and intent together decide whether one is reused.
        val mutePendingIntent = PendingIntent.getBroadcast(
            this, notifId + 1, muteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── Fetch call metadata for the event ──
        val eventMeta = fetchEventMeta(roomId, eventId)

        // Fetched values win when non-empty; otherwise the payload fields are used, then an empty
        // string.
        val eventType        = eventMeta?.type?.takeIf { it.isNotEmpty() } ?: data["type"] ?: ""
        val notificationType = eventMeta?.notificationType?.takeIf { it.isNotEmpty() } ?: data["notification_type"] ?: ""
        // Only a missing metadata object falls back to the payload call_id; a fetched empty call
        // id is kept.
        val callId           = eventMeta?.callId ?: data["call_id"] ?: ""
        // Without fetched metadata the call is treated as video.
        val isVideo          = eventMeta?.isVideo ?: true

        // Any of these signals marks a call, even when the fetched metadata said otherwise.
        val isIncomingCall = (eventMeta?.isIncomingCall == true) ||
                eventType == "m.rtc.notification" || eventType == "m.call.invite" || notificationType == "ring" || data["is_call"] == "true"

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ── CALL ENDED / REJECTED → cancel the call notification ──
        val isCallEnded = eventMeta?.isCallEnded == true || notificationType == "cancel" || notificationType == "reject"
        // Checked before the call branch, so a "cancel" or "reject" type wins over the
        // incoming-call signals above.
        if (isCallEnded) {
            nm.cancel(notifId)
            return
        }

        // ── INCOMING CALL → Full-Screen Notification ──
        if (isIncomingCall) {
            // Resolve caller name from the event sender before the push payload
            val callerName = eventMeta?.callerDisplayName?.takeIf { it.isNotEmpty() }
                ?: eventMeta?.sender?.removePrefix("@")?.substringBefore(":")?.takeIf { it.isNotEmpty() }
                ?: data["caller_name"]
                ?: "Входящий звонок"

            val callerAvatarPath = eventMeta?.avatarPath

            // Opens IncomingCallActivity directly
            val callAcceptIntent = Intent(this, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra("room_id", roomId)
                putExtra("event_id", eventId)
                putExtra("call_id", callId)
                putExtra("is_video", isVideo)
                putExtra("caller_name", callerName)
                putExtra("caller_avatar_path", callerAvatarPath)
                putExtra("notification_id", notifId)
            }
            val callAcceptPending = PendingIntent.getActivity(
                this, notifId + 10, callAcceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Opens the chat and accepts the call automatically
            val callOpenIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                action = "OPEN_CHAT_FROM_NOTIFICATION"
                putExtra("room_id", roomId)
                putExtra("event_id", eventId)
                putExtra("call_id", callId)
                putExtra("is_video", isVideo)
                putExtra("is_call", true)
                putExtra("auto_accept_call", true)
            }
            val callOpenPending = PendingIntent.getActivity(
                this, notifId + 11, callOpenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Sent to NotificationActionReceiver with the notification, room and call ids.
            val declineIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                action = "ru.torrolix.vinchat.DECLINE_CALL"
                putExtra("notification_id", notifId)
                putExtra("room_id", roomId)
                putExtra("call_id", callId)
            }
            val declinePending = PendingIntent.getBroadcast(
                this, notifId + 12, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Caller person for the call style
            val callerPerson: Person = PersonBuilder().apply {
                name = callerName
                important = true
            }.build()

            // Posted on the calls channel, so the ringtone and lock-screen settings of that
            // channel apply.
            val callNotif = NotificationBuilder(this, CHANNEL_ID_CALLS).apply {
                notification.icon = android.R.drawable.sym_call_incoming
                contentTitle = NotificationBuilder.limitCharSequenceLength(callerName)
                contentText = NotificationBuilder.limitCharSequenceLength(if (isVideo) "Входящий видеозвонок" else "Входящий аудиозвонок")

                // ДВЕ ОТДЕЛЬНЫЕ КНОПКИ
                setStyle(CallStyle.forIncomingCall(callerPerson, declinePending, callOpenPending))

                contentIntent = callAcceptPending
                // The full-screen intent lets the system show IncomingCallActivity over the lock
                // screen instead of only a heads-up.
                fullScreenIntent = callAcceptPending

                setFlag(Notification.FLAG_HIGH_PRIORITY, true)
                setFlag(Notification.FLAG_AUTO_CANCEL, true)
                setFlag(Notification.FLAG_ONGOING_EVENT, true)
                priority = Notification.PRIORITY_MAX
                category = Notification.CATEGORY_CALL
                visibility = Notification.VISIBILITY_PUBLIC
            }.build().also {
                // Keep ringing until the notification is handled
                it.flags = it.flags or Notification.FLAG_INSISTENT
            }

            nm.notify(notifId, callNotif)
            
            // Try to show the call screen right away; the OS may block starts from the background.
            try {
                // Starting the activity from the background can throw; the posted notification
                // above stays the fallback either way.
                startActivity(callAcceptIntent)
            } catch (e: Exception) {
                Log.w(TAG, "Direct startActivity(IncomingCallActivity) blocked by OS: ${e.message}")
            }
            // The message notification below is never posted for a call.
            return
        }

        // ── REGULAR MESSAGE ──────────────────────────────────────────
        val channelId = if (isNotificationsMuted()) {
            CHANNEL_ID_MUTED
        } else {
            val vol = readVolumeLevel()
            "${CHANNEL_ID_PREFIX}_${vol}"
        }

        // Both the tap action and the first action button use openPending, so they open the same
        // chat.
        val notification = NotificationBuilder(this, channelId).apply {
            notification.icon = android.R.drawable.ic_dialog_email
            contentTitle      = NotificationBuilder.limitCharSequenceLength(title)
            contentText       = NotificationBuilder.limitCharSequenceLength(body)
            setStyle(BigTextStyle().apply { bigText = NotificationBuilder.limitCharSequenceLength(body) })
            contentIntent     = openPending
            setFlag(Notification.FLAG_AUTO_CANCEL, true)
            priority          = Notification.PRIORITY_HIGH
            category          = Notification.CATEGORY_MESSAGE

            actions.add(NotificationAction(0, "Прочитать", openPending))
            // Sends the mute broadcast with this room's notification id.
            actions.add(NotificationAction(0, "Приглушить на 10 минут", mutePendingIntent))
        }.build()

        nm.notify(notifId, notification)
    }

    /**
     * Called when Firebase issues a new token; the token is handed to sendRegistrationToServer,
     * which only stores it locally.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Google сгенерировал новый FCM-токен")
        sendRegistrationToServer(token)
    }
}
