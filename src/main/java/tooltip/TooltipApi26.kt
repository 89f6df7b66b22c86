/*
 * Sets a view's platform tooltip text, an API 26 property; null removes the tooltip.
 */
package tooltip

import android.view.View

object TooltipApi26 {
    fun setText(view: View, text: CharSequence?) {
        view.tooltipText = text
    }
}
