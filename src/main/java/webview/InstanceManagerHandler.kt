/*
 * Index 0 removes the instance named by the first argument; any other index clears all instances.
 */
package webview

class InstanceManagerHandler(val manager: InstanceManager, val index: Int) : PigeonHandler() {
    override fun call(args: List<*>): Any? {
        if (index == 0) manager.remove(args[0] as Long) else manager.clear()
        return null
    }
}
