package collection

import androidx.datastore.preferences.protobuf.b0_2

class IndexedArrayMap<K, V>(capacity: Int) : SimpleIndexedMap<K, V>(capacity) {
    val entries: b0_2
        get() = b0_2(this)

    fun clear() {
        keyList.clear()
        valueList.clear()
    }

    fun putAll(from: Map<out K, V>) {
        for ((key, value) in from) put(key, value)
    }
}
