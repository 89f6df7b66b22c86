/*
 * Pairs a string value with a ProxyApiRegistrar and has no behaviour.
 */
package webview

class StringArgHandler(val value: String, val registrar: ProxyApiRegistrar)
