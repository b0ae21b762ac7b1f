// Stand-in for the Flutter embedding's DartExecutor (Flutter is a host program that no registry here
// serves). It is the platform end of the messenger; `dart` is the other end, where the Dart program
// would be: a test or the example sends on it what Dart would. Each message's bytes are copied into a
// fresh buffer, as they would cross to the engine, and delivered at once on the calling thread. As in
// Flutter, what the platform sends before Dart listens on a channel waits until it does.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DartExecutor : BinaryMessenger {
    private val handlers = listOf(HashMap<String, BinaryMessenger.BinaryMessageHandler>(), HashMap())
    private val waiting = HashMap<String, MutableList<() -> Unit>>()

    /** Stand-in only: the Dart end of the messenger. */
    val dart: BinaryMessenger = End(DART)
    private val platform = End(PLATFORM)
    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) = platform.send(channel, message, callback)
    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) = platform.setMessageHandler(channel, handler)

    private inner class End(private val side: Int) : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val bytes = cross(message)
            val deliver = { handlers[1 - side].getValue(channel).onMessage(bytes) { reply -> callback?.reply(cross(reply)) } }
            when {
                handlers[1 - side].containsKey(channel) -> deliver()
                side == PLATFORM -> waiting.getOrPut(channel) { ArrayList() }.add(deliver)
                else -> callback?.reply(null)
            }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) { handlers[side].remove(channel); return }
            handlers[side][channel] = handler
            if (side == DART) waiting.remove(channel)?.forEach { it() }
        }

        // The bytes before the sender's position, in a new direct buffer read from the start.
        private fun cross(bytes: ByteBuffer?): ByteBuffer? {
            if (bytes == null) return null
            val copy = ByteBuffer.allocateDirect(bytes.position()).order(ByteOrder.nativeOrder())
            copy.put(bytes.duplicate().flip() as ByteBuffer).rewind()
            return copy
        }
    }

    private companion object {
        const val PLATFORM = 0
        const val DART = 1
    }
}
