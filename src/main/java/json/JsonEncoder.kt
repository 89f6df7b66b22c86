/*
 * encode dispatches on the value's runtime type and recurses into collections and into registered
 * object encoders, which call add to write named fields inside the object that encode opened.
 * Output is buffered by the JsonWriter until finish flushes it.
 */
package json

import android.util.JsonWriter
import java.io.Writer

/**
 * Writes JSON to [writer]. Strings, numbers and collections are written as such;
 * other values go to the encoder registered for their class, else to [defaultEncoder].
 */
@Suppress("UNCHECKED_CAST")
class JsonEncoder(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, Encoder<*>>,
    private val valueEncoders: Map<Class<*>, Encoder<*>>,
    private val defaultEncoder: Encoder<Any>,
    private val skipNulls: Boolean
) {
    private val json = JsonWriter(writer)

    fun encode(value: Any?): JsonEncoder {
        when (value) {
            // Null is written as JSON null; skipping nulls applies only to named fields in add.
            null -> json.nullValue()
            is String -> json.value(value)
            is Number -> json.value(value)
            is Collection<*> -> {
                json.beginArray()
                value.forEach { encode(it) }
                json.endArray()
            }
            else -> {
                // Lookup is by exact class, so a subclass of a registered class falls through to
                // the value encoders or the default. Booleans and maps also land here and need an
                // encoder.
                val objectEncoder = objectEncoders[value.javaClass] as Encoder<Any>?
                if (objectEncoder != null) {
                    // Object encoders only write fields; the begin and end calls here make each
                    // one produce a complete JSON object.
                    json.beginObject()
                    objectEncoder.encode(value, this)
                    json.endObject()
                } else {
                    (valueEncoders[value.javaClass] as Encoder<Any>? ?: defaultEncoder).encode(value, this)
                }
            }
        }
        return this
    }

    fun add(name: String, value: Any?): JsonEncoder {
        // With skipNulls the name is also left out, so the field is absent rather than null.
        if (value == null && skipNulls) return this
        json.name(name)
        return encode(value)
    }

    fun finish() {
        json.flush()
    }
}
