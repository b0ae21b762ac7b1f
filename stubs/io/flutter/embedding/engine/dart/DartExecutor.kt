// Stand-in for the Flutter embedding's DartExecutor (Flutter is a host program that no registry here
// serves). It is the platform end of the messenger; `dart` is the other end, where the Dart program
// would be: a test or the example sends on it what Dart would. Each message's bytes are copied into a
// fresh buffer, as they would cross to the engine, and delivered at once on the calling thread.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DartExecutor : BinaryMessenger {
    private val platformHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** Stand-in only: the Dart end of the messenger. */
    val dart: BinaryMessenger = End(dartHandlers, platformHandlers)
    private val platform = End(platformHandlers, dartHandlers)
    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) = platform.send(channel, message, callback)
    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) = platform.setMessageHandler(channel, handler)

    private class End(
        private val own: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        private val peer: Map<String, BinaryMessenger.BinaryMessageHandler>,
    ) : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peer[channel] ?: return callback?.reply(null) ?: Unit
            handler.onMessage(cross(message)) { reply -> callback?.reply(cross(reply)) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) own.remove(channel) else own[channel] = handler
        }

        // The bytes before the sender's position, in a new direct buffer read from the start.
        private fun cross(bytes: ByteBuffer?): ByteBuffer? {
            if (bytes == null) return null
            val copy = ByteBuffer.allocateDirect(bytes.position()).order(ByteOrder.nativeOrder())
            copy.put(bytes.duplicate().flip() as ByteBuffer).rewind()
            return copy
        }
    }
}
