// Stand-in for the Flutter embedding's message codec type (the Flutter engine can't be had here).
package channel

interface Codec {
    fun encodeMessage(message: Any?): ByteArray?
    fun decodeMessage(message: ByteArray?): Any?
}
