/*
 * Returns a view's leading and trailing edge, and the parent's content size, along the chosen axis
 * in pixels.
 */
package orientation

import android.view.View
import android.view.ViewGroup

// Measures views along one axis of a scrolling parent.
class AxisHelper(private val parent: ViewGroup, private val vertical: Boolean) {
    fun startOf(view: View): Int = if (vertical) view.top else view.left

    fun endOf(view: View): Int = if (vertical) view.bottom else view.right

    /**
     * Padding is excluded; for example, a height of 1000 with padding 20 and 30 gives 950.
     */
    fun totalSpace(): Int =
        if (vertical) parent.height - parent.paddingTop - parent.paddingBottom else parent.width - parent.paddingLeft - parent.paddingRight
}
