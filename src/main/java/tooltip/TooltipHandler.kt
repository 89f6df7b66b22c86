/*
 * Each handler registers itself on its anchor. Hovering schedules show after the long-press
 * timeout, and a long press shows the tooltip at once. The companion tracks one pending handler,
 * whose delayed show is cancelled when it is replaced, and one active handler, whose popup is
 * dismissed when another tooltip shows.
 */
package tooltip

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

// Shows text beside its anchor on a long press, or after the pointer hovers over it a moment.
class TooltipHandler(val anchor: View, private val text: CharSequence?) : View.OnLongClickListener, View.OnHoverListener {
    private val showRunnable = Runnable { show() }
    private var popup: PopupWindow? = null

    init {
        anchor.setOnLongClickListener(this)
        anchor.setOnHoverListener(this)
    }

    override fun onLongClick(v: View): Boolean {
        show()
        return true
    }

    override fun onHover(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Repeated move events do not reschedule a handler that is already pending or showing.
            MotionEvent.ACTION_HOVER_MOVE -> if (popup == null && pending !== this) setPending(this)
            MotionEvent.ACTION_HOVER_EXIT -> hide()
        }
        // Returning false leaves hover events to the view's other handling.
        return false
    }

    private fun show() {
        // A long press cancels this handler's delayed show, so a second popup does not open.
        if (pending === this) setPending(null)
        // Dismisses the tooltip already on screen, including this handler's own.
        active?.hide()
        active = this
        val label = TextView(anchor.context)
        label.text = text
        popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Placed below the anchor, aligned to its bottom-left corner.
        popup!!.showAsDropDown(anchor)
    }

    fun hide() {
        popup?.dismiss()
        popup = null
        if (active === this) active = null
        if (pending === this) setPending(null)
    }

    companion object {
        var pending: TooltipHandler? = null
            private set
        var active: TooltipHandler? = null
            private set

        @JvmStatic
        fun setPending(handler: TooltipHandler?) {
            // Cancels the old handler's delayed show before replacing it.
            pending?.let { it.anchor.removeCallbacks(it.showRunnable) }
            pending = handler
            handler?.anchor?.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout().toLong())
        }
    }
}
