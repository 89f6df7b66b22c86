// Stand-in for the Flutter embedding's key-event response type (the Flutter engine can't be had here).
package keyevents

fun interface KeyEventListener {
    fun onHandled(handled: Boolean)
}
