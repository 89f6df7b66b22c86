/*
 * Wraps platform window insets; null when the base builder made it.
 */
package viewcompat

import android.view.WindowInsets

class WindowInsetsState(val insets: WindowInsets?)
