/*
 * Reports how many child views the wrapped parent currently holds.
 */
package recycler

import android.view.ViewGroup

class ScrollLayoutManager(private val parent: ViewGroup) {
    fun childCount(): Int = parent.childCount
}
