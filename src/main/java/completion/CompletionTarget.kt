/*
 * Receives a single result value, possibly null, through resumeWith.
 */
package completion

interface CompletionTarget {
    fun resumeWith(value: Any?)
}
