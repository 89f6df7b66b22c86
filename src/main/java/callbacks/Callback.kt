/*
 * A single callback that runs a task and returns any result, possibly null.
 */
package callbacks

interface Callback {
    fun runDatabaseTask(): Any?
}
