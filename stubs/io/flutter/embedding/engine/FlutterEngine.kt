// Stand-in for the Flutter embedding's FlutterEngine (Flutter is a host program that no registry here
// serves): no Dart VM and no rendering; it holds the messenger, the plugins, the texture registry and
// the platform views, and hands plugins their binding.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val platformViewsController = PlatformViewsController(context, dartExecutor)
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, this, dartExecutor, renderer, platformViewsController.registry))

    fun destroy() {
        plugins.removeAll()
        platformViewsController.onDetachedFromJNI()
    }

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val added = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            if (added.containsKey(plugin.javaClass)) return
            added[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() { added.values.toList().forEach { it.onDetachedFromEngine(binding) }; added.clear() }
    }
}
