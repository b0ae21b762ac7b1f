package com.fenroza.pk_live

import android.content.Intent
import android.os.Build

import app.misi.vap_player_android.VapPlayerAndroidPlugin
import com.torsarel.video_effects.VideoEffectsPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: registers the plugins, push alerts and the media-session channel. */
class MainActivity : FlutterActivity() {
    private lateinit var push: PkPushNotifications
    private lateinit var media: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VapPlayerAndroidPlugin())
        flutterEngine.plugins.add(VideoEffectsPlugin())
        push = PkPushNotifications(this).apply { attach(MethodChannel(flutterEngine.dartExecutor, "pk_live/push")) }
        media = MethodChannel(flutterEngine.dartExecutor, "pk_live/media_session")
        media.setMethodCallHandler { call, result -> when (call.method) {
            "start" -> {
                val start = Intent(this, MediaSessionService::class.java).putExtra("microphone", call.argument<Boolean>("microphone") == true)
                    .putExtra("camera", call.argument<Boolean>("camera") == true)
                session = start; MediaSessionService.sessionActive = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(start) else startService(start)
                result.success(null)
            }
            "stop" -> { session = null; MediaSessionService.sessionActive = false; stopService(Intent(this, MediaSessionService::class.java)); result.success(null) }
            else -> result.notImplemented()
        } }
        // A tap on the bubble brings the app back to the front as well as telling Dart.
        MediaSessionService.onAction = { action ->
            if (action == "restore") startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            media.invokeMethod("action", action)
        }
        restore(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); push.opened(intent); restore(intent) }
    private fun restore(intent: Intent) { if (intent.getBooleanExtra("restoreRoom", false)) media.invokeMethod("restoreRoom", null) }

    // "On screen" means visible (started); the bubble stands in for the app while it is not.
    override fun onStart() { super.onStart(); MediaSessionService.appVisible = true; overlay(MediaSessionService.ACTION_HIDE_OVERLAY) }
    override fun onStop() { MediaSessionService.appVisible = false; overlay(MediaSessionService.ACTION_SHOW_OVERLAY); super.onStop() }
    // SHOW goes through the service's full start, so it carries the session's microphone/camera extras.
    // Both are sent only while the session's service runs, so a service that ended on its own stays ended.
    private fun overlay(action: String) { session?.takeIf { MediaSessionService.current != null }?.let { startService(Intent(it).setAction(action)) } }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        push.close(); media.setMethodCallHandler(null); MediaSessionService.onAction = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object { private var session: Intent? = null }
}
