/*
 * Refers to an instance by its numeric identifier alone.
 */
package webview

class InstanceRef(val identifier: Long)
