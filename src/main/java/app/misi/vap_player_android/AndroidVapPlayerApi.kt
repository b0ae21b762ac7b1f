/*
 * Exposes four player operations to Flutter by registering one message handler per operation on a
 * binary messenger. Each handler unpacks its arguments from the incoming list and calls the
 * matching method of the supplied implementation. It then replies with a one-element list holding
 * the result, or null for methods with no return value. If the call throws, it replies with the
 * list that MessagesPigeonUtils.wrapError builds instead. Passing a null implementation clears the
 * handlers on the same four channel names. All channels share one codec, built on first use.
 */
package app.misi.vap_player_android

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 */
interface AndroidVapPlayerApi {
    /**
     * SDK 初始化
     */
    fun initialize()
    /**
     * 创建 PlatformView 模式播放器，返回 playerId
     */
    fun createForPlatformView(options: PlatformCreationOptions): Long
    /**
     * 创建 Texture 模式播放器，返回 playerId + textureId
     */
    fun createForTextureView(options: PlatformCreationOptions): TexturePlayerIds
    /**
     * 销毁播放器
     */
    fun dispose(playerId: Long)

    companion object {
        /** The codec used by AndroidVapPlayerApi. */
        val codec: MessageCodec<Any?> by lazy {
            // Built on first access and then reused by every channel that setUp creates. The
            // argument casts in the handlers only succeed if this codec decodes values to those
            // exact classes.
            MessagesPigeonCodec()
        }
        /**
         * Sets up an instance of `AndroidVapPlayerApi` to handle messages through the `binaryMessenger`.
         * Passing a `null` `api` will unregister the handler.
         */
        @JvmOverloads
        fun setUp(binaryMessenger: BinaryMessenger, api: AndroidVapPlayerApi?, messageChannelSuffix: String = "") {
            // For example, suffix "a" makes the initialize channel name end in "initialize.a",
            // while an empty suffix leaves the name unchanged. Unregistering must pass the same
            // suffix, or a different set of channels gets cleared.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vap_player_android.AndroidVapPlayerApi.initialize$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    // The incoming message is ignored because initialize takes no arguments.
                    channel.setMessageHandler { _, reply ->
                        var wrapped: List<Any?>
                        try {
                            api.initialize()
                            // Success is a list whose only element is null, so the reply is a list
                            // in every case.
                            wrapped = listOf<Any?>(null)
                        } catch (exception: Throwable) {
                            // Catching Throwable turns even Errors into an error reply instead of
                            // letting them escape the handler.
                            wrapped = MessagesPigeonUtils.wrapError(exception)
                        }
                        // Exactly one reply is sent per message, whichever branch ran.
                        reply.reply(wrapped)
                    }
                } else {
                    // After this, messages on this channel no longer reach any implementation.
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vap_player_android.AndroidVapPlayerApi.createForPlatformView$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        // The first element must already be a PlatformCreationOptions. A mismatch
                        // throws ClassCastException here, before the try, so no wrapped error
                        // reply is built.
                        val options = args[0] as PlatformCreationOptions
                        var wrapped: List<Any?>
                        try {
                            // The Long player id returned by the implementation becomes the sole
                            // element of the reply.
                            wrapped = listOf<Any?>(api.createForPlatformView(options))
                        } catch (exception: Throwable) {
                            wrapped = MessagesPigeonUtils.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vap_player_android.AndroidVapPlayerApi.createForTextureView$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val options = args[0] as PlatformCreationOptions
                        var wrapped: List<Any?>
                        try {
                            // The TexturePlayerIds object is placed in the list as it is, so
                            // encoding it is left to the codec.
                            wrapped = listOf<Any?>(api.createForTextureView(options))
                        } catch (exception: Throwable) {
                            wrapped = MessagesPigeonUtils.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vap_player_android.AndroidVapPlayerApi.dispose$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        // The id must arrive as a Long. Any other type fails this cast outside the
                        // try.
                        val playerId = args[0] as Long
                        var wrapped: List<Any?>
                        try {
                            api.dispose(playerId)
                            wrapped = listOf<Any?>(null)
                        } catch (exception: Throwable) {
                            wrapped = MessagesPigeonUtils.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}
