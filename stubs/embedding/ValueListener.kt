// Stand-in for the Flutter embedding's event sink that a flow is forwarded to (the Flutter engine can't be had here).
package embedding

fun interface ValueListener {
    fun onValue(value: Any?)
}
