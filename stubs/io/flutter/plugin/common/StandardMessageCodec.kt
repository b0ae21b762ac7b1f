// Stand-in for the Flutter embedding's StandardMessageCodec and StandardMethodCodec (Flutter is a host
// program that no registry here serves): Flutter's standard binary format, written from its
// documented layout (type byte, sizes, little-endian values aligned to their width).
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return toDirectBuffer(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.nativeOrder())
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /** A method call or envelope: an optional flag byte, then each value, back to back. */
    internal fun encodeAll(flag: Int?, vararg values: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        flag?.let { stream.write(it) }
        values.forEach { writeValue(stream, it) }
        return toDirectBuffer(stream.toByteArray())
    }

    internal fun decodeAll(buffer: ByteBuffer): List<Any?> {
        buffer.order(ByteOrder.nativeOrder())
        return ArrayList<Any?>().apply { while (buffer.hasRemaining()) add(readValue(buffer)) }
    }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // Flutter's codec writes any CharSequence as a string and a BigInteger as hex text under
        // type 5; this stub handles only String and throws IllegalArgumentException for both.
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> { stream.write(INT); writeNumber(stream, (value as Number).toLong(), 4) }
            is Long -> { stream.write(LONG); writeNumber(stream, value, 8) }
            is Float, is Double -> { stream.write(DOUBLE); writeAlignment(stream, 8); writeNumber(stream, (value as Number).toDouble().toRawBits(), 8) }
            is String -> { stream.write(STRING); writeBytes(stream, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTE_ARRAY); writeBytes(stream, value) }
            is IntArray -> { stream.write(INT_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 4); value.forEach { writeNumber(stream, it.toLong(), 4) } }
            is LongArray -> { stream.write(LONG_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 8); value.forEach { writeNumber(stream, it, 8) } }
            is DoubleArray -> { stream.write(DOUBLE_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 8); value.forEach { writeNumber(stream, it.toRawBits(), 8) } }
            is FloatArray -> { stream.write(FLOAT_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 4); value.forEach { writeNumber(stream, it.toRawBits().toLong(), 4) } }
            is List<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> { stream.write(MAP); writeSize(stream, value.size); value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) } }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Type 5 falls to the else branch and throws here, whereas Flutter decodes it as a BigInteger.
     */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.int
        LONG -> buffer.long
        DOUBLE -> { readAlignment(buffer, 8); buffer.double }
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTE_ARRAY -> readBytes(buffer)
        INT_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); IntArray(n) { buffer.int } }
        LONG_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); LongArray(n) { buffer.long } }
        DOUBLE_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); DoubleArray(n) { buffer.double } }
        FLOAT_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); FloatArray(n) { buffer.float } }
        LIST -> { val n = readSize(buffer); ArrayList<Any?>(n).apply { repeat(n) { add(readValue(buffer)) } } }
        MAP -> { val n = readSize(buffer); HashMap<Any?, Any?>().apply { repeat(n) { put(readValue(buffer), readValue(buffer)) } } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeNumber(stream: ByteArrayOutputStream, bits: Long, width: Int) {
        for (i in 0 until width) stream.write((bits ushr (8 * i)).toInt() and 0xff)
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = when {
        size < 254 -> stream.write(size)
        size <= 0xffff -> { stream.write(254); writeNumber(stream, size.toLong(), 2) }
        else -> { stream.write(255); writeNumber(stream, size.toLong(), 4) }
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) { writeSize(stream, bytes.size); stream.write(bytes, 0, bytes.size) }

    private fun writeAlignment(stream: ByteArrayOutputStream, alignment: Int) {
        val mod = stream.size() % alignment
        if (mod != 0) repeat(alignment - mod) { stream.write(0) }
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val b = buffer.get().toInt() and 0xff) {
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> b
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

    private fun readAlignment(buffer: ByteBuffer, alignment: Int) {
        val mod = buffer.position() % alignment
        if (mod != 0) buffer.position(buffer.position() + alignment - mod)
    }

    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTE_ARRAY = 8
        private const val INT_ARRAY = 9
        private const val LONG_ARRAY = 10
        private const val DOUBLE_ARRAY = 11
        private const val LIST = 12
        private const val MAP = 13
        private const val FLOAT_ARRAY = 14
    }
}

class StandardMethodCodec(private val messageCodec: StandardMessageCodec) : MethodCodec {
    override fun encodeMethodCall(methodCall: MethodCall): ByteBuffer = messageCodec.encodeAll(null, methodCall.method, methodCall.arguments)

    override fun decodeMethodCall(methodCall: ByteBuffer): MethodCall {
        // Flutter reads exactly two values and throws "Method call corrupted" if either is missing
        // or bytes remain; this stub reads every value, so a lone method name gives null arguments
        // and values past the second are dropped.
        val parts = messageCodec.decodeAll(methodCall)
        val method = parts.getOrNull(0) as? String ?: throw IllegalArgumentException("Method call corrupted")
        return MethodCall(method, parts.getOrNull(1))
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer = messageCodec.encodeAll(SUCCESS, result)

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer =
        messageCodec.encodeAll(ERROR, errorCode, errorMessage, errorDetails)

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        envelope.order(ByteOrder.nativeOrder())
        val flag = envelope.get().toInt()
        val parts = messageCodec.decodeAll(envelope)
        if (flag == SUCCESS && parts.size == 1) return parts[0]
        // Flutter throws "Envelope corrupted" when the code is not a String or the message is
        // neither null nor a String; here those casts throw ClassCastException instead.
        if (flag == ERROR && parts.size == 3) throw FlutterException(parts[0] as String, parts[1] as String?, parts[2])
        throw IllegalArgumentException("Envelope corrupted")
    }

    companion object {
        @JvmField val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)
        private const val SUCCESS = 0
        private const val ERROR = 1
    }
}
