package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/**
 * The capturer's frame processor: camera frame → pixels (GPU grade + readback for texture frames,
 * I420 otherwise) at the size FrameWorkBudget allows → face / segment / pose detection →
 * BackgroundBlur and FaceEffects → an I420 frame to the sink. Frames pass through while no effect is on.
 */
class VideoEffectsProcessor(context: Context) : VideoProcessor {
    val fx = FaceEffects()
    val blur = BackgroundBlur()
    val grade = GlGrade()
    val cpu = CpuEffects()
    val face = FaceLandmarks(context)
    val segmenter = SelfieSegmenter(context)
    val pose = PoseLandmarks(context)
    /** A filter LUT / the skin LUT pair is set on [grade]. */
    @Volatile var lut = false
    @Volatile var skinLuts = false

    private val budget = FrameWorkBudget()
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile private var sink: VideoSink? = null
    @Volatile private var closed = false
    private var rgb = IntArray(0)
    private var lastTsNs = 0L
    // Detector inputs, one per detector (async ones hold theirs until their result): face async,
    // segmenter, pose, face sync.
    private val inputs = arrayOfNulls<Bitmap>(4)

    private val gradeTint = GradeTintRef(cpu)

    override fun setSink(sink: VideoSink?) { this.sink = sink }
    override fun onCapturerStarted(success: Boolean) {}
    // WebRTC calls this on the capture thread, which owns the GL context; a restarted capture rebuilds the GL state.
    override fun onCapturerStopped() { grade.dispose() }

    private fun gradeOn() = grade.smoothing > 0f || grade.clarity != 0f || grade.whitening > 0f ||
        grade.skinToneShift != 0f || lut || skinLuts

    @Synchronized override fun onFrameCaptured(frame: VideoFrame) {
        val sink = sink ?: return
        val buf = frame.buffer
        val tex = buf as? VideoFrame.TextureBuffer
        if (closed || !fx.hasActiveEffect() && !blur.hasEffect() && !(tex != null && gradeOn())) {
            budget.idle(); return sink.onFrame(frame)
        }
        val t0 = System.nanoTime()
        val long = max(buf.width, buf.height)
        val edge = budget.edgeFor(long, MAX_EDGE)
        val w = max(2, buf.width * edge / long and 1.inv()); val h = max(2, buf.height * edge / long and 1.inv())
        if (rgb.size != w * h) rgb = IntArray(w * h)
        val graded = tex != null && (tex.cropAndScale(0, 0, tex.width, tex.height, w, h) as VideoFrame.TextureBuffer)
            .let { try { grade.renderToPixels(it, rgb) } finally { it.release() } }
        if (!graded) {
            val i420 = buf.toI420() ?: return sink.onFrame(frame)
            try { toArgb(i420, w, h) } finally { i420.release() }
        }
        for (i in rgb.indices) rgb[i] = rgb[i] or OPAQUE
        val ts = frame.timestampNs / 1_000_000; val rot = frame.rotation
        if (fx.hasActiveEffect()) {
            if (face.syncDesired()) {
                // The sync input follows FaceLandmarks' detect-size rung.
                val s = max(face.syncDetectLong.toFloat() / max(w, h), face.syncDetectMinShort.toFloat() / min(w, h))
                val b = input(3, w, h)
                face.detectSync(if (s < 1f) Bitmap.createScaledBitmap(b, (w * s).toInt(), (h * s).toInt(), true) else b, ts, rot)
            } else if (face.isBusy()) face.noteBusyDrop() else face.detect(input(0, w, h), ts, rot)
        }
        if (blur.hasEffect()) {
            segmenter.prepare(executor)
            if (!segmenter.isBusy()) segmenter.detect(input(1, w, h), ts, rot)
        }
        pose.prepare(executor)
        if (!pose.isBusy) pose.detect(input(2, w, h), ts, rot)
        val snap = face.predicted(ts)
        face.lastDrawAgeMs = snap?.let { (ts - it.detectTsMs).toFloat() } ?: -1f
        grade.faceWidthPx = snap?.let { hypot((it.xy[908] - it.xy[468]) * w, (it.xy[909] - it.xy[469]) * h) } ?: 0f
        blur.apply(rgb, w, h, segmenter.snapshot(), rot)
        fx.trackingSync = face.syncActive()
        // Makeup colours follow the grade only on pixels that went through it.
        fx.gradeTint = if (graded) gradeTint else null
        if (snap != null) fx.draw(rgb, w, h, snap)
        val out = VideoFrame(toI420(w, h), rot, frame.timestampNs)
        try { sink.onFrame(out) } finally { out.release() }
        budget.record((System.nanoTime() - t0) / 1e6, if (lastTsNs == 0L) 33.3 else (frame.timestampNs - lastTsNs) / 1e6, edge)
        lastTsNs = frame.timestampNs
    }

    private fun input(i: Int, w: Int, h: Int): Bitmap {
        val b = inputs[i]?.takeIf { it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { inputs[i] = it }
        return b.apply { setPixels(rgb, 0, w, 0, 0, w, h) }
    }

    // BT.601 video-range I420 → 0x00RRGGBB, nearest-sampled to w x h.
    private fun toArgb(b: VideoFrame.I420Buffer, w: Int, h: Int) {
        val yp = b.dataY; val up = b.dataU; val vp = b.dataV
        for (y in 0 until h) {
            val sy = y * b.height / h
            for (x in 0 until w) {
                val sx = x * b.width / w
                val c = 298 * ((yp.get(sy * b.strideY + sx).toInt() and 0xFF) - 16) + 128
                val d = (up.get(sy / 2 * b.strideU + sx / 2).toInt() and 0xFF) - 128
                val e = (vp.get(sy / 2 * b.strideV + sx / 2).toInt() and 0xFF) - 128
                rgb[y * w + x] = (((c + 409 * e) shr 8).coerceIn(0, 255) shl 16) or
                    (((c - 100 * d - 208 * e) shr 8).coerceIn(0, 255) shl 8) or ((c + 516 * d) shr 8).coerceIn(0, 255)
            }
        }
    }

    // 0x..RRGGBB → BT.601 video-range I420; chroma from each 2x2 block's top-left pixel.
    private fun toI420(w: Int, h: Int): JavaI420Buffer {
        val cw = (w + 1) / 2; val ch = (h + 1) / 2
        val yp = ByteBuffer.allocateDirect(w * h); val up = ByteBuffer.allocateDirect(cw * ch); val vp = ByteBuffer.allocateDirect(cw * ch)
        for (y in 0 until h) for (x in 0 until w) {
            val p = rgb[y * w + x]; val r = p shr 16 and 0xFF; val g = p shr 8 and 0xFF; val bl = p and 0xFF
            yp.put(y * w + x, (((66 * r + 129 * g + 25 * bl + 128) shr 8) + 16).toByte())
            if (x % 2 == 0 && y % 2 == 0) {
                up.put(y / 2 * cw + x / 2, (((-38 * r - 74 * g + 112 * bl + 128) shr 8) + 128).toByte())
                vp.put(y / 2 * cw + x / 2, (((112 * r - 94 * g - 18 * bl + 128) shr 8) + 128).toByte())
            }
        }
        return JavaI420Buffer.wrap(w, h, yp, w, up, cw, vp, cw, null)
    }

    /** Closes every model; later frames pass through. */
    fun close() {
        closed = true
        face.close(); segmenter.close(); pose.close()
        executor.shutdown()
        // Waits for a frame being drawn; later frames pass through without touching fx.
        synchronized(this) { fx.dispose() }
    }

    companion object {
        private const val MAX_EDGE = 1280
        private const val OPAQUE = 0xFF shl 24
    }
}
