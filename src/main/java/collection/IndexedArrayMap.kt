/*
 * Adds clearing, bulk insertion through put and a new entry-set view on each access.
 */
package collection

class IndexedArrayMap<K, V>(capacity: Int) : SimpleIndexedMap<K, V>(capacity) {
    val entries: EntrySet
        get() = EntrySet(this)

    fun clear() {
        keyList.clear()
        valueList.clear()
    }

    fun putAll(from: Map<out K, V>) {
        for ((key, value) in from) put(key, value)
    }
}
