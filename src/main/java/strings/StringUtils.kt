/*
 * Joins values into one string and reports a failed proxy-instance creation by logging it and
 * resuming the callback with a FailureValue.
 */
package strings

import android.util.Log
import completion.CompletionTarget
import result.FailureValue
import webview.PigeonException

object StringUtils {
    /**
     * joinToString writes null parts as "null".
     */
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    /**
     * Wraps the channel's error fields in a PigeonException before the shared report.
     */
    @JvmStatic
    fun reportChannelError(code: String, message: String, details: Any?, typeName: String, callback: CompletionTarget) =
        reportError(PigeonException(code, message, details), typeName, callback)

    @JvmStatic
    fun reportError(error: Throwable, typeName: String, callback: CompletionTarget) {
        Log.e("PigeonProxyApiRegistrar", "Failed to create new Dart proxy instance of $typeName", error)
        callback.resumeWith(FailureValue(error))
    }
}
