package viewcompat

import android.view.KeyEvent
import android.view.View

// A listener in a view's unhandled-key list; returns true once it has handled the event.
fun interface UnhandledKeyListener {
    fun onUnhandledKey(view: View, event: KeyEvent): Boolean
}
