/*
 * A marker interface with no members, passed to Dispatcher.getTarget.
 */
package runtime

interface TaskSource
