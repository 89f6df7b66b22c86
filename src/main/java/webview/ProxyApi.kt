/*
 * Wraps an optional PigeonRegistrar, which ViewApiHandler unwraps with !! before use.
 */
package webview

class ProxyApi(val registrar: PigeonRegistrar?)
