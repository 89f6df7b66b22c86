/*
 * Launches MainActivity under Robolectric and checks its notification handling from the outside.
 * It covers channels and the stored badge at launch, dismissal from tapped intents, the
 * Dart-facing method channel, and network changes sent to Dart. Notifications are posted straight
 * into NotificationManager, and results are read back from active notifications and the stored
 * badge count. Dart calls go through a MethodChannel on the engine's messenger, and the replies
 * come back as lists.
 */
package com.talvino.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import codec.PigeonCodec
import plugin.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Posts under channel x, which the test never creates.
     */
    private fun post(id: Int, tag: String) =
        nm.notify(tag, id, Notification.Builder(context, "x").setSmallIcon(android.R.drawable.ic_dialog_info).build())

    /**
     * Sorted so assertions don't depend on the order NotificationManager lists them in.
     */
    private fun tags() = nm.activeNotifications.map { it.tag }.sorted()

    /**
     * -1 means no badge count has been stored.
     */
    private fun badge() = context.getSharedPreferences("demoshop_badge_prefs", 0).getInt("last_badge_count", -1)

    /**
     * Per the assertions below, the reply is [value] on success, [code, message, details] on
     * error, or null when the method isn't handled.
     */
    private fun call(activity: MainActivity, method: String, args: Map<String, Any?>? = null) =
        MethodChannel(activity.flutterEngine.dartExecutor.binaryMessenger, "com.talvino.mobile/notifications")
            .callFromDart(method, args)

    @Test
    fun launchMakesChannelsAndPublishesBadge() {
        post(1, "order-1")
        post(2, "forum-1")
        // Notifications posted before launch are counted, so the stored badge is 2.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(2, nm.notificationChannels.size)
        assertEquals(2, badge())
    }

    @Test
    fun tapDismissesByTagOrMessageId() {
        post(1, "order-1")
        post(2, "msg-7")
        post(3, "forum-1")
        post(4, "order-12")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The tag is trimmed and must match exactly, so order-12 survives.
        controller.newIntent(Intent().putExtra("tag", " order-1 "))
        assertEquals(listOf("forum-1", "msg-7", "order-12"), tags())
        // A message id dismisses the notification whose tag equals it.
        controller.newIntent(Intent().putExtra("google.message_id", "msg-7"))
        assertEquals(listOf("forum-1", "order-12"), tags())
        // The badge follows the two notifications left.
        assertEquals(2, badge())
    }

    @Test
    fun dartCallsOnTheNotificationChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        post(1, "order-1")
        post(2, "order-2")
        post(3, "forum-1")
        post(4, "activity-1")
        assertEquals(listOf(4), call(activity, "getActiveNotificationCount"))
        // syncBadge echoes the given 9, though only 4 are active.
        assertEquals(listOf(9), call(activity, "syncBadge", mapOf("count" to 9)))
        // Without arguments the tag is missing, and the reply is the error triple.
        assertEquals(listOf("INVALID_ARGUMENT", "tag is required", null), call(activity, "dismissNotificationByTag"))
        assertEquals(listOf(null), call(activity, "dismissNotificationByTag", mapOf("tag" to "order-2")))
        // The section name is trimmed before use.
        assertEquals(listOf(2), call(activity, "cancelBySection", mapOf("section" to " Orders ")))
        assertEquals(listOf(1), call(activity, "cancelByTag", mapOf("tag" to "forum-1")))
        assertEquals(listOf(5), call(activity, "setBadgeCount", mapOf("count" to 5)))
        // A negative count falls back to the active count, which is 1 by now.
        assertEquals(listOf(1), call(activity, "setBadgeCount", mapOf("count" to -3)))
        // The reply is the number still active. activity-1 was the last one, so the reply is 0.
        assertEquals(listOf(0), call(activity, "cancelNotification", mapOf("id" to 4, "tag" to "activity-1")))
        post(5, "order-5")
        // updateBadgeCount answers null and stores the active count, 1 for order-5.
        assertEquals(listOf(null), call(activity, "updateBadgeCount"))
        assertEquals(1, badge())
        assertEquals(listOf(0), call(activity, "cancelAllNotifications"))
        assertEquals(0, nm.activeNotifications.size)
        // An unknown method gets no reply list at all.
        assertNull(call(activity, "unknown"))
    }

    @Test
    fun networkChangesReachDartAndCallbackEndsOnDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Every registered callback sees the network lost, then the same network available again.
        cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Idling the main looper runs any posted work before sentToDart is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Each message decodes to a [method, argument] pair.
        val calls = messenger.sentToDart.map { PigeonCodec(0).decodeMessage(it.second) }
        assertEquals(listOf(listOf("onNetworkChanged", false), listOf("onNetworkChanged", true)), calls)
        controller.pause().stop().destroy()
        // Destroying the activity unregisters its network callback.
        assertEquals(0, cm.networkCallbacks.size)
    }
}
