// Stand-in for the Flutter embedding's basic message channel (the Flutter engine can't be had here).
package messaging

import channel.Codec
import channel.Messenger
import plugin.MessageReceiver

class PigeonChannel(val messenger: Messenger, val name: String, val codec: Codec, val taskQueue: Any?) {
    fun setHandler(handler: MessageReceiver?) {
        messenger.setMessageHandler(name, handler?.let { receiver ->
            Messenger.Handler { message, reply ->
                receiver.handleMessage(codec.decodeMessage(message)) { reply(codec.encodeMessage(it)) }
            }
        })
    }
}
