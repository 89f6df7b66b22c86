package webview

import plugin.MessageReceiver
import transport.ReplyCallback

// Answers a Pigeon call with [result], or with [code, message, details] when it throws.
abstract class PigeonHandler : MessageReceiver {
    abstract fun call(args: List<*>): Any?

    override fun handleMessage(message: Any?, reply: ReplyCallback) {
        val response = try {
            listOf(call((message as List<*>?).orEmpty()))
        } catch (e: Throwable) {
            PigeonException.errorReply(e)
        }
        reply.handleReply(response)
    }
}
