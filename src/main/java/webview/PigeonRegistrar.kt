/*
 * Holds the context and instance manager; codec() builds a new PigeonCodec(3) on each call.
 */
package webview

import android.content.Context
import channel.Codec
import codec.PigeonCodec

class PigeonRegistrar(val context: Context, val instanceManager: InstanceManager) {
    fun codec(): Codec = PigeonCodec(3)
}
