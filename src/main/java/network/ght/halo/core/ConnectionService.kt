package network.ght.halo.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import network.ght.halo.HaloApp
import network.ght.halo.R

/** Keeps the link to the server up while the app is in the background; a projection needs it too. */
class ConnectionService : Service() {
    override fun onCreate() {
        super.onCreate()
        val name = getString(R.string.connection_channel_name)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel("link", name, NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, "link")
            .setContentTitle(getString(R.string.connection_notification_title))
            .setSmallIcon(R.drawable.ic_halo_mark)
            .build()
        startForeground(1, n)
        HaloApp.controller.connect()
    }

    override fun onDestroy() {
        HaloApp.controller.disconnect()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null
}
