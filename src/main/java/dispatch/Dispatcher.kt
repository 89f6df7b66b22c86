/*
 * Maps a task source to some target object, possibly null.
 */
package dispatch

import runtime.TaskSource

interface Dispatcher {
    fun getTarget(container: TaskSource): Any?
}
