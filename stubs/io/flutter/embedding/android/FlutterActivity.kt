// Stand-in for the Flutter embedding's FlutterActivity (Flutter is a host program that no registry here
// serves): an Activity that makes a FlutterEngine when created, lets the app configure it, and cleans
// it up and destroys it when destroyed. It shows an empty view where Flutter would draw.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it); it.destroy() }
        flutterEngine = null
        super.onDestroy()
    }
}
