/*
 * An exception carrying a Pigeon error code, message and details; its companion turns any
 * throwable into the three-item error reply.
 */
package webview

import android.util.Log
import listutil.ListUtils
import strings.StringUtils

class PigeonException(val code: String, val errorMessage: String?, val details: Any?) : RuntimeException(errorMessage) {
    companion object {
        // The [code, message, details] list that answers a failed Pigeon call.
        @JvmStatic
        fun errorReply(e: Throwable): List<Any?> = if (e is PigeonException) {
            ListUtils.fromArray(arrayOf(e.code, e.errorMessage, e.details))
        } else {
            // Other throwables use their simple class name as the code, toString as the message,
            // and the cause plus the stack trace as the details.
            ListUtils.fromArray(
                arrayOf(e.javaClass.simpleName, e.toString(), StringUtils.concat("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e)))
            )
        }
    }
}
