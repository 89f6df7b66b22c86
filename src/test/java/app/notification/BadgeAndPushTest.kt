/*
 * Checks notification channel setup, badge publishing and push-message conversion in PlatformUtils
 * under Robolectric. The badge test reads the history through shown(): the count kept in shared
 * preferences, then every badge broadcast sent so far. Each assertion therefore covers all earlier
 * steps too. The push test converts a map to a push message and back, and a received Bundle to a
 * map.
 */
package app.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import messaging.PushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BadgeAndPushTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(NotificationManager::class.java)!!
    private val badgeAction = "android.intent.action.BADGE_COUNT_UPDATE"

    // The stored count, then the count of every badge intent sent so far.
    private fun shown(): List<Int> {
        // Every badge broadcast must carry the same activity class name, so a wrong or missing
        // extra fails here and not at the call that sent it.
        val intents = shadowOf(context).broadcastIntents.filter { it.action == badgeAction }
        assertTrue(intents.all { it.getStringExtra("badge_count_class_name") == "com.talvino.mobile.MainActivity" })
        // A missing stored value reads as -1, so a leading -1 would mean nothing was saved yet.
        return listOf(context.getSharedPreferences("demoshop_badge_prefs", 0).getInt("last_badge_count", -1)) + intents.map { it.getIntExtra("badge_count", -1) }
    }

    @Test
    fun channelsReplaceForeignOnes() {
        // A channel the app doesn't define is made first, so the exact set check below shows that
        // createNotificationChannels removes it.
        nm.createNotificationChannel(NotificationChannel("old", "Old", NotificationManager.IMPORTANCE_LOW))
        PlatformUtils.createNotificationChannels(context)
        assertEquals(setOf("alerts", "calls"), nm.notificationChannels.map { it.id }.toSet())
        val alert = nm.getNotificationChannel("alerts")
        assertEquals("Alertes & Commandes — Demoshop", alert.name)
        assertTrue(alert.canShowBadge() && alert.shouldVibrate() && alert.shouldShowLights())
        val call = nm.getNotificationChannel("calls")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, call.importance)
        assertEquals(Notification.VISIBILITY_PUBLIC, call.lockscreenVisibility)
    }

    @Test
    fun badgeFollowsActiveNotifications() {
        // No launcher receiver: the BadgeException is only logged.
        PlatformUtils.setBadgeCount(context, 1500)
        // Together with the call above: 1500 is broadcast as 999 and -3 as 0, so counts are
        // clamped to 0..999. The stored value is the last one, 0.
        PlatformUtils.setBadgeCount(context, -3)
        assertEquals(listOf(0, 999, 0), shown())

        val launcher = ComponentName("launcher.app", "launcher.app.BadgeReceiver")
        shadowOf(context.packageManager).addReceiverIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForReceiver(launcher, IntentFilter(badgeAction))
        PlatformUtils.createNotificationChannels(context)
        val post = { tag: String, id: Int -> nm.notify(tag, id, Notification.Builder(context, "alerts").setSmallIcon(android.R.drawable.ic_dialog_info).build()) }
        post("Order-1", 1)
        post("chat-1", 2)
        // With null passed, the count comes from the two active notifications, Order-1 and chat-1.
        assertEquals(2, PlatformUtils.resolveBadgeCount(context, null))
        // The stored count is now 2, and two more broadcasts of 2 have been sent since the
        // receiver was registered.
        assertEquals(listOf(2, 999, 0, 2, 2), shown())

        post("order-2", 3)
        // ORDER removes both Order-1 and order-2, whatever their case. The returned 1 is the count
        // still active (chat-1), not the number cancelled.
        assertEquals(1, PlatformUtils.cancelNotificationsWithTags(context, listOf("ORDER")))
        assertEquals(listOf("chat-1"), nm.activeNotifications.map { it.tag })
        // The stored count follows to 1, and two more broadcasts of 1 are added to the history.
        assertEquals(listOf(1, 999, 0, 2, 2, 1, 1), shown())
    }

    @Test
    fun pushMessageRoundTrip() {
        // The collapse_key inside data is expected to drop out of the data map on the way back,
        // leaving only order.
        val data = mapOf("order" to "42", "collapse_key" to "spoof")
        val fields = mapOf("to" to "topic/news", "collapseKey" to "k", "messageId" to "m1", "messageType" to "chat", "ttl" to 60)
        val map = PlatformUtils.pushMessageToMap(PlatformUtils.toPushMessage(mapOf("message" to fields + ("data" to data))))
        // Each top-level field, including the Int ttl of 60, comes back under its own key with the
        // same value.
        assertEquals(fields, fields.mapValues { map[it.key] })
        assertEquals(mapOf("order" to "42"), map["data"])
        assertEquals(null, map["notification"])
        // An empty recipient is rejected when the message is built.
        assertThrows(IllegalArgumentException::class.java) { PlatformUtils.toPushMessage(mapOf("message" to mapOf("to" to ""))) }

        val received = Bundle()
        // Keys are set as a delivered message carries them: google.ttl holds text that isn't a
        // number, and the title's localisation args are a JSON array in a string.
        for ((key, value) in mapOf("google.ttl" to "soon", "gcm.n.title" to "Hi", "gcm.n.title_loc_args" to "[\"a\",\"b\"]", "gcm.n.tag" to "order-7", "gcm.n.notification_count" to "3", "gcm.n.link" to "https://x.test/o")) received.putString(key, value)
        val withNotification = PlatformUtils.pushMessageToMap(PushMessage(received))
        // A ttl that can't be parsed reads as 0.
        assertEquals(0, withNotification["ttl"])
        val android = mapOf("tag" to "order-7", "count" to 3, "link" to "https://x.test/o")
        // Notification keys lose their prefix and the loc args become a list. Tag, count (parsed
        // to Int 3) and link are grouped under android.
        assertEquals(mapOf("title" to "Hi", "titleLocArgs" to listOf("a", "b"), "android" to android), withNotification["notification"])
    }
}
