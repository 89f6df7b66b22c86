/*
 * Holds a task outcome that is set through succeed, fail or cancel and read through PendingTask;
 * those setters and the PendingTask reads share one lock.
 */
package tasks

class CompletedTask : PendingTask {
    val lock = Any()
    var complete = false
        private set
    var canceled = false
        private set
    var exception: Exception? = null
        private set
    var result: Any? = null
        private set

    fun succeed(value: Any?) = finish { result = value }

    fun fail(error: Exception) = finish { exception = error }

    fun cancel() = finish { canceled = true }

    /**
     * complete is set in the same locked block as the outcome, so locked readers see both
     * together.
     */
    private fun finish(outcome: () -> Unit) {
        synchronized(lock) {
            outcome()
            complete = true
        }
    }

    /**
     * Reports false for a task that is canceled, failed or not yet finished.
     */
    override fun succeeded(): Boolean = synchronized(lock) { complete && !canceled && exception == null }

    override fun error(): Exception? = synchronized(lock) { exception }

    override fun result(): Any? = synchronized(lock) { result }
}
