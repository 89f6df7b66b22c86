/*
 * Reads the activity's current window insets from WindowManager's current window metrics and wraps
 * them in a WindowInsetsState. Callers share the single INSTANCE.
 */
package windowinsets

import android.app.Activity
import android.view.WindowManager
import viewcompat.WindowInsetsState

class InsetsCalculator private constructor() {
    fun currentInsets(activity: Activity): WindowInsetsState =
        WindowInsetsState(activity.getSystemService(WindowManager::class.java)!!.currentWindowMetrics.windowInsets)

    companion object {
        @JvmField
        val INSTANCE = InsetsCalculator()
    }
}
