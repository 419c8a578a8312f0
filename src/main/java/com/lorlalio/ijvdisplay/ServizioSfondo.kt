/*
 * Keeps the app alive as a foreground service. accendi passes the notification title and text as
 * extras. Each onStartCommand reads them, makes sure the low-importance channel exists, rebuilds
 * the ongoing notification under one fixed id and calls startForeground. It takes the partial wake
 * lock only on the first start. spegni stops the service, and onDestroy then releases the lock.
 */
package com.lorlalio.ijvdisplay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Servizio in primo piano che tiene vivo il processo con una notifica fissa
 * e un wake lock parziale.
 */
class ServizioSfondo : Service() {

    // Wake lock parziale, preso al primo avvio e rilasciato in onDestroy.
    private var sveglia: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras fall back to the app name and an empty text.
        val titolo = intent?.getStringExtra(EXTRA_TITOLO) ?: getString(R.string.app_name)
        val testo = intent?.getStringExtra(EXTRA_TESTO) ?: ""
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Elimina il vecchio canale "igate" e crea, se manca, quello a importanza bassa.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A failed delete is ignored, so the notification is still built.
            try { nm.deleteNotificationChannel("igate") } catch (_: Exception) {}
            if (nm.getNotificationChannel(CANALE) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    CANALE, getString(R.string.sfondo_canale),
                    NotificationManager.IMPORTANCE_LOW))
            }
        }

        // Tapping the notification opens MainActivity, and SINGLE_TOP reuses it when it is already
        // on top.
        val tocca = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // From Android O a notification must name a channel; older versions build without one.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CANALE)
            else Notification.Builder(this)
        b.setContentTitle(titolo)
            .setContentText(testo)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentIntent(tocca)
            .setOngoing(true)

        // From Android Q the foreground type is passed explicitly as connected device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else
            startForeground(ID, b.build())

        // Repeated starts only refresh the notification. Because the lock is not reference
        // counted, the single release in onDestroy frees it.
        if (sveglia == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            sveglia = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IJVDisplay:sfondo")
                .apply { setReferenceCounted(false); acquire() }
        }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        sveglia?.let { if (it.isHeld) it.release() }
        sveglia = null
        super.onDestroy()
    }

    companion object {
        private const val ID = 74
        private const val CANALE = "sfondo"
        private const val EXTRA_TITOLO = "titolo"
        private const val EXTRA_TESTO = "testo"

        /** Avvia il servizio in primo piano con titolo e testo della notifica. */
        fun accendi(ctx: Context, titolo: String, testo: String) {
            val i = Intent(ctx, ServizioSfondo::class.java)
                .putExtra(EXTRA_TITOLO, titolo).putExtra(EXTRA_TESTO, testo)
            // startForegroundService requires a prompt startForeground call, which onStartCommand
            // always makes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        fun spegni(ctx: Context) { ctx.stopService(Intent(ctx, ServizioSfondo::class.java)) }
    }
}
