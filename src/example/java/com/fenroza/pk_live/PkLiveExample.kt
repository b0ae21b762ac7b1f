package com.fenroza.pk_live

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import app.misi.vap_player_android.AndroidVapPlayerApi
import app.misi.vap_player_android.MessagesPigeonCodec
import app.misi.vap_player_android.PlatformCreationOptions
import app.misi.vap_player_android.PlatformResourceType
import app.misi.vap_player_android.PlatformVapResource
import app.misi.vap_player_android.TexturePlayerIds
import app.misi.vap_player_android.VapPlayerAndroidPlugin
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.torsarel.video_effects.VideoEffectsPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * PK Live started as a device would, here in Robolectric (the Android host) with the Flutter stand-in:
 * it launches MainActivity and then does Flutter's part on the channels, as the Dart side would, printing
 * each reply, notification, event and frame. Not a test: it asserts nothing. README, "Start the app".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PkLiveExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        // Launched as the session notification would after the app was closed: back to the room.
        val launch = Intent(app, MainActivity::class.java).putExtra("restoreRoom", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val dart = activity.get().flutterEngine!!.dartExecutor.dart
        println("MainActivity started; plugins: VapPlayerAndroidPlugin, VideoEffectsPlugin")
        val media = channel(dart, "pk_live/media_session")

        // Push alerts.
        val push = channel(dart, "pk_live/push")
        push.ask("createChannel")
        push.ask("show", mapOf("eventId" to "e1", "recipientUid" to "u1", "kind" to "gift", "route" to "/room/7", "body" to "Mia sent you a rose"))
        push.ask("show", mapOf("eventId" to "e2", "recipientUid" to "u1", "kind" to "follow", "body" to "Leo followed you"))
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.activeNotifications.sortedBy { it.tag }.forEach {
            println("notification ${it.tag}: ${it.notification.extras.getString(Notification.EXTRA_TEXT)}")
        }
        push.ask("initial")
        println("tapping notification pk_push_e1")
        activity.newIntent(shadowOf(manager.activeNotifications.first { it.tag == "pk_push_e1" }.notification.contentIntent).savedIntent)

        // A media session: start it, leave the screen, tap the bubble.
        media.ask("start", mapOf("microphone" to true, "camera" to true))
        val service = Robolectric.buildService(MediaSessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println("service in foreground: types ${service.get().foregroundServiceType}, " +
            "\"${shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)}\"")
        println("leaving the screen")
        activity.pause().stop()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        fun bubbles() = windows.views.filter { it.javaClass == FrameLayout::class.java }
        println("bubble shown: ${bubbles().size} overlay window(s); tapping it")
        (bubbles().single() as ViewGroup).getChildAt(0).performClick()
        activity.restart().resume()
        shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, 3) }
        println("back on screen; overlay windows: ${bubbles().size}")
        media.ask("stop")
        service.destroy()

        // VAP players, one in each mode, each playing a file with an image and a text mix source.
        val vap = File(app.cacheDir, "gift.mp4").apply { writeBytes(vapFile()) }
        fun api(method: String, vararg args: Any?): Any? {
            var reply: Any? = null
            BasicMessageChannel(dart, "dev.flutter.pigeon.vap_player_android.AndroidVapPlayerApi.$method", AndroidVapPlayerApi.codec)
                .send(args.toList()) { reply = it }
            println("vap $method -> $reply")
            return (reply as List<*>)[0]
        }
        api("initialize")
        val viewPlayer = api("createForPlatformView", PlatformCreationOptions(vap.path)) as Long
        val params = StandardMessageCodec.INSTANCE.encodeMessage(viewPlayer)!!.let { ByteArray(it.position()).also { b -> it.flip(); it.get(b) } }
        channel(dart, "flutter/platform_views").ask("create", mapOf("id" to 1, "viewType" to VapPlayerAndroidPlugin.VIEW_TYPE, "params" to params))
        play(dart, viewPlayer)
        val texturePlayer = (api("createForTextureView", PlatformCreationOptions(vap.path)) as TexturePlayerIds).playerId
        play(dart, texturePlayer)
        api("dispose", viewPlayer)
        api("dispose", texturePlayer)

        // Video effects: lipstick and background blur on two camera frames.
        val effects = channel(dart, "video_effects")
        effects.ask("tracking", mapOf("modelAssetPath" to "face_landmarker.task", "syncAllowed" to true))
        effects.ask("segmenter", mapOf("model" to "selfie_segmenter.tflite", "multiclass" to false))
        effects.ask("face", mapOf("lipstick" to 0xFFD01030L, "lipstickOpacity" to 0.9))
        effects.ask("blur", mapOf("amount" to 1.0))
        val face = javaClass.getResourceAsStream("/com/torsarel/video_effects/face_uv.txt")!!.bufferedReader().readLines()[1]
            .trim().split(" ").map { it.toFloat() }.toFloatArray()
        FaceLandmarker.handOver(face)
        // The binary selfie model's class 0 is the person: here the face's box, widened to the bottom.
        ImageSegmenter.handOver(ByteArray(N * N) { i -> if (person(i)) 0 else 1 }, N, N)
        println("MediaPipe stand-in given a face (${face.size / 2} points) and a person mask")
        val processor = VideoEffectsPlugin.activeProcessor!!
        var n = 0
        var frame: VideoFrame? = null
        // The sink gets each frame while it is alive: it is counted there.
        processor.setSink { out -> changed(frame!!, out).let { (person, wall) -> println("frame $n: pixels changed: $person in the person, $wall in the background") } }
        for (i in 1..2) {
            n = i; frame = cameraFrame(i)
            processor.onFrameCaptured(frame)
            // The segmenter works off the frame thread: its mask is ready for the next frame.
            val end = System.currentTimeMillis() + 5000
            while (processor.segmenter.isBusy() && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        effects.ask("debugInfo")
        FaceLandmarker.handOver(null); ImageSegmenter.handOver(null)

        activity.pause().stop().destroy()
        println("MainActivity left")
    }

    /** A channel on the Dart end that prints what the platform sends it. */
    private fun channel(dart: BinaryMessenger, name: String) = MethodChannel(dart, name).also {
        it.setMethodCallHandler { call, result -> println("$name <- ${call.method} ${call.arguments}"); result.success(null) }
    }

    private fun MethodChannel.ask(method: String, args: Any? = null) = invokeMethod(method, args, object : MethodChannel.Result {
        override fun success(result: Any?) = println("$method -> ${(result as? ByteArray)?.let { "${it.size} bytes" } ?: result}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode $errorMessage")
        override fun notImplemented() = println("$method -> not implemented")
    })

    /** Answers the player's mix sources and listens to its events, as Dart's side of the player does. */
    private fun play(dart: BinaryMessenger, player: Long) {
        BasicMessageChannel(dart, "vap_player_android/resources/$player", AndroidVapPlayerApi.codec).setMessageHandler { message, reply ->
            val resource = message as PlatformVapResource
            println("vap player $player asks for $resource")
            reply.reply(if (resource.type == PlatformResourceType.IMAGE) png() else "Mia")
        }
        val events = "vap_player_android/events/$player"
        val codec = StandardMethodCodec(MessagesPigeonCodec())
        dart.setMessageHandler(events) { message, reply -> println("vap player $player event ${codec.decodeEnvelope(message!!)}"); reply.reply(null) }
        MethodChannel(dart, events, codec).invokeMethod("listen", null)
    }

    private fun png() = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, 16, 16, IntArray(256) { 0xFFE0A030.toInt() }, 0, 16) }, "png", it)
    }.toByteArray()

    /** An MP4 whose "vapc" box holds the VAP config with one image and one text mix source. */
    private fun vapFile(): ByteArray {
        val config = """{"info":{"v":2,"f":60,"w":375,"h":667,"videoW":752,"videoH":672,"fps":30,"isVapx":1},""" +
            """"src":[{"srcId":"1","srcType":"img","srcTag":"avatar"},{"srcId":"2","srcType":"txt","srcTag":"name"}]}"""
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { data ->
            listOf("ftyp" to ByteArray(16), "vapc" to config.toByteArray(), "mdat" to ByteArray(64)).forEach { (type, body) ->
                data.writeInt(8 + body.size); data.writeBytes(type); data.write(body)
            }
        }
        return out.toByteArray()
    }

    /** An N x N I420 camera frame: skin-toned in the middle, a striped wall around it. */
    private fun cameraFrame(n: Int): VideoFrame {
        val y = ByteBuffer.allocateDirect(N * N); val u = ByteBuffer.allocateDirect(N * N / 4); val v = ByteBuffer.allocateDirect(N * N / 4)
        for (r in 0 until N) for (c in 0 until N) y.put(r * N + c, (if (c in N / 8 until N * 7 / 8) 170 else if ((c / 4) % 2 == 0) 60 else 200).toByte())
        for (i in 0 until N * N / 4) { u.put(i, 110.toByte()); v.put(i, 150.toByte()) }
        return VideoFrame(JavaI420Buffer.wrap(N, N, y, N, u, N / 2, v, N / 2, null), 0, n * 33_000_000L)
    }

    /** Pixels that changed inside and outside the person mask. */
    private fun changed(input: VideoFrame, output: VideoFrame): Pair<Int, Int> {
        val a = input.buffer as VideoFrame.I420Buffer; val b = output.buffer.toI420()!!
        val count = IntArray(2)
        for (r in 0 until N) for (c in 0 until N) {
            val dy = (a.dataY.get(r * a.strideY + c).toInt() and 0xFF) - (b.dataY.get(r * b.strideY + c).toInt() and 0xFF)
            val dv = (a.dataV.get(r / 2 * a.strideV + c / 2).toInt() and 0xFF) - (b.dataV.get(r / 2 * b.strideV + c / 2).toInt() and 0xFF)
            if (kotlin.math.abs(dy) > 3 || kotlin.math.abs(dv) > 3) count[if (person(r * N + c)) 0 else 1]++
        }
        b.release()
        return count[0] to count[1]
    }

    private fun person(i: Int) = i % N in N / 8 until N * 7 / 8 && i / N >= N / 16

    private companion object { const val N = 256 }
}
