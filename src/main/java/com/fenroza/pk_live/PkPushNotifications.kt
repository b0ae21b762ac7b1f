/*
 * Connects a Flutter method channel to Android notifications for push alerts. attach registers the
 * handler, which can create the alert channel, show an alert, cancel posted alerts, or return the
 * launch intent's push data. Each alert carries selected string fields as "pk_push_" extras on an
 * intent that reopens MainActivity. consume reads those extras back into a map and strips them,
 * and opened() forwards that map to Dart for intents that arrive later.
 */
package com.fenroza.pk_live

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import io.flutter.plugin.common.MethodChannel

/** Shows push alerts as system notifications and reports opened ones over a method channel. */
class PkPushNotifications(private val activity: MainActivity) {
    private val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var channel: MethodChannel? = null
    /**
     * These keys are copied into the tap intent as extras and read back as the map returned to
     * Dart.
     */
    private val fields = listOf("recipientUid", "kind", "eventId", "route", "senderUid")

    fun attach(channel: MethodChannel) {
        this.channel = channel
        // Any exception is reported as PUSH_UNAVAILABLE. "cancelPush" removes only notifications
        // tagged with the "pk_push_" prefix that show uses. Arguments that are not a map are
        // treated as empty.
        channel.setMethodCallHandler { call, result ->
            try { when (call.method) {
                "createChannel" -> { createChannel(); result.success(null) }
                "show" -> { show(call.arguments as? Map<*, *> ?: emptyMap<String, Any>()); result.success(null) }
                "cancelPush" -> { manager.activeNotifications.filter { it.tag?.startsWith("pk_push_") == true }
                    .forEach { manager.cancel(it.tag, it.id) }; result.success(null) }
                "initial" -> result.success(consume(activity.intent))
                else -> result.notImplemented()
            } } catch (_: Exception) { result.error("PUSH_UNAVAILABLE", "Notification action unavailable", null) }
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        manager.createNotificationChannel(
            NotificationChannel("pk_live_alerts", "PK Live alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Messages, connections, profile visits and official updates"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    private fun show(data: Map<*, *>) {
        // On API 33 and later without the notification permission, the alert is dropped, yet the
        // call still reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        createChannel()
        // Data without a string eventId shows nothing.
        val eventId = data["eventId"] as? String ?: return
        // The tag comes from eventId and the id is always 0, so a repeated event replaces its
        // earlier notification.
        val tag = "pk_push_$eventId"
        val intent = Intent(activity, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            fields.forEach { key -> (data[key] as? String)?.let { putExtra("pk_push_$key", it) } }
        }
        // The tag's hash is the request code, so different events usually get separate
        // PendingIntents. On a hash collision, FLAG_UPDATE_CURRENT swaps in the newer extras.
        val open = PendingIntent.getActivity(
            activity, tag.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val item = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(activity, "pk_live_alerts")
        else @Suppress("DEPRECATION") Notification.Builder(activity)
        item.setSmallIcon(R.drawable.ic_stat_pk_live).setContentTitle("PK Live")
            .setContentText(data["body"] as? String ?: "You have a new PK Live alert.")
            .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_MESSAGE)
        // Before API 26, priority and defaults stand in for the channel's high importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            @Suppress("DEPRECATION") item.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
        manager.notify(tag, 0, item.build())
    }

    private fun consume(intent: Intent?): Map<String, String>? {
        // The recipientUid extra marks an intent as coming from a push, and intents without it
        // yield null.
        if (intent?.hasExtra("pk_push_recipientUid") != true) return null
        // Extras are removed after reading, so the same intent is not reported twice.
        return fields.mapNotNull { key ->
            intent.getStringExtra("pk_push_$key")?.let { key to it }
        }.toMap().also { fields.forEach { key -> intent.removeExtra("pk_push_$key") } }
    }

    /**
     * The extras are stripped even when no channel is attached, in which case the data is lost.
     */
    fun opened(intent: Intent) { consume(intent)?.let { channel?.invokeMethod("opened", it) } }
    fun close() { channel?.setMethodCallHandler(null); channel = null }
}
