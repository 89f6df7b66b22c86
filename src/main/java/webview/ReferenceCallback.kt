/*
 * Holds an InstanceManagerHolder and adds no behaviour of its own.
 */
package webview

class ReferenceCallback(val holder: InstanceManagerHolder)
