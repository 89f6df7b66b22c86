/*
 * Broadcasts a badge-count update intent that carries the count, this package's name and the class
 * name of its launch activity.
 */
package badge

import android.content.Context
import android.content.Intent
import app.notification.PlatformUtils

object BadgeUpdater {
    @JvmStatic
    @Throws(BadgeException::class)
    fun applyOrThrow(context: Context, count: Int) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        // If the package has no launch intent, this extra is null.
        intent.putExtra("badge_count_class_name", launchIntent?.component?.className)
        PlatformUtils.sendExplicitBroadcast(context, intent)
    }
}
