// Stand-in for the Flutter embedding's MethodChannel (Flutter is a host program that no registry here
// serves): calls and their results go through the method codec to bytes and over the messenger; an
// empty reply means "not implemented", as in Flutter.
package io.flutter.plugin.common

import android.util.Log

class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE,
) {
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), callback?.let {
            BinaryMessenger.BinaryReply { reply ->
                if (reply == null) it.notImplemented()
                else try { it.success(codec.decodeEnvelope(reply)) } catch (e: FlutterException) { it.error(e.code, e.message, e.details) }
            }
        })
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { bytes, reply ->
                val call = codec.decodeMethodCall(bytes!!)
                try {
                    it.onMethodCall(call, object : Result {
                        override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                        override fun notImplemented() = reply.reply(null)
                    })
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#$name", "Failed to handle method call", e)
                    // In this stub the stack trace becomes the error details, unlike Flutter,
                    // which sends null details and carries the stack trace in a separate field of
                    // the error envelope.
                    reply.reply(codec.encodeErrorEnvelope("error", e.message, Log.getStackTraceString(e)))
                }
            }
        })
    }

    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
