// Stand-in for the Flutter embedding's basic-message handler type (the Flutter engine can't be had here).
package plugin

import transport.ReplyCallback

fun interface MessageReceiver {
    fun handleMessage(message: Any?, reply: ReplyCallback)
}
