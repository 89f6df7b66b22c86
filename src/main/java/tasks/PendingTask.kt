/*
 * The read side of a task: the success flag, the error and the result.
 */
package tasks

interface PendingTask {
    fun succeeded(): Boolean
    fun error(): Exception?
    fun result(): Any?
}
