/*
 * Supplies a new PigeonCodec(0) on each get call.
 */
package webview

import channel.Codec
import codec.PigeonCodec
import java.util.function.Supplier

object InstanceManagerApi {
    @JvmField
    val codec = Supplier<Codec> { PigeonCodec(0) }
}
