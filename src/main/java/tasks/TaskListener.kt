/*
 * Receives a task through handleResult.
 */
package tasks

interface TaskListener {
    fun handleResult(task: PendingTask)
}
