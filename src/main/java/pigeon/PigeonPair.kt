/*
 * A value type holding two values, compared by both of them.
 */
package pigeon

data class PigeonPair(val first: Any?, val second: Any?)
