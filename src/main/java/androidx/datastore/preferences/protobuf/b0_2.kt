package androidx.datastore.preferences.protobuf

import collection.EntryCursor
import collection.SimpleIndexedMap

class b0_2(private val map: SimpleIndexedMap<*, *>) : AbstractSet<Map.Entry<Any?, Any?>>() {
    override val size: Int
        get() = map.keyList.size

    override fun iterator(): EntryCursor = EntryCursor(map)
}
