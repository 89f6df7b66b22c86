// Stand-in for the Flutter engine's binary messenger (the Flutter engine can't be had here): the
// platform registers a handler per channel name; the Dart side (the start, a test) sends to a name.
package channel

class Messenger {
    fun interface Handler {
        fun onMessage(message: ByteArray?, reply: (ByteArray?) -> Unit)
    }

    private val handlers = HashMap<String, Handler>()

    // Dart's listener for platform-to-Dart messages; while none listens they are kept in sentToDart.
    var dartListener: ((String, ByteArray?) -> Unit)? = null
    val sentToDart = ArrayList<Pair<String, ByteArray?>>()

    fun setMessageHandler(channel: String, handler: Handler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // Dart to platform: the reply's bytes, or null when nothing handles the name or nothing replied.
    fun send(channel: String, message: ByteArray?): ByteArray? {
        var answer: ByteArray? = null
        handlers[channel]?.onMessage(message) { answer = it }
        return answer
    }

    fun sendToDart(channel: String, message: ByteArray?) {
        val listener = dartListener
        if (listener != null) listener(channel, message) else sentToDart.add(channel to message)
    }
}
