/*
 * Thrown by LogRequestPayloadEncoder's default encoder for values of unregistered classes.
 */
package encoding

class EncodingException(message: String) : Exception(message)
