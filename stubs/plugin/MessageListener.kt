// Stand-in for the Flutter embedding's method-call handler type (the Flutter engine can't be had here).
package plugin

fun interface MessageListener {
    fun onMethodCall(methodCall: MethodInvocation, result: CallResult)
}
