/*
 * A shared, immutable empty list, exposed to Java as a static field.
 */
package listutil

object EmptyItems {
    @JvmField
    val instance: List<Nothing> = emptyList()
}
