/*
 * Maps identifiers to instances; handle refuses an identifier that is already in use, so an
 * identifier must be removed before it is reused.
 */
package webview

class InstanceManager : InstanceRegistry {
    private val instances = HashMap<Long, Any>()

    operator fun get(identifier: Long): Any? = instances[identifier]

    fun remove(identifier: Long): Any? = instances.remove(identifier)

    fun clear() = instances.clear()

    override fun handle(identifier: Long, instance: Any) {
        // require throws IllegalArgumentException and leaves the existing instance in place.
        require(identifier !in instances) { "Identifier is already in use: $identifier" }
        instances[identifier] = instance
    }
}
