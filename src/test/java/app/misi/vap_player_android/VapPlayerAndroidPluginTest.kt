/*
 * Drives VapPlayerAndroidPlugin through a real FlutterEngine under Robolectric. Helpers send
 * pigeon messages on the engine's binary messenger, create platform views, subscribe to per-player
 * event channels and answer resource requests; the tests then compare replies and gathered events.
 * Test files are minimal MP4s written into a temporary folder, holding a vapc box with a JSON
 * config and little else. The helpers read replies and events right after sending, so they rely on
 * the plugin answering before send or invokeMethod returns.
 */
package app.misi.vap_player_android

import com.tencent.qgame.animplayer.AnimView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

// The plugin as the app adds it to its engine; the test plays Dart on the messenger's other end.
@RunWith(RobolectricTestRunner::class)
class VapPlayerAndroidPluginTest {
  @get:Rule val tmp = TemporaryFolder()
  private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).apply { plugins.add(VapPlayerAndroidPlugin()) }
  private val dart = engine.dartExecutor.dart
  private val codec = AndroidVapPlayerApi.codec

  /**
   * A reply is a list: [value] on success, or [code, message, details] on error, as the assertions
   * below read it.
   */
  private fun call(method: String, vararg args: Any?): List<Any?> {
    var reply: List<Any?>? = null
    BasicMessageChannel(dart, "dev.flutter.pigeon.vap_player_android.AndroidVapPlayerApi.$method", codec)
      .send(args.toList()) { reply = it as List<Any?> }
    return reply!!
  }

  /**
   * encodeMessage leaves the buffer's position at its end; flip makes the written bytes readable
   * from zero.
   */
  private fun bytes(buffer: ByteBuffer?): ByteArray = ByteArray(buffer!!.flip().remaining()).also { buffer.get(it) }

  // Shows the player as Flutter shows a platform view, passing its id as creation params.
  private fun showView(playerId: Long, viewId: Int): AnimView {
    val params = bytes(StandardMessageCodec.INSTANCE.encodeMessage(playerId))
    MethodChannel(dart, "flutter/platform_views").invokeMethod("create",
      mapOf("id" to viewId, "viewType" to VapPlayerAndroidPlugin.VIEW_TYPE, "params" to params))
    return engine.platformViewsController.viewOf(viewId)!!.getView() as AnimView
  }

  // Listens as Dart's EventChannel does, and gathers the events.
  private fun listen(playerId: Long): List<Any?> {
    // The handler is set before "listen" is sent, so events the plugin emits during that call are
    // already captured. The returned list is the same one the handler keeps filling.
    val events = ArrayList<Any?>()
    val name = "vap_player_android/events/$playerId"
    val methods = StandardMethodCodec(MessagesPigeonCodec())
    dart.setMessageHandler(name) { message, reply -> events += methods.decodeEnvelope(message!!); reply.reply(null) }
    MethodChannel(dart, name, methods).invokeMethod("listen", null)
    return events
  }

  /**
   * Each box is a 4-byte big-endian size that counts its own 8-byte header, then the 4-character
   * type, then the body. For example, ftyp with a 16-byte body is written with size 24. writeBytes
   * keeps one byte per character.
   */
  private fun mp4(vararg boxes: Pair<String, ByteArray>): String {
    val out = ByteArrayOutputStream()
    DataOutputStream(out).use { data -> boxes.forEach { (type, body) -> data.writeInt(8 + body.size); data.writeBytes(type); data.write(body) } }
    return tmp.newFile().apply { writeBytes(out.toByteArray()) }.path
  }

  /**
   * src is spliced in after the info object. An empty src leaves {"info":{...}}, and a src
   * starting with a comma adds a sibling key.
   */
  private fun vap(src: String = "", isVapx: Int = 0) = mp4("ftyp" to ByteArray(16), "vapc" to
    """{"info":{"v":2,"f":48,"w":300,"h":400,"videoW":608,"videoH":416,"fps":24,"isVapx":$isVapx}$src}""".toByteArray(), "mdat" to ByteArray(32))

  /**
   * Ids come from one sequence shared by both modes, and a second texture player takes the next
   * texture id.
   */
  @Test fun createsInEachModeAndDisposes() {
    val viewPlayer = call("createForPlatformView", PlatformCreationOptions(vap()))[0] as Long
    showView(viewPlayer, 7)
    val texturePlayer = call("createForTextureView", PlatformCreationOptions(vap()))[0] as TexturePlayerIds
    val another = call("createForTextureView", PlatformCreationOptions(vap()))[0] as TexturePlayerIds
    assertEquals(3, setOf(viewPlayer, texturePlayer.playerId, another.playerId).size)
    assertEquals(texturePlayer.textureId + 1, another.textureId)

    assertEquals(listOf(null), call("dispose", viewPlayer))
    val again = call("dispose", viewPlayer)
    assertEquals(listOf("unknown_player", "No player with id $viewPlayer", null), again)
    // A fresh Dart start drops the players of the last one.
    assertEquals(listOf(null), call("initialize"))
    assertEquals("unknown_player", call("dispose", texturePlayer.playerId)[0])
    // After initialize, the dropped player's event channel delivers nothing.
    assertEquals(emptyList<Any?>(), listen(texturePlayer.playerId))
  }

  /**
   * The expected config numbers are the ones vap() writes, and isVapx 0 gives isMix false.
   */
  @Test fun playReportsConfigThenCompletedAndDestroyed() {
    val ids = call("createForTextureView", PlatformCreationOptions(vap()))[0] as TexturePlayerIds
    assertEquals(listOf(ConfigReadyEvent(300, 400, 608, 416, 48, 24, false), CompletedEvent(), DestroyedEvent()), listen(ids.playerId))
  }

  @Test fun fileWithoutConfigFails() {
    // Without a vapc box, the player reports exactly one event, a failure.
    val player = call("createForPlatformView", PlatformCreationOptions(mp4("ftyp" to ByteArray(16), "mdat" to ByteArray(32))))[0] as Long
    val events = listen(player)
    assertTrue(events.single() is FailedEvent)
  }

  @Test fun mixSourcesAreAskedOfDart() {
    // srcType "img" and "txt" map to IMAGE and TEXT, and the requests arrive in the order of the
    // src list.
    val src = ""","src":[{"srcId":"1","srcType":"img","srcTag":"avatar"},{"srcId":"2","srcType":"txt","srcTag":"name"}]"""
    val player = call("createForPlatformView", PlatformCreationOptions(vap(src, isVapx = 1)))[0] as Long
    val view = showView(player, 1)
    // A blank 3x2 ARGB PNG, so the decoded bitmap's size can be checked.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
    val asked = ArrayList<Any?>()
    BasicMessageChannel(dart, "vap_player_android/resources/$player", codec).setMessageHandler { message, reply ->
      asked += message
      reply.reply(if ((message as PlatformVapResource).type == PlatformResourceType.IMAGE) png else "Alice")
    }
    val events = listen(player)

    assertEquals(listOf(PlatformVapResource("1", PlatformResourceType.IMAGE, "avatar"), PlatformVapResource("2", PlatformResourceType.TEXT, "name")), asked)
    assertEquals(true, (events[0] as ConfigReadyEvent).isMix)
    assertEquals(listOf(CompletedEvent(), DestroyedEvent()), events.drop(1))
    val image = view.resources[0].bitmap!!
    assertEquals(3 to 2, image.width to image.height)
    assertTrue(image.isRecycled) // released once the play is over
    assertEquals("Alice", view.resources[1].text)
  }

  /**
   * Covers every message class, including FailedEvent with its message left out.
   */
  @Test fun codecRoundTripsEachClass() {
    val values = listOf(PlatformResourceType.TEXT, PlatformCreationOptions("/a.mp4"), TexturePlayerIds(1, 2),
      PlatformVapResource("1", PlatformResourceType.IMAGE, "t"), ConfigReadyEvent(1, 2, 3, 4, 5, 6, true),
      CompletedEvent(), DestroyedEvent(), FailedEvent(7, "bad"), FailedEvent(8))
    assertEquals(values, codec.decodeMessage(codec.encodeMessage(values)!!.flip()))
  }

  @Test fun throwingCallRepliesWithWrappedError() {
    // The "second" suffix registers this API under channel names ending in ".second". The plugin's
    // own handlers keep serving the unsuffixed names, as the last assertion shows.
    AndroidVapPlayerApi.setUp(engine.dartExecutor, object : AndroidVapPlayerApi {
      override fun initialize() = throw IllegalStateException("boom")
      override fun createForPlatformView(options: PlatformCreationOptions) = TODO()
      override fun createForTextureView(options: PlatformCreationOptions) = TODO()
      override fun dispose(playerId: Long) = TODO()
    }, "second")
    val reply = call("initialize.second")
    // A thrown exception comes back as its simple class name, its toString, and details that begin
    // with the cause and stack trace.
    assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: boom"), reply.take(2))
    assertTrue((reply[2] as String).startsWith("Cause: null, Stacktrace: "))
    assertEquals(listOf(null), call("initialize"))
  }
}
