package collection

// The cursor is itself the current entry: next() moves it and returns it.
class EntryCursor(private val map: SimpleIndexedMap<*, *>) : Iterator<Map.Entry<Any?, Any?>>, Map.Entry<Any?, Any?> {
    private var index = -1

    override val key: Any?
        get() = map.keyList[index]

    override val value: Any?
        get() = map.valueList[index]

    override fun hasNext(): Boolean = index + 1 < map.keyList.size

    override fun next(): EntryCursor {
        index++
        return this
    }
}
