/*
 * Builds a state from a default platform WindowInsets, whose builder exists from API 29.
 */
package viewcompat

import android.view.WindowInsets

open class InsetsBuilderApi29 : InsetsBuilderBase() {
    override fun build(): WindowInsetsState = WindowInsetsState(WindowInsets.Builder().build())
}
