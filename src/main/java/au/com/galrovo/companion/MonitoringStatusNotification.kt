/*
 * Posts or removes the single status notification, always under the same id. update creates the
 * channel and then rebuilds the notification with the waiting or watching text. Because the id is
 * fixed, each later call replaces the card instead of adding another. cancel removes it.
 */
package au.com.galrovo.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The one ongoing notification that tells whether the service is waiting for the driver app or
 * watching it for offers.
 */
object MonitoringStatusNotification {
    private const val CHANNEL_ID = "monitoring_status"
    private const val NOTIFICATION_ID = 1

    fun update(context: Context, actionableAlertsEnabled: Boolean) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every call means no setup step is needed; recreating an existing
        // channel does not reset the importance the user chose.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.notification_channel_description) }
        )
        val text = if (actionableAlertsEnabled) R.string.notification_watching else R.string.notification_waiting
        // Ongoing, so the driver cannot swipe it away while the service runs.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(context.getString(text))
            .setOngoing(true)
            .build()
        // The fixed id replaces the earlier notification.
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
    }
}
