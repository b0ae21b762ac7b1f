/*
 * Keeps a live session running as a foreground service while the app is in the background, with an
 * ongoing notification, a partial wake lock and an optional floating bubble. Each start intent
 * posts or refreshes the notification, sets the foreground type, takes the wake lock once, and
 * shows the bubble if the companion flags allow it. Only an intent carrying ACTION_HIDE_OVERLAY
 * skips that path and just removes the bubble. Shared state sits in the companion: the running
 * instance in current, the sessionActive and appVisible flags that gate the bubble, and the
 * onAction callback that receives "restore" or "close" when the bubble is tapped.
 */
package com.fenroza.pk_live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Keeps Android's media session (microphone + camera) running after the app is backgrounded.
 */
class MediaSessionService : Service() {
    private var windowManager: WindowManager? = null
    private var overlay: View? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() { super.onCreate(); current = this }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent stops the service at once, with no notification posted.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        if (intent.action == ACTION_HIDE_OVERLAY) { hideOverlay(); return START_NOT_STICKY }
        val channelId = "pk_live_media"
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(channelId, "Active live session", NotificationManager.IMPORTANCE_LOW))
        // The tap intent reopens MainActivity with restoreRoom set to true, and SINGLE_TOP hands
        // it to an existing top instance instead of stacking a new one.
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).putExtra("restoreRoom", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else @Suppress("DEPRECATION") Notification.Builder(this)
        notification.setContentTitle("PK Live session active").setContentText("Tap to return. Leave the room in PK Live to stop.")
            .setSmallIcon(applicationInfo.icon).setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
        // Below API 30 the type is media playback alone. From 30 on, media playback is always declared,
        // and the microphone and camera types are added only when the start intent's extras ask
        // for them.
        val type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            (if (intent.getBooleanExtra("microphone", false)) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
            (if (intent.getBooleanExtra("camera", false)) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        try {
            // The fixed id 4071 means each later start command replaces the same notification
            // rather than adding another.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4071, notification.build(), type)
            else startForeground(4071, notification.build())
            // The lock is taken only once per instance and is not reference counted, so the single
            // release in onDestroy frees it however many start commands arrived; acquire() has no
            // timeout and holds until then.
            if (wakeLock == null) {
                wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PKLive:MediaSession").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
            if (sessionActive && !appVisible) showOverlay()
        } catch (e: Exception) { Log.e("PKLiveSession", "Cannot start media service", e); stopSelf() }
        return START_NOT_STICKY
    }

    fun showOverlay() {
        // Returns early while no session is active, while the app is visible, without overlay
        // permission, or when a bubble already exists, so at most one bubble is ever added.
        if (!sessionActive || appVisible || !Settings.canDrawOverlays(this) || overlay != null) return
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val scale = resources.displayMetrics.density
        // Sizes are dp converted to pixels. At density 3 the face is 174 px, the close button 78
        // px and the window 192 px, so the close button overlaps the face's top-right corner.
        val size = (58 * scale).toInt(); val close = (26 * scale).toInt(); val withClose = (64 * scale).toInt()
        val root = FrameLayout(this)
        val face = TextView(this).apply { text = "PK"; textSize = 13f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(0xA7, 0x39, 0xEF), Color.rgb(0x4F, 0x26, 0xA8))).apply { shape = GradientDrawable.OVAL; setStroke(2, Color.WHITE) }
        }
        face.setOnClickListener { hideOverlay(); onAction?.invoke("restore") }
        val closeButton = TextView(this).apply { text = "×"; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(0x27, 0x20, 0x35)) } }
        closeButton.setOnClickListener { hideOverlay(); onAction?.invoke("close") }
        root.addView(face, FrameLayout.LayoutParams(size, size))
        root.addView(closeButton, FrameLayout.LayoutParams(close, close, Gravity.TOP or Gravity.END))
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // The bubble starts at the right edge with a 12 dp margin, halfway down the screen. At
        // 1080 px width and density 3, x = 1080 - 192 - 36 = 852.
        val params = WindowManager.LayoutParams(withClose, withClose, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.START or Gravity.TOP; x = (resources.displayMetrics.widthPixels - withClose - 12 * scale).toInt(); y = resources.displayMetrics.heightPixels / 2 }
        var startX = 0; var startY = 0; var downX = 0f; var downY = 0f; var moved = false
        // Drag the bubble around; a touch that did not move counts as a click.
        face.setOnTouchListener { view, event -> when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; startX = params.x; startY = params.y; moved = false; true }
            // Horizontal plus vertical travel beyond 8 dp marks the gesture as a drag. The
            // position is clamped on screen with 48 dp kept free at the bottom. The upper bounds
            // are floored at 0, because coerceIn throws on an empty range.
            MotionEvent.ACTION_MOVE -> { val dx = event.rawX - downX; val dy = event.rawY - downY; if (kotlin.math.abs(dx) + kotlin.math.abs(dy) > 8 * scale) moved = true; params.x = (startX + dx.toInt()).coerceIn(0, (resources.displayMetrics.widthPixels - withClose).coerceAtLeast(0)); params.y = (startY + dy.toInt()).coerceIn(0, (resources.displayMetrics.heightPixels - withClose - (48 * scale).toInt()).coerceAtLeast(0)); try { windowManager?.updateViewLayout(root, params) } catch (_: Exception) {}; true }
            // Every listed event is consumed, so the click handler runs only through performClick,
            // and only when the finger did not move.
            MotionEvent.ACTION_UP -> { if (!moved) view.performClick(); true }
            else -> false
        } }
        // overlay is set only after addView succeeds, so a failed add leaves showOverlay free to
        // try again.
        try { windowManager?.addView(root, params); overlay = root } catch (_: Exception) {}
    }

    /**
     * Removal errors are ignored and the reference is always cleared, so a later showOverlay can
     * build a new bubble.
     */
    fun hideOverlay() { overlay?.let { try { windowManager?.removeView(it) } catch (_: Exception) {} }; overlay = null }
    override fun onTaskRemoved(rootIntent: Intent?) { stopSelf(); super.onTaskRemoved(rootIntent) }
    /**
     * current is cleared first, then the bubble is removed and the wake lock released if it is
     * still held.
     */
    override fun onDestroy() { current = null; hideOverlay(); wakeLock?.takeIf { it.isHeld }?.release(); wakeLock = null; super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_SHOW_OVERLAY = "pk_live.SHOW_OVERLAY"
        const val ACTION_HIDE_OVERLAY = "pk_live.HIDE_OVERLAY"
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no instance exists.
         */
        var current: MediaSessionService? = null
            private set
        var onAction: ((String) -> Unit)? = null
        /**
         * Both flags are read by onStartCommand and showOverlay.
         */
        var sessionActive = false
        var appVisible = true
    }
}
