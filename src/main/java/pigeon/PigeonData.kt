/*
 * A value type wrapping a list of fields, compared by list contents.
 */
package pigeon

data class PigeonData(val fields: List<Any?>)
