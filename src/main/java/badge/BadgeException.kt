/*
 * An exception with only a message, declared as thrown by BadgeUpdater.applyOrThrow.
 */
package badge

class BadgeException(message: String) : Exception(message)
