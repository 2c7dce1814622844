/*
 * Shows the config's notification in the foreground once more, then leaves the foreground and
 * stops, so that the notification goes away together with this service.
 */
package com.gyf.xtfcactus.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.gyf.xtfcactus.entity.NotificationConfig
import com.gyf.xtfcactus.ext.setNotification

class HideForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationConfig = intent?.getParcelableExtra<NotificationConfig>("notificationConfig")
        if (notificationConfig != null) {
            setNotification(notificationConfig, true)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
