// Stand-in for the Flutter embedding's BasicMessageChannel (Flutter is a host program that no registry
// here serves): values go through the codec to bytes and over the messenger.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { BinaryMessenger.BinaryReply { bytes -> it.reply(codec.decodeMessage(bytes)) } })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { bytes, reply ->
                it.onMessage(codec.decodeMessage(bytes), Reply { value -> reply.reply(codec.encodeMessage(value)) })
            }
        })
    }

    fun interface MessageHandler<T> { fun onMessage(message: T?, reply: Reply<T>) }
    fun interface Reply<T> { fun reply(reply: T?) }
}
