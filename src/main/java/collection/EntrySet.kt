/*
 * A read-only set view of a SimpleIndexedMap; size reads the map on each call.
 */
package collection

class EntrySet(private val map: SimpleIndexedMap<*, *>) : AbstractSet<Map.Entry<Any?, Any?>>() {
    override val size: Int
        get() = map.keyList.size

    override fun iterator(): EntryCursor = EntryCursor(map)
}
