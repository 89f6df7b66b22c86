/*
 * Keeps the device awake while a notification intent is handled: startWakefulIntent acquires a
 * partial wake lock and tags the intent with its id, and completeIntent releases the lock stored
 * under that id.
 */
package messaging

import android.content.Context
import android.content.Intent
import android.os.PowerManager

object NotificationIntentHandler {
    private const val EXTRA_WAKE_LOCK_ID = "messaging.wake_lock_id"
    private val wakeLocks = HashMap<Int, PowerManager.WakeLock>()
    private var nextId = 1

    fun startWakefulIntent(context: Context, intent: Intent) {
        val wakeLock = context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "messaging:notification")
        // Without reference counting, a single release ends the lock.
        wakeLock.setReferenceCounted(false)
        // The 60-second timeout releases the lock even if completeIntent is not called.
        wakeLock.acquire(60_000)
        synchronized(wakeLocks) {
            intent.putExtra(EXTRA_WAKE_LOCK_ID, nextId)
            wakeLocks[nextId++] = wakeLock
        }
    }

    fun completeIntent(intent: Intent) {
        // A missing extra reads as 0, while ids start at 1, so no lock matches.
        val id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0)
        synchronized(wakeLocks) { wakeLocks.remove(id) }?.release()
    }
}
