// Stand-in for the Flutter embedding's method-call result, under the names that Pigeon code calls.
package channels

import plugin.CallResult

interface PigeonResultCallback : CallResult {
    fun sendSuccess(result: Any?) = success(result)
    fun sendError(errorCode: String, errorMessage: String?, errorDetails: Any?) = error(errorCode, errorMessage, errorDetails)
    fun sendNotImplemented() = notImplemented()
}
