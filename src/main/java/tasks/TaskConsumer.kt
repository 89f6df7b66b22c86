/*
 * Turns a finished task into a value; it may throw IOException.
 */
package tasks

import java.io.IOException

interface TaskConsumer {
    @Throws(IOException::class)
    fun transform(task: PendingTask): Any
}
