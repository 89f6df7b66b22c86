/*
 * Wraps an array as a fixed-size list backed by that array.
 */
package listutil

object ListUtils {
    @JvmStatic
    fun <T> fromArray(array: Array<T>): List<T> = array.asList()
}
