/*
 * Reports the item count that was fixed when the state was created.
 */
package recycler

class ScrollState(private val count: Int) {
    fun itemCount(): Int = count
}
