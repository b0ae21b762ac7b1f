// Stand-in for the Flutter embedding's message codecs (Flutter is a host program that no registry
// here serves). An encoded buffer holds its bytes before its position, as the embedding's codecs do.
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): T?
}

interface MethodCodec {
    fun encodeMethodCall(methodCall: MethodCall): ByteBuffer
    fun decodeMethodCall(methodCall: ByteBuffer): MethodCall
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer
    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer
    /** Returns the result of a success envelope; throws [FlutterException] for an error envelope. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}

class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

// The bytes end at the position, as the embedding's encoders leave them for the messenger.
internal fun toDirectBuffer(bytes: ByteArray): ByteBuffer =
    ByteBuffer.allocateDirect(bytes.size).put(bytes)
