/*
 * Registers an instance under a numeric identifier.
 */
package webview

interface InstanceRegistry {
    fun handle(identifier: Long, instance: Any)
}
