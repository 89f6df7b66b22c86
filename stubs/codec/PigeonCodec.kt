// Stand-in for the Flutter embedding's standard message codec (the Flutter engine can't be had here).
package codec

import channel.Codec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * kind is never read; sizes are fixed four-byte big-endian ints, unlike Flutter's
 * StandardMessageCodec, which writes a one-, three- or five-byte size and little-endian values
 * with alignment padding.
 */
class PigeonCodec(val kind: Int) : Codec {
    override fun encodeMessage(message: Any?): ByteArray? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), message)
        return bytes.toByteArray()
    }

    override fun decodeMessage(message: ByteArray?): Any? =
        if (message == null) null else read(DataInputStream(ByteArrayInputStream(message)))

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int -> { out.writeByte(3); out.writeInt(value) }
            is Long -> { out.writeByte(4); out.writeLong(value) }
            is Double -> { out.writeByte(6); out.writeDouble(value) }
            is String -> { out.writeByte(7); writeBytes(out, value.toByteArray()) }
            is ByteArray -> { out.writeByte(8); writeBytes(out, value) }
            is List<*> -> { out.writeByte(12); out.writeInt(value.size); value.forEach { write(out, it) } }
            is Map<*, *> -> {
                out.writeByte(13)
                out.writeInt(value.size)
                value.forEach { (k, v) -> write(out, k); write(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun readBytes(input: DataInputStream) = ByteArray(input.readInt()).also { input.readFully(it) }

    private fun read(input: DataInputStream): Any? = when (val type = input.readByte().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> input.readInt()
        4 -> input.readLong()
        6 -> input.readDouble()
        7 -> String(readBytes(input))
        8 -> readBytes(input)
        12 -> MutableList(input.readInt()) { read(input) }
        13 -> HashMap<Any?, Any?>().also { map -> repeat(input.readInt()) { map[read(input)] = read(input) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }
}
