/*
 * Runs View scroll and scroll-bar calls, chosen by index, on a view looked up by id in the
 * registrar's instance manager.
 */
package webview

import android.view.View
import android.view.WindowInsets

class ViewApiHandler(val proxyApi: ProxyApi, val index: Int) : PigeonHandler() {
    override fun call(args: List<*>): Any? {
        // args[0] is the instance id. A null registrar or a non-View instance throws, and
        // PigeonHandler turns that into an error reply.
        val view = proxyApi.registrar!!.instanceManager[args[0] as Long] as View
        // Integers arrive as Long and are narrowed with toInt. Index 2 replies [scrollX, scrollY]
        // and the others reply null. Any index above 5 installs a listener that answers every
        // insets dispatch with an empty WindowInsets.
        when (index) {
            0 -> view.scrollTo((args[1] as Long).toInt(), (args[2] as Long).toInt())
            1 -> view.scrollBy((args[1] as Long).toInt(), (args[2] as Long).toInt())
            2 -> return listOf(view.scrollX.toLong(), view.scrollY.toLong())
            3 -> view.isVerticalScrollBarEnabled = args[1] as Boolean
            4 -> view.isHorizontalScrollBarEnabled = args[1] as Boolean
            5 -> view.overScrollMode = (args[1] as Long).toInt()
            else -> view.setOnApplyWindowInsetsListener { _, _ -> WindowInsets.Builder().build() }
        }
        return null
    }
}
