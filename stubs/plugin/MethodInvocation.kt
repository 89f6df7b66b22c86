// Stand-in for the Flutter embedding's method call (the Flutter engine can't be had here).
package plugin

class MethodInvocation(val method: String?, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
