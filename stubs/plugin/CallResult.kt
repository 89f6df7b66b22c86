// Stand-in for the Flutter embedding's method-call result type (the Flutter engine can't be had here).
package plugin

interface CallResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}
