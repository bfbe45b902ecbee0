package com.gurfdev.light_compressor_v2

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import notification.NotificationHelper

/**
 * Keeps the process in the foreground while videos are compressed; its notification shows the
 * state kept in the companion, which NotificationHelper updates.
 */
class CompressionForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationHelper.build(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NotificationHelper.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NotificationHelper.NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        @Volatile var currentTitle: String? = null
        @Volatile var currentText: String? = null
        @Volatile var lastProgress = -1
        @Volatile var lastUpdateMs = 0L

        /** Clears the notification state, so the next run starts fresh, then stops the service. */
        fun stop(context: Context) {
            currentTitle = null
            currentText = null
            lastProgress = -1
            lastUpdateMs = 0L
            context.stopService(Intent(context, CompressionForegroundService::class.java))
        }
    }
}
