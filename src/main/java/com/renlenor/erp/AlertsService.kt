package com.renlenor.erp

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives pushes and shows their notification part, attaching the page to open
 * so the tap reaches the right screen.
 */
class AlertsService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val notice = message.notification ?: return
        // Skip when the user has notifications switched off.
        if (!Alerts.allowed(this)) return

        val open = message.data[Alerts.EXTRA_OPEN]
        val launch = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(Alerts.EXTRA_OPEN, open)
        val tap = PendingIntent.getActivity(
            this, message.data["tag"].hashCode(), launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, Alerts.CHANNEL)
            .setSmallIcon(R.drawable.ic_alert)
            .setContentTitle(notice.title)
            .setContentText(notice.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Same tag and id replace the earlier notification rather than stacking.
        // Failures while posting are ignored.
        runCatching {
            NotificationManagerCompat.from(this)
                .notify(message.data["tag"], 1, notification)
        }
    }

    override fun onNewToken(token: String) {
    }
}
