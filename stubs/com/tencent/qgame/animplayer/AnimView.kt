// Stand-in for Tencent VAP's AnimView and AnimConfig (a video-animation renderer that no registry here
// serves). It draws nothing: startPlay reads the file's VAP config (the JSON in its "vapc" box), hands
// it to the listener, asks IFetchResource for each mix source and, once all are answered, reports
// start, complete, releases the sources and reports destroy. A file without a readable config gives
// onFailed.
package com.tencent.qgame.animplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout
import com.tencent.qgame.animplayer.inter.IAnimListener
import com.tencent.qgame.animplayer.inter.IFetchResource
import com.tencent.qgame.animplayer.mix.Resource
import com.tencent.qgame.animplayer.mix.Src
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile

class AnimConfig {
    var width = 0
    var height = 0
    var videoWidth = 0
    var videoHeight = 0
    var totalFrames = 0
    var fps = 0
    var isMix = false
}

class AnimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), TextureView.SurfaceTextureListener {
    private var listener: IAnimListener? = null
    private var fetch: IFetchResource? = null
    private var plays = 0

    /** Stand-in only: the mix sources of the last play, with what IFetchResource gave them. */
    var resources: List<Resource> = emptyList()
        private set

    fun setAnimListener(animListener: IAnimListener?) { listener = animListener }
    fun setFetchResource(resourceRequest: IFetchResource?) { fetch = resourceRequest }

    /** Drops what is left of the current play. */
    fun stopPlay() { plays++ }

    fun startPlay(file: File) {
        val play = ++plays
        val config = AnimConfig()
        try {
            val json = JSONObject(readVapc(file))
            val info = json.getJSONObject("info")
            config.width = info.getInt("w")
            config.height = info.getInt("h")
            config.videoWidth = info.getInt("videoW")
            config.videoHeight = info.getInt("videoH")
            config.totalFrames = info.getInt("f")
            config.fps = info.getInt("fps")
            config.isMix = info.optInt("isVapx") == 1
            val src = json.optJSONArray("src") ?: JSONArray()
            resources = List(src.length()) { i ->
                val s = src.getJSONObject(i)
                Resource(s.getString("srcId"), Src.SrcType.of(s.getString("srcType")), s.optString("srcTag"))
            }
        } catch (e: Exception) {
            listener?.onFailed(ERROR_TYPE_PARSE_CONFIG, "vapc config: $e")
            return
        }
        if (listener?.onVideoConfigReady(config) == false) return
        // One step per source and one for the loop itself, so the play goes on once all are answered.
        var pending = resources.size + 1
        val step = { if (--pending == 0 && play == plays) finish() }
        for (r in resources) {
            val request = fetch
            when {
                request == null -> step()
                r.type == Src.SrcType.IMG -> request.fetchImage(r) { r.bitmap = it; step() }
                r.type == Src.SrcType.TXT -> request.fetchText(r) { r.text = it; step() }
                else -> step()
            }
        }
        step()
    }

    private fun finish() {
        listener?.onVideoStart()
        listener?.onVideoComplete()
        fetch?.releaseResource(resources)
        listener?.onVideoDestroy()
    }

    // The MP4 top-level boxes (32-bit size, 4-byte type; size 1 means a 64-bit size follows).
    private fun readVapc(file: File): String {
        RandomAccessFile(file, "r").use { f ->
            while (true) {
                val start = f.filePointer
                var size = f.readInt().toLong() and 0xffffffffL
                val type = String(ByteArray(4).also { f.readFully(it) }, Charsets.US_ASCII)
                if (size == 1L) size = f.readLong()
                val head = f.filePointer - start
                require(size >= head) { "bad box size $size" }
                if (type == "vapc") return String(ByteArray((size - head).toInt()).also { f.readFully(it) }, Charsets.UTF_8)
                f.seek(start + size)
            }
        }
    }

    // The texture the animation would be drawn into; this stand-in draws nothing.
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    private companion object {
        const val ERROR_TYPE_PARSE_CONFIG = 10005
    }
}
