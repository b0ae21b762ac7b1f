package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult
import java.nio.ByteOrder
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Person segmentation for background blur.
 *
 * Uses MediaPipe's `ImageSegmenter` in **LIVE_STREAM** mode; each result lands
 * asynchronously in the result callback and is published as the latest mask.
 *
 * Fails closed: if the native segmenter cannot be created (MediaPipe needs
 * arm64-v8a, or API 28+ on 32-bit) the segmenter stays inert and no other effect
 * is affected.
 */
class SelfieSegmenter(private val context: Context) {

    /**
     * Model selection: asset path and whether the model is multiclass.
     * null ⇒ the segmenter stays inert.
     */
    private class ModelSpec(val path: String, val multiclass: Boolean)

    /**
     * Volatile because setModel writes it on the caller's thread while ensure() reads it on the
     * executor. A new model takes effect only when a native segmenter is next created.
     */
    @Volatile private var spec: ModelSpec? = null

    @Volatile private var segmenter: ImageSegmenter? = null
    /**
     * Gate that keeps only one frame in MediaPipe at a time. It is cleared by onResult's finally,
     * by the error listener, or by a failed segmentAsync in detect.
     */
    @Volatile private var inFlight: Boolean = false
    @Volatile private var failed: Boolean = false
    @Volatile private var closed: Boolean = false
    private var loggedInitError: Boolean = false
    // closed/segmenter/activeMulticlass are mutated atomically under this lock so
    // ensure() can never install a MediaPipe instance that close() isn't allowed to
    // destroy.
    private val modelLock = Any()
    private val initScheduled = AtomicBoolean()
    @Volatile private var activeMulticlass: Boolean = false

    // Latest mask (category mask byte[] = 0 background, non-zero = person) + its EMA.
    class MaskSnapshot(
        val mask: ByteArray,
        val width: Int,
        val height: Int,
        val rotationDegrees: Int = 0,
        /** Person-presence byte[0..255] (255 = person), EMA'd. */
        val person: ByteArray = ByteArray(0)
    )
    @Volatile private var latest: MaskSnapshot? = null
    private var emaBuf: FloatArray = FloatArray(0)
    private var probBuf: FloatArray = FloatArray(0)   // reused person-confidence scratch
    private var emaW: Int = 0
    private var emaH: Int = 0
    private var emaRot: Int = 0
    @Volatile private var lastRotation: Int = 0
    // Whether the confidence track is the complement of the category-mask
    // foreground; re-resolved whenever both classes cover more than 1% of pixels.
    private var confInverted: Boolean = false

    /** Sets the model used the next time the native segmenter is created. */
    fun setModel(path: String?, multiclass: Boolean) {
        spec = path?.let { ModelSpec(it, multiclass) }
    }

    fun snapshot(): MaskSnapshot? = latest

    /** True while a frame is in flight or the model is not ready yet. */
    fun isBusy(): Boolean = inFlight || segmenter == null

    /**
     * Creates the native segmenter on [executor], off the render thread. No-op when
     * closed, failed, without a model, already created, or already scheduled.
     */
    fun prepare(executor: Executor) {
        if (closed || failed || spec == null || segmenter != null) return
        // Stops two executor tasks from each creating a native instance. The flag is reset
        // afterwards, so a later prepare can schedule again unless failed or closed is set.
        if (!initScheduled.compareAndSet(false, true)) return
        executor.execute {
            try { ensure() } finally { initScheduled.set(false) }
        }
    }

    /** Fire-and-forget detect of one bitmap (LIVE_STREAM). Drops if busy or not prepared. */
    fun detect(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int = 0) {
        if (closed) return
        val seg = segmenter ?: return
        if (inFlight) return
        // Set before segmentAsync because the result callback may clear it on another thread.
        // Setting it after could overwrite that clear and leave the gate stuck.
        inFlight = true
        // Only 90 and 270 are passed to MediaPipe. A 180 rotation, or any other value, is
        // segmented unrotated and recorded as 0.
        val rot = if (SEG_ROTATE && (rotationDegrees == 90 || rotationDegrees == 270)) rotationDegrees else 0
        // onResult reads this for the snapshot and the EMA reset. That is sound because at most
        // one frame is in flight.
        lastRotation = rot
        try {
            if (rot != 0) {
                val opts = ImageProcessingOptions.builder().setRotationDegrees(rot).build()
                seg.segmentAsync(BitmapImageBuilder(bitmap).build(), opts, timestampMs)
            } else {
                seg.segmentAsync(BitmapImageBuilder(bitmap).build(), timestampMs)
            }
        } catch (t: Throwable) {
            inFlight = false
            Log.w(TAG, "SelfieSegmenter.detect failed", t)
        }
    }

    private fun ensure(): ImageSegmenter? {
        segmenter?.let { return it }
        if (closed || failed) return null
        val active = spec ?: return null   // no model selected → inert
        val path = active.path
        try {
            val base = BaseOptions.builder()
                .setModelAssetPath(path)
                .setDelegate(Delegate.CPU)
                .build()
            val options = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setOutputCategoryMask(true)
                .setOutputConfidenceMasks(true)   // soft probability
                .setResultListener { result, _ ->
                    onResult(result)
                }
                .setErrorListener { error: RuntimeException ->
                    inFlight = false
                    Log.w(TAG, "ImageSegmenter error", error)
                }
                .build()
            // Persistent state (closed / segmenter / activeMulticlass) flips under
            // modelLock so a close racing this create discards the new instance
            // instead of leaking a native segmenter close() won't see.
            val created = ImageSegmenter.createFromOptions(context, options)
            val installed = synchronized(modelLock) {
                if (closed) false
                else { activeMulticlass = active.multiclass; segmenter = created; true }
            }
            // close() won the race, so this instance was never published and must be destroyed
            // here.
            if (!installed) { created.close(); return null }
            Log.i(TAG, "ImageSegmenter created (CPU, LIVE_STREAM) model=$path")
            return created
        } catch (t: Throwable) {
            // This is sticky, so init is never retried after one failure, and prepare becomes a
            // no-op.
            failed = true
            if (!loggedInitError) {
                loggedInitError = true
                Log.e(TAG, "ImageSegmenter init failed → background blur disabled " +
                    "(MediaPipe needs arm64-v8a, or API 28+ on 32-bit). Other effects unaffected.", t)
            }
            return null
        }
    }

    @Synchronized
    private fun onResult(result: ImageSegmenterResult) {
        try {
            if (closed) return
            val mpMask = result.categoryMask().orElse(null) ?: return
            try {
                val buffer = ByteBufferExtractor.extract(mpMask)
                val w = mpMask.width
                val h = mpMask.height
                val n = w * h
                // Category mask: one byte per pixel.
                val mask = ByteArray(n)
                buffer.rewind()
                val got = buffer.remaining()
                // Copies at most n bytes. A short buffer leaves the tail at 0, which means
                // background.
                buffer.get(mask, 0, if (got < n) got else n)
                // Multiclass packs person into non-zero classes; binary (LABEL_0 =
                // person) is inverted. Normalise to "0 = background".
                if (!activeMulticlass) {
                    // In the binary model class 0 is person, so after this line person is 1 and
                    // background is 0.
                    for (i in 0 until n) mask[i] = if (mask[i].toInt() == 0) 1 else 0
                }
                // Person probability from the confidence mask; falls back to the
                // binary category mask when it isn't available.
                val presence = extractPersonPresence(result, w, h, mask)
                val conf: FloatArray = presence ?: run {
                    if (probBuf.size != n) probBuf = FloatArray(n)
                    for (i in 0 until n) probBuf[i] = if (mask[i].toInt() != 0) 1f else 0f
                    probBuf
                }
                // Temporal EMA, faster on rising than on falling probability; reset
                // whenever the mask size or rotation changes.
                val reset = emaW != w || emaH != h || emaRot != lastRotation
                val ema = if (reset) {
                    // The EMA gets its own array because conf may be probBuf, which the next frame
                    // overwrites.
                    FloatArray(n).also { for (i in 0 until n) it[i] = conf[i]; emaBuf = it; emaW = w; emaH = h; emaRot = lastRotation }
                } else emaBuf
                if (!reset) {
                    if (MASK_EMA_SEG) {
                        for (i in 0 until n) {
                            val target = conf[i]
                            // Example: ema 0.2 with target 1 gives 0.2·0.3 + 0.7 = 0.76. Falling
                            // back to target 0 gives 0.76·0.65 ≈ 0.49.
                            val s = if (target > ema[i]) MASK_EMA_ATTACK_SEG else MASK_EMA_RELEASE_SEG
                            ema[i] = ema[i] * (1f - s) + target * s
                        }
                    } else {
                        for (i in 0 until n) ema[i] = conf[i]
                    }
                }
                // EMA'd person probability as bytes (255 = person).
                val baseBytes = ByteArray(n) { (ema[it] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte() }
                // mask and baseBytes are allocated fresh each frame, so a published snapshot is
                // never written again.
                latest = MaskSnapshot(mask, w, h, lastRotation, baseBytes)
            } catch (t: Throwable) {
                Log.w(TAG, "mask extract failed", t)
            }
        } finally {
            // Runs on every path, including the early returns, so the next detect is never
            // blocked.
            inFlight = false
        }
    }

    /**
     * Returns the person probability vector (probBuf, 0..1) taken from the first
     * confidence mask and oriented against the category mask, or null when no
     * confidence mask of the category mask's size is usable.
     */
    private fun extractPersonPresence(
        result: ImageSegmenterResult, w: Int, h: Int, category: ByteArray
    ): FloatArray? {
        try {
            val confMasks = result.confidenceMasks().orElse(null) ?: return null
            val c = confMasks.getOrNull(0) ?: return null
            if (c.width != w || c.height != h) return null
            val n = w * h
            val bb = ByteBufferExtractor.extract(c)
            bb.rewind()
            // Confidence values are read as floats in the device's native byte order.
            val fb = bb.order(ByteOrder.nativeOrder()).asFloatBuffer()
            // A short buffer returns null, and the caller then uses the hard category mask
            // instead.
            if (fb.remaining() < n) return null
            if (probBuf.size != n) probBuf = FloatArray(n)
            fb.get(probBuf, 0, n)
            // Multiclass: the first mask is background, so its complement is the
            // person probability.
            if (activeMulticlass) {
                for (i in 0 until n) probBuf[i] = 1f - probBuf[i]
            }
            // Resolve orientation against the hard category mask: lower mean
            // probability on person pixels than on background ⇒ invert.
            var pS = 0.0; var pN = 0; var bS = 0.0; var bN = 0
            for (i in 0 until n) {
                if (category[i].toInt() != 0) { pS += probBuf[i]; pN++ } else { bS += probBuf[i]; bN++ }
            }
            // Each class must cover more than 1% of pixels, for example more than 100 of 10000.
            // Otherwise the previous orientation is kept, because a near-empty class gives an
            // unreliable mean.
            if (pN * 100 > n && bN * 100 > n) {
                confInverted = (pS / pN) < (bS / bN)
            }
            // Runs after the multiclass complement, so the two can cancel each other out.
            if (confInverted) for (i in 0 until n) probBuf[i] = 1f - probBuf[i]
            // Soft presence (clamped), not binarized.
            for (i in 0 until n) probBuf[i] = probBuf[i].coerceIn(0f, 1f)
            return probBuf
        } catch (_: Throwable) {
            return null
        }
    }

    fun close() {
        val dead: ImageSegmenter?
        synchronized(modelLock) {
            // Set under the lock so ensure() sees closed and discards any instance it is still
            // creating.
            closed = true
            dead = segmenter
            segmenter = null
        }
        // Under the result callback's monitor, so a result that passed its closed check publishes first.
        synchronized(this) {
            latest = null
            emaBuf = FloatArray(0); emaW = 0; emaH = 0; emaRot = 0
            probBuf = FloatArray(0)
        }
        // Once closed is set under the lock, ensure() discards any instance it creates.
        try { dead?.close() } catch (_: Throwable) {}
    }

    companion object {
        private const val TAG = "UtdVideoFx"
        // Seg rotation policy. On = pass a 90/270 display rotation to MediaPipe so
        // the mask comes out upright; off = segment the bitmap unrotated.
        // @Volatile so it can be flipped live.
        @Volatile var SEG_ROTATE: Boolean = true
        /** Mask EMA toggle. On = temporal EMA on the person probability;
         *  off = raw per-frame values. */
        @Volatile var MASK_EMA_SEG: Boolean = true

        // Per-pixel EMA weights for rising (attack) and falling (release) probability.
        private const val MASK_EMA_ATTACK_SEG = 0.7f
        private const val MASK_EMA_RELEASE_SEG = 0.35f

        /** Maps normalized (xn, yn) into the frame rotated by [rot] degrees. */
        fun uprightU(xn: Float, yn: Float, rot: Int): Float = when (rot) {
            // Example for rot 90: (0.2, 0.7) maps to u = 0.3, and uprightV gives v = 0.2.
            90 -> 1f - yn
            180 -> 1f - xn
            270 -> yn
            else -> xn
        }

        fun uprightV(xn: Float, yn: Float, rot: Int): Float = when (rot) {
            90 -> xn
            180 -> 1f - yn
            270 -> 1f - xn
            else -> yn
        }
    }
}
