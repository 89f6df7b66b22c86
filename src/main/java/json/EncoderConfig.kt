/*
 * Bundles the encoder maps, the fallback encoder and the null-skipping flag for JsonEncoder.
 */
package json

class EncoderConfig(
    val objectEncoders: Map<Class<*>, Encoder<*>>,
    val valueEncoders: Map<Class<*>, Encoder<*>>,
    val defaultEncoder: Encoder<Any>,
    val skipNulls: Boolean
)
