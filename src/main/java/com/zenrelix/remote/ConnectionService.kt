/*
 * Foreground service that keeps remote connections alive while the app controller holds any. Each
 * start command stops the service if no connections remain. Otherwise it holds a partial wake
 * lock, posts an ongoing low-importance notification showing the connection count with open and
 * disconnect actions, and enters the foreground. The disconnect action re-enters onStartCommand
 * with action "end", which ends all sessions and stops the service. onDestroy releases the wake
 * lock.
 */
package com.zenrelix.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class ConnectionService : Service() {
    private val channel = "remote-connection"
    private var wake: PowerManager.WakeLock? = null

    override fun onDestroy() {
        // The lock is released only if held, because releasing an unheld reference-counted wake
        // lock throws.
        if (wake?.isHeld == true) wake?.release()
        wake = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as ZenreLixApplication
        // With no connections the service stops before any notification is shown.
        if (app.controller.connections.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The lock is acquired once per service instance with no timeout and is held until
        // onDestroy.
        if (wake == null) {
            wake = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZenreLix:remote-connection")
                .also { it.acquire() }
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing id on each start does not add a duplicate channel.
        manager.createNotificationChannel(NotificationChannel(channel, "远程连接", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Tapping disconnect sends this intent back to this service with action "end".
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ConnectionService::class.java).setAction("end"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // This check runs before startForeground, so the end path never posts the notification.
        if (intent?.action == "end") {
            app.controller.endAllSessions()
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("禾光企业版")
            .setContentText("已保持 ${app.controller.connections.size} 台电脑连接，点此返回")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, "断开", stop)
            .build()
        // API 29 and later declares the connected-device foreground type; older versions use the
        // untyped call.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                73,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(73, notification)
        }
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY
    }
}
