/*
 * Holds a PigeonRegistrar and adds no behaviour of its own.
 */
package webview

class ProxyApiRegistrar(val registrar: PigeonRegistrar)
