// Stand-in for the Flutter embedding's platform views (Flutter is a host program that no registry here
// serves): the Dart end creates and disposes views on the "flutter/platform_views" channel, as Flutter
// does; a view's creation parameters arrive as bytes in its factory's codec.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(private val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
    fun getCreateArgsCodec(): MessageCodec<Any?>? = createArgsCodec
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

class PlatformViewsController(private val context: Context, messenger: BinaryMessenger) {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()
    private val channel = MethodChannel(messenger, "flutter/platform_views")
    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    init {
        channel.setMethodCallHandler { call, result ->
            val id = call.argument<Int>("id")!!
            when (call.method) {
                "create" -> {
                    val factory = factories[call.argument<String>("viewType")]
                        ?: return@setMethodCallHandler result.error("error", "No factory for view type ${call.argument<String>("viewType")}", null)
                    val params = call.argument<ByteArray>("params")?.let { bytes ->
                        factory.getCreateArgsCodec()?.decodeMessage(ByteBuffer.wrap(bytes))
                    }
                    views[id] = factory.create(context, id, params)
                    result.success(id)
                }
                "dispose" -> { views.remove(id)?.dispose(); result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    /** Stand-in only: the view created under [id], for the Dart end to look at. */
    fun viewOf(id: Int): PlatformView? = views[id]

    fun onDetachedFromJNI() {
        views.values.forEach { it.dispose() }
        views.clear()
        channel.setMethodCallHandler(null)
    }
}
