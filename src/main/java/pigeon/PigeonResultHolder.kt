package pigeon

import transport.ReplyCallback
import webview.PigeonException
import java.util.concurrent.CancellationException

class PigeonResultHolder(val variant: Int, val values: MutableList<Any?>, val reply: ReplyCallback) {
    // A canceled task fails without an error of its own.
    fun fail(error: Throwable?) = reply.handleReply(PigeonException.errorReply(error ?: CancellationException("Task is already canceled.")))
}
