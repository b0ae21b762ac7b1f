/*
 * Exercises MainActivity's two method channels under Robolectric, standing in as the Dart side of
 * the activity's engine. On pk_live/push, push extras from launch and new intents reach Dart,
 * "show" posts a notification only when POST_NOTIFICATIONS is granted, and "cancelPush" clears
 * only the notifications it tagged. On pk_live/media_session, "start" launches
 * MediaSessionService; the tests check its foreground types, wake lock and overlay bubble while
 * the activity is stopped, and its teardown on "stop", on task removal or on a null intent. Each
 * call the platform makes on a channel opened with dart() is answered with success and appended to
 * got in order.
 */
package com.fenroza.pk_live

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<Pair<String, Any?>>()

    // A channel on the Dart end of the activity's engine; calls from the platform are recorded in `got`.
    private fun dart(activity: MainActivity, name: String) = MethodChannel(activity.flutterEngine!!.dartExecutor.dart, name)
        .also { it.setMethodCallHandler { call, result -> got += call.method to call.arguments; result.success(null) } }

    /**
     * out starts as "notImplemented" and notImplemented() leaves it, while error() stores the
     * code, so one return value tells the three outcomes apart. It is read right after
     * invokeMethod, which only works because the reply comes back synchronously.
     */
    private fun MethodChannel.call(method: String, args: Any? = null): Any? {
        var out: Any? = "notImplemented"
        invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { out = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { out = errorCode }
            override fun notImplemented() {}
        })
        return out
    }

    /**
     * Launch extras lose their pk_push_ prefix; "initial" hands them over once and then returns
     * null.
     */
    @Test fun launchAndNewIntentsHandPushFieldsToDart() {
        val launch = Intent(app, MainActivity::class.java).putExtra("pk_push_recipientUid", "u1").putExtra("pk_push_eventId", "e1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val push = dart(controller.get(), "pk_live/push")
        assertEquals(mapOf("recipientUid" to "u1", "eventId" to "e1"), push.call("initial"))
        assertNull(push.call("initial"))
        assertEquals("notImplemented", push.call("nope"))
        // A new intent with push extras is forwarded to Dart as "opened". One carrying only
        // pk_push_kind forwards nothing, so got keeps one entry.
        controller.newIntent(Intent().putExtra("pk_push_recipientUid", "u2").putExtra("pk_push_kind", "gift"))
        assertEquals(listOf("opened" to mapOf("recipientUid" to "u2", "kind" to "gift")), got)
        controller.newIntent(Intent().putExtra("pk_push_kind", "gift"))
        assertEquals(1, got.size)
    }

    @Test fun showPostsTaggedNotificationsOnlyWithPermissionAndCancelPushRemovesOnlyThose() {
        val push = dart(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "pk_live/push")
        val manager = app.getSystemService(NotificationManager::class.java)
        val args = mapOf("eventId" to "e7", "body" to "New gift", "recipientUid" to "u1", "route" to "/room/3", "other" to "x")
        // Without the permission, show replies null and posts nothing.
        assertNull(push.call("show", args))
        assertEquals(0, manager.activeNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push.call("show", args)
        val posted = manager.activeNotifications.single()
        // The tag is "pk_push_" plus the eventId, which is what cancelPush matches on.
        assertEquals("pk_push_e7", posted.tag)
        assertEquals("New gift", posted.notification.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Only eventId, recipientUid and route ride along in the open intent; body and the unknown
        // "other" key are dropped.
        assertEquals(setOf("pk_push_eventId", "pk_push_recipientUid", "pk_push_route"), open.extras!!.keySet())
        assertEquals("/room/3", open.getStringExtra("pk_push_route"))
        // A notification outside the pk_push_ tag must survive cancelPush.
        manager.notify("other", 1, Notification.Builder(app, "pk_live_alerts").setSmallIcon(R.drawable.ic_stat_pk_live).build())
        push.call("cancelPush")
        assertEquals(listOf("other"), manager.activeNotifications.map { it.tag })
    }

    @Test fun mediaSessionRunsInForegroundShowsBubbleOffScreenAndStops() {
        // Overlay permission is granted so the service can add its bubble window.
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val media = dart(controller.get(), "pk_live/media_session")
        assertEquals("notImplemented", media.call("pause"))
        media.call("start", mapOf("microphone" to true, "camera" to false))
        assertTrue(MediaSessionService.sessionActive)
        // Robolectric runs no services: each started intent is handed to the service as the system would.
        val service = Robolectric.buildService(MediaSessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The types follow the start arguments: microphone true adds the microphone type, and
        // camera false adds none.
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        assertEquals(types, service.get().foregroundServiceType)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Bubbles are found as plain FrameLayout windows; below, child 0 is clicked to restore and
        // child 1 to close.
        fun bubbles() = windows.views.filter { it.javaClass == FrameLayout::class.java }
        // Stopping the activity must start the service with ACTION_SHOW_OVERLAY, which is fed in
        // by hand; the foreground types must be unchanged afterwards and exactly one bubble must
        // show.
        fun offScreen(): ViewGroup {
            controller.pause().stop()
            assertFalse(MediaSessionService.appVisible)
            service.withIntent(shadowOf(app).nextStartedService.also { assertEquals(MediaSessionService.ACTION_SHOW_OVERLAY, it.action) }).startCommand(0, 2)
            assertEquals(types, service.get().foregroundServiceType)
            return bubbles().single() as ViewGroup
        }
        // Restarting the activity must send ACTION_HIDE_OVERLAY, which removes the bubble.
        fun onScreen() {
            controller.restart().resume()
            assertTrue(MediaSessionService.appVisible)
            service.withIntent(shadowOf(app).nextStartedService.also { assertEquals(MediaSessionService.ACTION_HIDE_OVERLAY, it.action) }).startCommand(0, 3)
            assertTrue(bubbles().isEmpty())
        }
        offScreen()
        onScreen()
        // Restore tells Dart, brings MainActivity back and removes the bubble on its own.
        offScreen().getChildAt(0).performClick()
        assertEquals(listOf("action" to "restore"), got)
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertTrue(bubbles().isEmpty())
        onScreen()
        offScreen().getChildAt(1).performClick()
        assertEquals("action" to "close", got.last())
        // The service's notification brings the app back with restoreRoom.
        controller.newIntent(shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent)
        assertEquals("restoreRoom" to null, got.last())
        // stop clears sessionActive and stops the service; the wake lock is released only once the
        // service is destroyed.
        media.call("stop")
        assertFalse(MediaSessionService.sessionActive)
        assertEquals(MediaSessionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(lock.isHeld)
        controller.restart()
        // With the session stopped, returning to the activity starts nothing.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun aServiceThatEndedOnItsOwnIsNotStartedAgainByLeavingOrReturning() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val media = dart(controller.get(), "pk_live/media_session")
        media.call("start", mapOf("microphone" to true, "camera" to true))
        val service = Robolectric.buildService(MediaSessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Removing the task makes the service stop itself, and the activity's later stop and
        // resume must not start it again.
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        controller.pause().stop().restart().resume()
        assertNull(shadowOf(app).nextStartedService)
        media.call("stop")
    }

    @Test fun nullStartIntentStopsTheService() {
        // The system may hand onStartCommand a null intent (ServiceController always passes one).
        val service = Robolectric.buildService(MediaSessionService::class.java).create().get().apply { onStartCommand(null, 0, 1) }
        // The service stops before ever posting a foreground notification.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
