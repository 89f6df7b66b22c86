/*
 * Forwards single-byte and buffered reads to the wrapped input stream.
 */
package messaging

import java.io.InputStream

class ReadableStream(private val input: InputStream) {
    fun read(buf: ByteArray, off: Int, len: Int): Int = input.read(buf, off, len)

    fun read(): Int = input.read()
}
