/*
 * Holds one PigeonRegistrar, exposed as registrar.
 */
package webview

class InstanceManagerHolder(val registrar: PigeonRegistrar)
