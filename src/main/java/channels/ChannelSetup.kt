/*
 * Builds the two notification channels the app keeps, alerts and calls, both at high importance,
 * and turns on their lights, vibration, badge and public lock-screen display. cleanUpChannels
 * deletes every registered channel whose id is neither of these two, so any channel the app
 * creates must use one of them to survive it.
 */
package channels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

object ChannelSetup {
    private const val ALERT_CHANNEL_ID = "alerts"
    private const val CALL_CHANNEL_ID = "calls"

    @JvmStatic
    fun cleanUpChannels(nm: NotificationManager) {
        nm.notificationChannels.filter { it.id != ALERT_CHANNEL_ID && it.id != CALL_CHANNEL_ID }.forEach { nm.deleteNotificationChannel(it.id) }
    }

    /**
     * The channel is only built here; it takes effect once passed to
     * NotificationManager.createNotificationChannel.
     */
    @JvmStatic
    fun createAlertChannel(name: String): NotificationChannel = NotificationChannel(ALERT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)

    @JvmStatic
    fun createCallChannel(name: String): NotificationChannel = NotificationChannel(CALL_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)

    @JvmStatic
    fun applyLights(channel: NotificationChannel) {
        channel.enableLights(true)
    }

    @JvmStatic
    fun applyVibration(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    @JvmStatic
    fun applyBadge(channel: NotificationChannel) {
        channel.setShowBadge(true)
    }

    @JvmStatic
    fun applyLockscreen(channel: NotificationChannel) {
        // Public visibility shows the full notification on the lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
