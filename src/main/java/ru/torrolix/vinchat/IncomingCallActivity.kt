/*
 * Shows a full-screen incoming-call prompt over the lock screen, built in code, and passes the
 * user's answer on to MainActivity. onCreate copies the call details from the launching intent
 * into fields. buildCallUi then lays out a caption, avatar, name and two buttons, using
 * createCircularAvatarBitmap when an image file can be decoded. Each button cancels the call
 * notification read in onCreate, starts MainActivity with its own action and the stored ids, and
 * finishes this activity. Decline also records the call in shared preferences.
 */
package ru.torrolix.vinchat

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

class IncomingCallActivity : Activity() {

    /**
     * Filled from intent extras in onCreate and read later by the button handlers; roomId and
     * callId fall back to an empty string, while eventId stays null when absent and is forwarded
     * only on accept.
     */
    private var roomId: String = ""
    private var eventId: String? = null
    private var callId: String = ""
    private var isVideo: Boolean = true
    private var notificationId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── КРИТИЧНО: показываем поверх lock screen ──
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        roomId = intent.getStringExtra("room_id") ?: ""
        eventId = intent.getStringExtra("event_id")
        callId = intent.getStringExtra("call_id") ?: ""
        isVideo = intent.getBooleanExtra("is_video", true)
        val callerName = intent.getStringExtra("caller_name") ?: "VinChat"
        val avatarPath = intent.getStringExtra("caller_avatar_path")
        // Without a notification_id extra the id becomes roomId.hashCode(), so
        // cancelCallNotification only removes a notification posted under that value.
        notificationId = intent.getIntExtra("notification_id", roomId.hashCode())

        setContentView(buildCallUi(callerName, isVideo, avatarPath))
    }

    /**
     * The zero-height, weight-1 spacer absorbs the leftover height, so the caption, avatar and
     * name stay at the top and the button row sits at the bottom. Sizes, paddings and margins are
     * raw pixels.
     */
    private fun buildCallUi(callerName: String, isVideo: Boolean, avatarPath: String?): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#0F141C"))
            setPadding(48, 160, 48, 140)
        }

        val typeLabel = TextView(this).apply {
            text = if (isVideo) "Входящий видеозвонок • VinChat" else "Входящий аудиозвонок • VinChat"
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 16f
            gravity = Gravity.CENTER
        }

        // Drawn at 260 px, the same size as avatarParams, so FIT_CENTER has nothing to rescale.
        val avatarBitmap = createCircularAvatarBitmap(avatarPath, 260)
        val avatarView: View = if (avatarBitmap != null) {
            ImageView(this).apply {
                setImageBitmap(avatarBitmap)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        } else {
            TextView(this).apply {
                // An empty caller_name gives "V"; a missing one already became "VinChat" in
                // onCreate, which also gives "V"; "xyz" gives "X".
                text = callerName.firstOrNull()?.uppercase() ?: "V"
                setTextColor(Color.WHITE)
                textSize = 44f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#1E293B"))
                    setStroke(5, Color.parseColor("#38BDF8"))
                }
            }
        }
        val avatarParams = LinearLayout.LayoutParams(260, 260).apply {
            topMargin = 80
            bottomMargin = 48
        }

        val nameView = TextView(this).apply {
            text = callerName
            setTextColor(Color.WHITE)
            textSize = 28f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }

        val spacer = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }

        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val declineBtn = Button(this).apply {
            text = "Отклонить"
            setTextColor(Color.WHITE)
            textSize = 16f
            background = GradientDrawable().apply {
                cornerRadius = 100f
                setColor(Color.parseColor("#E53935"))
            }
            setPadding(64, 36, 64, 36)
            setOnClickListener { onDecline() }
        }

        val acceptBtn = Button(this).apply {
            text = "Ответить"
            setTextColor(Color.WHITE)
            textSize = 16f
            background = GradientDrawable().apply {
                cornerRadius = 100f
                setColor(Color.parseColor("#22C55E"))
            }
            setPadding(64, 36, 64, 36)
            setOnClickListener { onAccept() }
        }

        val btnSpacer = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(64, 1)
        }

        buttons.addView(declineBtn)
        buttons.addView(btnSpacer)
        buttons.addView(acceptBtn)

        root.addView(typeLabel)
        root.addView(avatarView, avatarParams)
        root.addView(nameView)
        root.addView(spacer)
        root.addView(buttons)

        return root
    }

    /**
     * Returns null when the path is null or empty, the file is missing or zero length, or decoding
     * fails; buildCallUi then shows the letter avatar instead.
     */
    private fun createCircularAvatarBitmap(path: String?, sizePx: Int): Bitmap? {
        if (path.isNullOrEmpty()) return null
        val file = File(path)
        if (!file.exists() || file.length() == 0L) return null
        val decoded = BitmapFactory.decodeFile(file.absolutePath) ?: return null

        // Crop to square from center
        val side = minOf(decoded.width, decoded.height)
        val x = (decoded.width - side) / 2
        val y = (decoded.height - side) / 2
        val squared = Bitmap.createBitmap(decoded, x, y, side, side)

        // Scaled to exactly sizePx so the shader maps it one to one onto the output and the CLAMP
        // edges never come into view.
        val scaled = Bitmap.createScaledBitmap(squared, sizePx, sizePx, true)

        // Create circular output
        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val radius = sizePx / 2f

        val shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        // For 260 px the radius is 130 and the image circle 126. The 5 px border below is centred
        // on 127, spanning 124.5 to 129.5, so it covers the image edge and stays inside the
        // bitmap.
        canvas.drawCircle(radius, radius, radius - 4f, paint)

        // Draw subtle border
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 5f
            color = Color.parseColor("#38BDF8")
        }
        canvas.drawCircle(radius, radius, radius - 3f, borderPaint)

        return output
    }

    /**
     * Stores the declined room id, call id and current time in milliseconds under
     * flutter.-prefixed keys in FlutterSharedPreferences, which is the file and prefix the Flutter
     * shared_preferences plugin uses. It then opens MainActivity with
     * DECLINE_CALL_FROM_NOTIFICATION; eventId and isVideo are not passed on.
     */
    private fun onDecline() {
        // Закрываем нотификацию звонка
        cancelCallNotification()

        // Пишем в SharedPreferences
        @Suppress("DEPRECATION")
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
            .edit()
            .putString("flutter.declined_call_room_id", roomId)
            .putString("flutter.declined_call_id", callId)
            .putLong("flutter.declined_call_ts", System.currentTimeMillis())
            .apply()

        // Открываем MainActivity
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought
            // forward and the activities above it are cleared. It receives this intent through
            // onNewIntent instead of being recreated.
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            action = "DECLINE_CALL_FROM_NOTIFICATION"
            putExtra("room_id", roomId)
            putExtra("call_id", callId)
        }
        startActivity(launchIntent)
        // Finishing removes the prompt so back navigation does not return to it.
        finish()
    }

    /**
     * Unlike decline, nothing is written to shared preferences; MainActivity gets every call
     * detail, plus is_call and auto_accept_call set to true.
     */
    private fun onAccept() {
        // Закрываем нотификацию звонка
        cancelCallNotification()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Available on API 26 and later. With a null callback the result is not observed, and
            // MainActivity is launched whether or not the keyguard goes away.
            km.requestDismissKeyguard(this, null)
        }

        // Открываем MainActivity
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            action = "OPEN_CHAT_FROM_NOTIFICATION"
            putExtra("room_id", roomId)
            putExtra("event_id", eventId)
            putExtra("call_id", callId)
            putExtra("is_video", isVideo)
            putExtra("is_call", true)
            putExtra("auto_accept_call", true)
        }
        startActivity(launchIntent)
        finish()
    }

    private fun cancelCallNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(notificationId)
    }
}
