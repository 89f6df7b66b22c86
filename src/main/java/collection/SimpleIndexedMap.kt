/*
 * A map kept as two parallel lists: a key's position in keyList is its value's position in
 * valueList.
 */
package collection

open class SimpleIndexedMap<K, V>(capacity: Int) {
    internal val keyList = ArrayList<K>(capacity)
    internal val valueList = ArrayList<V>(capacity)

    fun isEmpty(): Boolean = keyList.isEmpty()

    fun put(key: K, value: V) {
        // A linear search by equals; an existing key keeps its slot and only its value is
        // replaced.
        val index = keyList.indexOf(key)
        if (index >= 0) {
            valueList[index] = value
        } else {
            keyList.add(key)
            valueList.add(value)
        }
    }
}
