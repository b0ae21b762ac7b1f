package app.misi.vap_player_android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener
import com.tencent.qgame.animplayer.inter.IFetchResource
import com.tencent.qgame.animplayer.mix.Resource
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.view.TextureRegistry
import java.io.File

/**
 * VAP players behind [AndroidVapPlayerApi]. For the player with id N, Flutter uses:
 * - "vap_player_android/events/N": an event channel (StandardMethodCodec over the Pigeon codec). Its
 *   "listen" starts the play; each event is a [PlatformVapEvent].
 * - "vap_player_android/resources/N": a message channel (Pigeon codec) on which the player sends each
 *   mix source as a [PlatformVapResource]; the reply is the image's encoded bytes (IMAGE) or the text
 *   (TEXT), or null for none.
 * - platform-view mode: the view type [VIEW_TYPE], with the player id as creation params
 *   (StandardMessageCodec).
 */
class VapPlayerAndroidPlugin : FlutterPlugin, AndroidVapPlayerApi {
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    private val players = HashMap<Long, Player>()
    private var nextId = 0L
    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        AndroidVapPlayerApi.setUp(binding.binaryMessenger, this)
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
                val view = players.getValue((args as Number).toLong()).view
                // The player, not the platform view, owns the AnimView: dispose(playerId) releases it.
                return object : PlatformView {
                    override fun getView() = view
                    override fun dispose() {}
                }
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AndroidVapPlayerApi.setUp(binding.binaryMessenger, null)
        initialize()
    }

    override fun initialize() {
        players.values.forEach { it.release() }
        players.clear()
    }

    override fun createForPlatformView(options: PlatformCreationOptions): Long = Player(options, null).id

    override fun createForTextureView(options: PlatformCreationOptions): TexturePlayerIds {
        val texture = binding.textureRegistry.createSurfaceTexture()
        return TexturePlayerIds(Player(options, texture).id, texture.id())
    }

    override fun dispose(playerId: Long) {
        players.remove(playerId)?.release() ?: throw FlutterError("unknown_player", "No player with id $playerId")
    }

    // VAP calls back on its own threads; channels are used on the main thread.
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    private inner class Player(
        options: PlatformCreationOptions,
        private val texture: TextureRegistry.SurfaceTextureEntry?,
    ) : IAnimListener, IFetchResource {
        val id = nextId++
        val view = AnimView(binding.applicationContext)
        private val eventsName = "vap_player_android/events/$id"
        private val events = MethodChannel(binding.binaryMessenger, eventsName, EVENT_CODEC)
        private val fetches = BasicMessageChannel<Any?>(binding.binaryMessenger, "vap_player_android/resources/$id", AndroidVapPlayerApi.codec)
        private var listening = false

        init {
            players[id] = this
            view.setAnimListener(this)
            view.setFetchResource(this)
            // Texture mode: VAP draws into the entry's SurfaceTexture in place of a TextureView's; its buffer
            // stays 1x1 until the config gives the animation's size.
            texture?.let { view.onSurfaceTextureAvailable(it.surfaceTexture(), 1, 1) }
            events.setMethodCallHandler { call, result ->
                listening = call.method == "listen"
                result.success(null)
                if (listening) view.startPlay(File(options.filePath))
            }
        }

        fun release() {
            view.stopPlay()
            events.setMethodCallHandler(null)
            texture?.release()
        }

        private fun send(event: PlatformVapEvent) = onMain {
            if (listening) binding.binaryMessenger.send(eventsName, EVENT_CODEC.encodeSuccessEnvelope(event))
        }

        override fun onVideoConfigReady(config: AnimConfig): Boolean {
            // The texture takes the animation's size.
            texture?.surfaceTexture()?.let {
                it.setDefaultBufferSize(config.width, config.height)
                view.onSurfaceTextureSizeChanged(it, config.width, config.height)
            }
            send(ConfigReadyEvent(config.width.toLong(), config.height.toLong(), config.videoWidth.toLong(),
                config.videoHeight.toLong(), config.totalFrames.toLong(), config.fps.toLong(), config.isMix))
            return true
        }

        override fun onVideoStart() {}
        override fun onVideoComplete() = send(CompletedEvent())
        override fun onVideoDestroy() = send(DestroyedEvent())
        override fun onFailed(errorType: Int, errorMsg: String?) = send(FailedEvent(errorType.toLong(), errorMsg))

        override fun fetchImage(resource: Resource, result: (Bitmap?) -> Unit) =
            ask(resource) { reply -> result((reply as? ByteArray)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }) }

        override fun fetchText(resource: Resource, result: (String?) -> Unit) = ask(resource) { result(it as? String) }

        override fun releaseResource(resources: List<Resource>) = resources.forEach { it.bitmap?.recycle() }

        private fun ask(resource: Resource, answer: (Any?) -> Unit) = onMain { fetches.send(resource.toPlatform()) { answer(it) } }
    }

    companion object {
        const val VIEW_TYPE = "vap_player_android/anim_view"
        private val EVENT_CODEC = StandardMethodCodec(MessagesPigeonCodec())
    }
}
