package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Async, LIVE_STREAM MediaPipe PoseLandmarker (CPU delegate, one pose).
 *
 * - [detect] sends a frame (with its rotation) to MediaPipe and returns immediately; frames are
 *   dropped while a previous detect is still in flight or the model is not created yet.
 * - Results arrive on MediaPipe's thread and are stashed in a volatile [latest]
 *   (33 normalized (x,y) pairs, visibility, count, Kalman velocity).
 * - On missed results the last good pose is held for a few detects with fading confidence.
 * - The model is created off the frame path by [prepare].
 */
class PoseLandmarks(private val context: Context) {

    /** Immutable snapshot of the newest result. [velocity] is the Kalman velocity aligned to
     *  [xy], or null. [predicted] extrapolates it forward for draw time. */
    class PoseSnapshot(
        val xy: FloatArray, val vis: FloatArray, val count: Int, val rotationDegrees: Int,
        /** Timestamp passed to detect() for this result. */
        val detectTsMs: Long = 0L,
        val velocity: FloatArray? = null,
        /** Smoothed recent detect() interval. */
        val intervalMs: Float = 33f,
        /** 1 for fresh detections, fading toward 0 while a missed frame coasts on the last good
         *  pose. */
        val confidence: Float = 1f
    )

    @Volatile private var landmarker: PoseLandmarker? = null
    @Volatile private var closed = false
    @Volatile private var failed = false
    @Volatile private var inFlight = false

    // Written by detect(), read on the result thread.
    @Volatile private var lastTs = 0L
    @Volatile private var avgIntervalMs = 33f
    @Volatile private var lastRotation = 0    // rotation of the newest detect() call

    /** Model asset path for the pose landmarker, read by [prepare]/[ensure].
     *  null = nothing set yet. */
    @Volatile var modelAssetPath: String? = null

    /**
     * 66 values: (x, y) for each of the 33 landmarks.
     */
    private val smoother = OneEuroFilter(LANDMARK_COUNT * 2)
    private val kalman = KalmanCV(LANDMARK_COUNT * 2, MEAS_VAR, ACCEL_VAR, GATE_SIGMA)
    /**
     * Shared output buffer of every predicted() call, so a returned snapshot's xy is overwritten
     * by the next call.
     */
    private val predXy = FloatArray(LANDMARK_COUNT * 2)
    @Volatile private var latest: PoseSnapshot? = null
    /** Last real detection + how many consecutive misses it has been coasted across. */
    private var lastGood: PoseSnapshot? = null
    private var missCount = 0

    private val initScheduled = AtomicBoolean()
    private val modelLock = Any()
    private var loggedInitError = false

    fun snapshot(): PoseSnapshot? = latest

    /** Draw-time position of the newest pose snapshot: positions extrapolated by the Kalman
     *  velocity over a bounded horizon, each coordinate clamped near its fitted value.
     *  Null stays null; a snapshot without velocity is returned as is. */
    fun predicted(nowMs: Long): PoseSnapshot? {
        val s = latest ?: return null
        val vel = s.velocity ?: return s
        // Horizon: twice the smoothed detect interval, bounded to 20..180 ms.
        val horizon = (s.intervalMs * 2f / 1000f).coerceIn(0.02f, 0.18f) *
            // Coasting on a held pose: lead further ahead.
            if (s.confidence < 1f) COAST_DT_SCALE else 1f
        val elapsed = (nowMs - s.detectTsMs) / 1000f
        // When the draw time is not after the detect time, one smoothed interval is used instead.
        // With intervalMs 33 the horizon is 0.066 s, or 0.198 s while coasting, since the scale is
        // applied after the 0.18 cap. An elapsed time of 0.05 s then gives dt 0.05.
        val dt = if (elapsed > 0f) minOf(elapsed, horizon) else minOf(s.intervalMs / 1000f, horizon)
        // Bound the extrapolation to a fraction of the shoulder width (x of landmarks 11 and 12).
        val shoulders = abs(s.xy[22] - s.xy[24])
        // Below 1e-4 the width is treated as missing and 0.2 is used, so maxOff is 0.05. A
        // shoulder width of 0.4 gives 0.1.
        val maxOff = (if (shoulders > 1e-4f) shoulders else 0.2f) * MAX_OFF_FRAC
        for (i in s.xy.indices) {
            val p = s.xy[i] + vel[i] * dt
            predXy[i] = when {
                p < s.xy[i] - maxOff -> s.xy[i] - maxOff
                p > s.xy[i] + maxOff -> s.xy[i] + maxOff
                else -> p
            }
        }
        return PoseSnapshot(predXy, s.vis, s.count, s.rotationDegrees, s.detectTsMs, vel, s.intervalMs, s.confidence)
    }

    /** True while a detect is in flight or the landmarker has not been created yet. */
    val isBusy: Boolean get() = inFlight || landmarker == null

    /** Creates the model on [executor], off the frame path. At most one init is scheduled at a
     *  time. Failure is sticky. No-op without a model path, once created, or after close(). */
    fun prepare(executor: Executor) {
        if (closed || failed || modelAssetPath == null || landmarker != null) return
        // The flag is released in finally, so a later prepare() can schedule again after ensure()
        // returns without a model.
        if (!initScheduled.compareAndSet(false, true)) return
        executor.execute {
            try {
                ensure()
            } finally {
                initScheduled.set(false)
            }
        }
    }

    /** Send one frame. Skips (dropping the frame) while the previous detect is still in flight
     *  or the landmarker has not been created yet (see [prepare]). */
    fun detect(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int) {
        if (closed) return
        val pl = landmarker ?: return
        if (inFlight) return

        // Set before submitting. It is cleared by the result listener, the error listener, or the
        // catch below.
        inFlight = true
        lastRotation = rotationDegrees

        // Only intervals of 1..500 ms feed the smoothed detect interval.
        val dt = timestampMs - lastTs
        // The first frame (lastTs 0) and gaps outside 1..500 ms leave the average unchanged.
        // Example: avg 33 and dt 50 give 33*0.8 + 50*0.2 = 36.4.
        if (lastTs != 0L && dt in 1L..500L) avgIntervalMs = avgIntervalMs * 0.8f + dt * 0.2f
        lastTs = timestampMs

        try {
            pl.detectAsync(
                BitmapImageBuilder(bitmap).build(),
                ImageProcessingOptions.builder().setRotationDegrees(rotationDegrees).build(),
                timestampMs
            )
        } catch (t: Throwable) {
            // Submit threw: no callback will fire, so allow the next frame.
            inFlight = false
            Log.w(TAG, "PoseLandmarks.detect failed", t)
        }
    }

    private fun ensure(): PoseLandmarker? {
        landmarker?.let { return it }
        if (closed || failed) return null
        val modelPath = modelAssetPath ?: return null
        return try {
            val base = BaseOptions.builder()
                .setModelAssetPath(modelPath)
                .setDelegate(Delegate.CPU)
                .build()
            val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumPoses(1)
                .setMinPoseDetectionConfidence(MIN_POSE_DETECTION_CONFIDENCE)
                .setMinPosePresenceConfidence(MIN_POSE_PRESENCE_CONFIDENCE)
                .setMinTrackingConfidence(MIN_TRACKING_CONFIDENCE)
                .setOutputSegmentationMasks(false)
                .setResultListener { result, _ -> onResult(result) }
                .setErrorListener { e ->
                    // No result will arrive for this frame: coast and release the in-flight gate.
                    try {
                        // After close() the snapshot is left cleared rather than restored from
                        // lastGood.
                        synchronized(this@PoseLandmarks) { if (!closed) onMiss() }
                    } finally {
                        inFlight = false
                    }
                    Log.w(TAG, "PoseLandmarker error", e)
                }
                .build()
            // Created outside the lock, so close() can run meanwhile. The closed check below
            // handles that.
            val created = PoseLandmarker.createFromOptions(context, options)
            // Store under the close() lock so a landmarker created after close() is never kept.
            val stored = synchronized(modelLock) {
                if (!closed) {
                    landmarker = created
                    true
                } else {
                    false
                }
            }
            if (!stored) {
                // close() ran while the model was being created, so this instance is never
                // published.
                created.close()
                return null
            }
            Log.i(TAG, "PoseLandmarker created (CPU, LIVE_STREAM) model=${modelPath}")
            created
        } catch (t: Throwable) {
            // Sticky: prepare() and ensure() never retry after a failure.
            failed = true
            if (!loggedInitError) {
                loggedInitError = true
                Log.e(TAG, "PoseLandmarker init failed → pose tracking disabled. Other effects unaffected.", t)
            }
            null
        }
    }

    @Synchronized
    private fun onResult(result: PoseLandmarkerResult) {
        try {
            // A result arriving after close() is discarded, but the finally block still reopens
            // the gate.
            if (closed) return
            val timestampMs = result.timestampMs()
            val poses = result.landmarks()
            val pose = poses.firstOrNull()
            // A pose with fewer than 33 landmarks is handled as a miss.
            if (pose == null || pose.size < LANDMARK_COUNT) {
                onMiss()
                return
            }
            val xy = FloatArray(LANDMARK_COUNT * 2)
            val vis = FloatArray(LANDMARK_COUNT)
            for (i in 0 until LANDMARK_COUNT) {
                val lm = pose[i]
                xy[i * 2] = lm.x()
                xy[i * 2 + 1] = lm.y()
                // A landmark without visibility counts as 0.
                vis[i] = lm.visibility().orElse(0f)
            }
            // Constant-velocity Kalman fit for this frame, then One-Euro smoothing.
            val tSec = timestampMs / 1000.0
            kalman.filter(xy, tSec)
            smoother.filter(xy, tSec)
            val vel = FloatArray(LANDMARK_COUNT * 2)
            kalman.copyVelocity(vel)
            // Only one detect is in flight at a time, so lastRotation is still the rotation of the
            // frame this result belongs to.
            val snap = PoseSnapshot(xy, vis, LANDMARK_COUNT, lastRotation, timestampMs, vel, avgIntervalMs, 1f)
            // Publish before clearing inFlight in the finally block.
            latest = snap
            lastGood = snap
            missCount = 0
        } finally {
            inFlight = false
        }
    }

    /** A frame came back with no pose: coast on the last good one instead of blanking. After
     *  MAX_COAST consecutive misses, let go. Confidence fades across the streak. */
    private fun onMiss() {
        // If no pose has been detected yet, a miss clears the snapshot.
        val held = lastGood ?: run { latest = null; return }   // nothing detected yet
        missCount++
        if (missCount >= MAX_COAST) {
            latest = null
            lastGood = null
            smoother.reset()
            kalman.reset()
            return
        }
        // With MAX_COAST 6, misses 1 to 5 give confidence 5/6 down to 1/6. The sixth miss drops
        // the pose and resets both filters.
        latest = PoseSnapshot(held.xy, held.vis, held.count, held.rotationDegrees,
            held.detectTsMs, held.velocity, held.intervalMs, 1f - missCount.toFloat() / MAX_COAST)
    }

    fun close() {
        // Take the landmarker under the same lock ensure() stores it under.
        val lm: PoseLandmarker?
        synchronized(modelLock) {
            // Set under the lock, so ensure() either stores its landmarker before this point or
            // sees closed and discards it.
            closed = true
            lm = landmarker
            landmarker = null
        }
        // Under the callbacks' monitor, so a result that passed its closed check publishes first.
        synchronized(this) {
            latest = null
            lastGood = null
            missCount = 0
            smoother.reset()
            kalman.reset()
        }
        // Errors from closing the model are ignored.
        try { lm?.close() } catch (_: Throwable) {}
    }

    companion object {
        private const val TAG = "UtdVideoFx"
        // Consecutive misses before a held pose is dropped.
        private const val MAX_COAST = 6
        // Maximum extrapolation offset as a fraction of the shoulder width.
        private const val MAX_OFF_FRAC = 0.25f
        // Prediction horizon multiplier while coasting on a held pose.
        private const val COAST_DT_SCALE = 3f
        // Kalman measurement variance.
        private const val MEAS_VAR = 1e-6f
        // Kalman acceleration variance.
        private const val ACCEL_VAR = 4f
        // Kalman gating threshold in sigmas.
        private const val GATE_SIGMA = 5f
        private const val LANDMARK_COUNT = 33
        private const val MIN_POSE_DETECTION_CONFIDENCE = 0.5f
        private const val MIN_POSE_PRESENCE_CONFIDENCE = 0.5f
        private const val MIN_TRACKING_CONFIDENCE = 0.5f
    }
}
