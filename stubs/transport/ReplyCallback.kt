// Stand-in for the Flutter embedding's message reply type (the Flutter engine can't be had here).
package transport

fun interface ReplyCallback {
    fun handleReply(reply: Any?)
}
