package json

// Writes a value through the encoder: as object fields (JsonEncoder.add) or as one value (JsonEncoder.encode).
fun interface Encoder<T> {
    fun encode(value: T, encoder: JsonEncoder)
}
