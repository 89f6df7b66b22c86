// Stand-in for the Flutter embedding's method channel (the Flutter engine can't be had here). A call
// crosses the messenger as [method, arguments]; its reply as [value], [code, message, details], or
// no bytes for not implemented.
package plugin

import channel.Messenger
import channels.PigeonResultCallback
import codec.PigeonCodec

class MethodChannel(val messenger: Messenger, val name: String) {
    private val codec = PigeonCodec(0)

    fun setMethodCallHandler(handler: MessageListener?) {
        messenger.setMessageHandler(name, handler?.let { listener ->
            Messenger.Handler { message, reply ->
                val call = codec.decodeMessage(message) as List<*>
                listener.onMethodCall(MethodInvocation(call[0] as String?, call[1]), object : PigeonResultCallback {
                    override fun success(result: Any?) = reply(codec.encodeMessage(listOf(result)))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
                    override fun notImplemented() = reply(null)
                })
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sendToDart(name, codec.encodeMessage(listOf(method, arguments)))
    }

    // Dart's side of a call on this channel: the decoded reply, null when not implemented.
    fun callFromDart(method: String, arguments: Any?): List<*>? =
        codec.decodeMessage(messenger.send(name, codec.encodeMessage(listOf(method, arguments)))) as List<*>?
}
