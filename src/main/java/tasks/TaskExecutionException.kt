/*
 * An unchecked exception that carries another exception as its cause.
 */
package tasks

class TaskExecutionException(cause: Exception) : RuntimeException(cause)
