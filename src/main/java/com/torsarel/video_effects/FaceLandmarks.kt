/*
 * Tracks a single face's 478 landmarks from camera bitmaps and publishes stabilized,
 * latency-compensated snapshots for drawing. Frames come in two ways. detectSync runs on the
 * caller's thread and tries the TFLite engine, then a VIDEO-mode FaceLandmarker. detect queues
 * work on one worker thread for a LIVE_STREAM landmarker whose listener delivers results later.
 * Every path ends in publishLandmarks, which runs the Kalman and One-Euro filters, reads blink,
 * jaw and head-pose values, eases a re-acquired face in and stores the result in latest. Failed or
 * empty frames go to onMiss, which coasts a fading face for a few frames before dropping it, while
 * a budget supervisor and lazy rebuilds in maybeRebuild and ensure switch engines, delegates and
 * modes between frames.
 */
package com.torsarel.video_effects

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Face landmark tracking over MediaPipe's FaceLandmarker (sync VIDEO or async LIVE_STREAM), with a
 * TFLite face-mesh engine tried first on the sync path. The latest 478 landmarks are published as
 * a flat x/y array via [snapshot]; [predicted] extrapolates them toward draw time.
 * One-in-flight backpressure on the async path: frames arriving during an inference are dropped.
 */
class FaceLandmarks(private val context: Context) {

    /**
     * Tried first by detectSync. detectTflite copies the two TFLite asset paths below into it on
     * every call, so a changed path applies from the next frame.
     */
    val tflite = TfliteFaceMesh(context)

    /**
     * Model path read by ensure; while it is null no MediaPipe instance is built, so detectSync
     * returns false and the worker skips the frame.
     */
    @Volatile var modelAssetPath: String? = null
    @Volatile var tfliteDetectorAssetPath: String? = null
    @Volatile var tfliteLandmarkAssetPath: String? = null
    /**
     * Gate for automatic mode (SYNC_MODE 0). syncDesired is true only while this is set and sync
     * is not latched off, and the scheduled sync retry in detectOnWorker also requires it.
     */
    @Volatile var syncAllowed = false
    /**
     * Not assigned in this class; read only by debugInfo and the async latency log line.
     */
    @Volatile var lastDrawAgeMs = -1f
    /**
     * Duration of the latest sync inference in ms, taken from tflite.lastMs on the TFLite path and
     * measured around detectForVideo otherwise, including calls that threw.
     */
    @Volatile var lastSyncMs = 0f
    /**
     * Toggling this makes the built instance stale in maybeRebuild, which tears it down so ensure
     * rebuilds with or without blendshapes and the transform matrix.
     */
    @Volatile var extrasWanted = true
    /**
     * Rung values (long side, minimum short side) written by applySyncRung from syncDetectStep;
     * this class only reports them in debugInfo and logs.
     */
    @Volatile var syncDetectLong = SYNC_DETECT_STEPS[0]
    @Volatile var syncDetectMinShort = SYNC_DETECT_MIN_SHORTS[0]

    /**
     * Set once, under workerLock, by close; every entry point and result handler checks it so
     * nothing is dispatched or published after shutdown starts.
     */
    @Volatile private var closed = false
    /** Latched once landmarker creation fails on this device; cleared only by a rebuild. */
    @Volatile private var failed = false
    /**
     * Built lazily by ensure/build and cleared by maybeRebuild and closeModels; used from
     * detectSync's calling thread and from the worker thread.
     */
    private var landmarker: FaceLandmarker? = null
    /**
     * Read from other threads by snapshot, predicted and debugInfo; always replaced by a new
     * FaceSnapshot or null, never edited field by field.
     */
    @Volatile private var latest: FaceSnapshot? = null
    /**
     * Last fresh detection; onMiss coasts from it and clears it once MAX_COAST misses in a row are
     * reached.
     */
    private var lastGood: FaceSnapshot? = null

    // Detection cadence EMA, seeded at ~30fps.
    @Volatile private var avgIntervalMs = 33f
    /**
     * Fed every fresh landmark array with the size-based cutoff scale and bounding-box span; reset
     * together with the Kalman filter when tracking is dropped or closed.
     */
    private val smoother = OneEuroFilter(2 * LANDMARK_COUNT)
    /**
     * Supplies the filtered position (kalmanXy) and velocity stored in each snapshot; its velocity
     * also feeds the acceleration EMA and motionFrac.
     */
    private val kalman = KalmanCV(2 * LANDMARK_COUNT)
    // Predicted-frame scratch space, reused across draws.
    private val predXy = FloatArray(2 * LANDMARK_COUNT)
    /**
     * Base positions for predicted, either a copy of the raw landmarks or a speed-weighted blend
     * toward the Kalman state.
     */
    private val baseXy = FloatArray(2 * LANDMARK_COUNT)
    /**
     * Kalman velocity of the previous fresh frame, used for the finite-difference acceleration.
     */
    private val vPrev = FloatArray(2 * LANDMARK_COUNT)
    /**
     * Per-coordinate acceleration EMA; copied into each snapshot so later updates do not reach
     * published snapshots.
     */
    private val accEma = FloatArray(2 * LANDMARK_COUNT)
    /**
     * False until one velocity has been stored after a reset, so the first frame after a reset
     * publishes no acceleration.
     */
    private var accelStarted = false
    // Head pose scratch: yaw, pitch, roll in degrees.
    private val poseOut = FloatArray(3)
    /**
     * Written by decomposePose; false when the matrix is too short or a column is degenerate.
     */
    private var poseValid = false
    /**
     * Runtime signs multiplied into yaw and pitch before smoothing; updateSignLock may flip them,
     * and every geometric-fallback frame restores the defaults.
     */
    @Volatile private var yawSignRt = YAW_SIGN
    @Volatile private var pitchSignRt = PITCH_SIGN
    /**
     * EMA of the geometric pitch proxy taken while engine pitch is near level; stays NaN until the
     * first such sample, so pitch locking waits for a baseline.
     */
    private var pitchNeutral = Float.NaN
    // Smoothed yaw, pitch, roll, blinkLeft, blinkRight, jawOpen.
    private val poseBlinkPrev = FloatArray(6)
    /**
     * False until the first frame seeds poseBlinkPrev; closeModels clears it so a reopened track
     * starts unsmoothed.
     */
    private var poseBlinkSeeded = false
    /**
     * Multiplier on SYNC_PROMOTE_N. It doubles up to 16 when a shrink follows a promotion within
     * PROMOTE_FAIL_WINDOW_MS, so the required headroom run grows 300, 600, … up to 4800 frames.
     * The CPU pivot resets it to 1.
     */
    private var promoteBackoff = 1
    /**
     * Sync retry delay: 30 s, then 60, 120 and 240 s, where it stays capped.
     */
    private var syncRetryBackoffMs = SYNC_RETRY_BASE_MS
    /**
     * Whether the built instance outputs extras; compared with extrasDesired by maybeRebuild and
     * reported by debugInfo.
     */
    @Volatile private var builtExtras = true
    /**
     * GPU retry delay: 60 s, then 120, 240 and 480 s, where it stays capped.
     */
    private var gpuRetryBackoffMs = GPU_RETRY_BASE_MS
    /**
     * Makes the closed/busy check, the dispatchQueued flag and worker.execute one step in detect,
     * and orders them against close, so no task is queued after shutdown.
     */
    private val workerLock = Any()
    // Single worker thread for dispatch, rebuilds and close.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "PkFaceTracking") }
    /**
     * Delegate of the current MediaPipe instance, set by ensure; it decides whether errors count
     * toward the GPU fallback and which ladder rung applies.
     */
    private var activeDelegate: Delegate = Delegate.CPU
    /**
     * Counted only when DEBUG_LATENCY is on; the async latency log reads and zeroes it every 30
     * results.
     */
    private val busyDrops = AtomicInteger(0)

    /**
     * Set by ensure: true only when the extras build succeeded, which decides whether
     * publishLandmarks reads blendshapes and the transform matrix.
     */
    @Volatile private var blendAvailable = false
    @Volatile private var poseAvailable = false
    /**
     * Running mode of the current instance (true = VIDEO). detectSync needs true and
     * detectOnWorker needs false; otherwise the frame is skipped.
     */
    @Volatile private var builtSync = false
    /**
     * nanoTime of the last detectAsync dispatch; the sync paths zero it so publishLandmarks skips
     * async latency accounting for their results.
     */
    @Volatile private var dispatchNanos = 0L
    /**
     * Set under workerLock before queuing and cleared in the task's finally, so isBusy covers the
     * gap before inFlight is set.
     */
    @Volatile private var dispatchQueued = false
    /**
     * True from detectAsync dispatch until the result or error listener runs. It provides the
     * one-in-flight backpressure and holds off maybeRebuild.
     */
    @Volatile private var inFlight = false
    /**
     * Set by the ladder's drop-extras rung; only the scheduled sync retry clears it.
     */
    @Volatile private var extrasLatchedOff = false
    /**
     * Set when an extras build failed but a plain build succeeded; nothing in this class clears
     * it, so extras stay off afterwards.
     */
    @Volatile private var extrasUnavailable = false
    /**
     * CPU-only fallback set after GPU_ERROR_FALLBACK_N consecutive GPU inference errors;
     * maybeRetryGpu clears it once gpuRetryAtTs passes.
     */
    @Volatile private var forceCpu = false
    /**
     * publishLandmarks zeroes it on every completed inference, face or not, so only back-to-back
     * errors reach the fallback count.
     */
    @Volatile private var gpuErrorStreak = 0
    /**
     * Frame timestamp from which maybeRetryGpu may clear forceCpu; 0 means no retry has been
     * armed.
     */
    private var gpuRetryAtTs = 0L
    /**
     * Consumed by maybeRebuild only when no async detect is in flight; until then it stays set.
     */
    @Volatile private var rebuildRequested = false
    /**
     * Timestamp of the previous accepted frame; feeds the detection-interval EMA and is the base
     * for arming the GPU retry.
     */
    @Volatile private var lastTs = 0L
    /**
     * Rotation of the frame being processed, copied into the next fresh snapshot.
     */
    @Volatile private var lastRotation = 0
    /**
     * Input size, recorded only with DEBUG_LATENCY for the latency logs.
     */
    @Volatile private var lastInputW = 0
    @Volatile private var lastInputH = 0
    /**
     * Counts async results so the latency line is logged every 30th; detectSync resets it.
     */
    @Volatile private var latencyLogCount = 0
    /**
     * EMA (weight 0.1) of dispatch-to-result time, measured only for async results.
     */
    private var avgLatencyMs = 0f
    /**
     * Keeps the init-failure error to a single log line for the object's lifetime.
     */
    private var loggedInitError = false
    /**
     * Updated on every fresh frame with a usable face width and read by motionHot from other
     * threads.
     */
    @Volatile private var motionFrac = 0f

    // Coast state: last extrapolated position + its velocity (decayed per miss) and the base it
    // may not drift too far from; reacquireLeft counts the frames easing a re-locked face in.
    private var missCount = 0
    private var coastXy: FloatArray? = null
    private var coastV: FloatArray? = null
    /**
     * Copy of the last fresh landmarks taken at the first miss; clampOff keeps every coasted
     * coordinate within MAX_OFF_FRAC face widths of it.
     */
    private var coastBase: FloatArray? = null
    private var reacquireLeft = 0

    // Pose sign auto-lock state.
    @Volatile private var geoYawLast = 0f
    /**
     * Latest geometric pitch proxy relative to its neutral baseline, kept only for debugInfo and
     * the pose log.
     */
    @Volatile private var geoPitchLast = 0f
    /**
     * Running votes (+1 when the geometric proxy and the engine angle agree in sign, −1 otherwise)
     * and the number of samples taken.
     */
    private var yawCorr = 0; private var yawCorrN = 0
    private var pitchCorr = 0; private var pitchCorrN = 0
    /**
     * Once locked, a sign is not re-voted until a geometric-fallback frame clears the lock.
     */
    @Volatile private var yawSignLocked = false
    @Volatile private var pitchSignLocked = false

    // Sync-mode budget supervisor state (worker-only).
    @Volatile private var syncInferMs = 0f
    /**
     * Makes syncDesired false in automatic mode, so the next maybeRebuild replaces a VIDEO
     * instance with a LIVE_STREAM one.
     */
    @Volatile private var syncLatchedOff = false
    /**
     * Puts CPU ahead of GPU for a sync build and holds off maybeRetryGpu while a sync instance is
     * built.
     */
    @Volatile private var syncForceCpu = false
    /**
     * Consecutive sync frames over SYNC_MAX_MS; any frame under budget resets it.
     */
    private var syncOverStreak = 0
    private var syncUnderStreak = 0
    /**
     * Timestamp at which the sync EMA first went over budget; 0 means it is not over.
     */
    private var syncEmaOverSinceMs = 0L
    /**
     * Timestamp from which detectOnWorker may clear syncLatchedOff and retry sync.
     */
    private var syncRetryAtMs = 0L
    /**
     * The scheduled retry runs at most SYNC_RETRY_MAX_CYCLES (3) times; nothing here resets the
     * count.
     */
    private var syncRetryCycles = 0
    /**
     * Index 0..2 into SYNC_DETECT_STEPS/SYNC_DETECT_MIN_SHORTS; larger means smaller detect input.
     */
    private var syncDetectStep = 0
    private var syncLogCount = 0
    /**
     * Time of the last rung promotion; 0 after a CPU pivot, so the oscillation check stays off
     * until the next promotion.
     */
    private var lastPromoteTs = 0L

    /**
     * True when the mean anchor travel per detection interval is over 1% of face width. For
     * example, speed 0.15/s at 33 ms is 0.00495, and with face width 0.3 that gives 0.0165, which
     * counts as hot.
     */
    fun motionHot(): Boolean = motionFrac > STRIDE_MOTION_FRAC

    /** Latest face for per-face consumers; null when no detection or after MAX_COAST consecutive misses. */
    fun snapshot(): FaceSnapshot? = latest

    /**
     * Latency-compensated face for a draw at [nowMs]: extrapolates the stabilized landmarks by
     * velocity (and bounded acceleration), or returns the latest detection as is.
     */
    fun predicted(nowMs: Long): FaceSnapshot? {
        // Null whenever nothing is tracked or coasted.
        val s = latest ?: return null
        // A coasted snapshot has detectTsMs pushed forward by miss × interval, so its age measures
        // time since the coast step, not since the real detection.
        val age = nowMs - s.detectTsMs
        // Age gate sized by the measured detection cadence; a coasting face gets a longer gate.
        val gate = max(STALE_CEIL_MS, s.intervalMs * STALE_CEIL_INTERVALS) *
            if (s.confidence < 1f) COAST_DT_SCALE else 1f
        // Example: at a 33 ms cadence the gate is max(500, 330) = 500 ms, or 1500 ms while
        // coasting; at 80 ms it is 800 ms.
        if (age > gate) return null
        // Sync mode with a fresh detection: render at the detection itself, no extrapolation.
        if (syncActive() && age <= SYNC_FRESH_MS) return s
        // Without a velocity there is nothing to extrapolate, so the snapshot is returned
        // unchanged.
        val v = s.velocity ?: return s
        // Extrapolation horizon: at most two detection intervals, longer while coasting.
        val horizon = (s.intervalMs * 2f / 1000f).coerceIn(0.02f, 0.22f) *
            if (s.confidence < 1f) COAST_DT_SCALE else 1f
        // Age in seconds capped at the horizon; a zero or negative age uses one interval instead.
        // At 33 ms the horizon is 0.066 s, so a 40 ms age gives 0.04 and a 100 ms age gives 0.066.
        val dt = (age / 1000f).let { if (it > 0f) min(it, horizon) else (s.intervalMs / 1000f).coerceAtMost(horizon) }
        val xy = s.xy
        val n = xy.size
        // Horizontal span between landmarks 234 and 454, used as the face-width scale everywhere;
        // 0.25 stands in when the span collapses.
        val faceWidth = abs(xy[2 * 234] - xy[2 * 454]).let { if (it > 1e-4f) it else 0.25f }
        // Every predicted coordinate stays within 0.3 face widths of its base, and the
        // acceleration term is held to half of that.
        val maxOff = faceWidth * MAX_OFF_FRAC
        val accLim = maxOff * 0.5f
        val a = s.accel
        val kxy = s.kalmanXy
        val bx = baseXy
        if (kxy != null) {
            // Blend the raw landmarks toward the Kalman state in proportion to anchor speed.
            var spd = 0f
            for (ai in PRED_ANCHORS) {
                spd += hypot(v[2 * ai], v[2 * ai + 1])
            }
            // Mean anchor speed × interval, divided by 1% of face width. With width 0.25, a 33 ms
            // interval and speed 0.05/s this gives 0.00165 / 0.0025 = 0.66, so the base moves 66%
            // of the way toward the Kalman state.
            spd = spd / PRED_ANCHORS.size * (s.intervalMs / 1000f) / (REST_BLEND_FRAC * faceWidth)
            val bl = spd.coerceIn(0f, 1f)
            for (i in 0 until n) bx[i] = xy[i] + (kxy[i] - xy[i]) * bl
        } else {
            // No Kalman state, as in coasted snapshots, so the raw landmarks are the base.
            System.arraycopy(xy, 0, bx, 0, n)
        }
        // Sums of base and predicted anchor positions, turned into the two centroids below.
        var bsx = 0f; var bsy = 0f; var psx = 0f; var psy = 0f
        for (ai in PRED_ANCHORS) {
            val xi = 2 * ai; val yi = xi + 1
            psx += predChannel(bx, v, a, xi, dt, s.confidence, accLim)
            psy += predChannel(bx, v, a, yi, dt, s.confidence, accLim)
            bsx += bx[xi]; bsy += bx[yi]
        }
        val cnt = PRED_ANCHORS.size.toFloat()
        val bcx = bsx / cnt; val bcy = bsy / cnt; val pcx = psx / cnt; val pcy = psy / cnt
        // cr and cs sum the dot and cross products of base offsets q with predicted offsets r, and
        // den sums |q|². cr/den and cs/den are then scale·cos and scale·sin of the least-squares
        // rotation plus scale.
        var cr = 0f; var cs = 0f; var den = 0f
        for (ai in PRED_ANCHORS) {
            val xi = 2 * ai; val yi = xi + 1
            val qx = bx[xi] - bcx; val qy = bx[yi] - bcy
            val rx = predChannel(bx, v, a, xi, dt, s.confidence, accLim) - pcx
            val ry = predChannel(bx, v, a, yi, dt, s.confidence, accLim) - pcy
            cs += ry * qx - rx * qy; den += qx * qx + qy * qy; cr += qx * rx + qy * ry
        }
        // Similarity fit (rotation + uniform scale) of the extrapolated anchors around their
        // centroid; used only when the fitted scale stays within 0.7..1.4.
        var rotC = 1f; var rotS = 0f
        // den is zero only when all anchors sit on their centroid; then the per-point
        // extrapolation below is used.
        var rigid = den > 1e-9f
        if (rigid) {
            // For example, cr = 1.1·den with cs = 0 gives scale 1.1 and angle 0, a pure 10% zoom.
            val scale = sqrt(cr * cr + cs * cs) / den
            if (scale in 0.7f..1.4f) {
                val ang = atan2(cs, cr)
                // The scale is folded into rotC/rotS so one 2×2 multiply applies rotation and zoom
                // together.
                rotC = cos(ang) * scale
                rotS = scale * sin(ang)
            } else rigid = false
        }
        // The returned snapshot's xy is this scratch array, so its values are overwritten by the
        // next predicted call.
        val out = predXy
        if (rigid) {
            // Rigid motion from the fit plus the per-point residual, capped to a fraction of face width.
            val tol = faceWidth * RESID_CAP_FRAC
            // Each point moves rigidly with the anchor fit (apx, apy), plus its own residual from
            // predChannel.
            for (i in 0 until n step 2) {
                val qx = bx[i] - bcx; val qy = bx[i + 1] - bcy
                val apx = pcx + rotC * qx - rotS * qy
                val apy = pcy + qx * rotS + qy * rotC
                var rx = predChannel(bx, v, a, i, dt, s.confidence, accLim) - apx
                var ry = predChannel(bx, v, a, i + 1, dt, s.confidence, accLim) - apy
                // With face width 0.25 the residual is clamped to ±0.01, so non-rigid motion such
                // as the mouth can only add a small offset.
                if (rx > tol) rx = tol else if (rx < -tol) rx = -tol
                if (ry > tol) ry = tol else if (ry < -tol) ry = -tol
                // A second clamp bounds the total move to maxOff around the base point.
                out[i] = clampOff(apx + rx, bx[i], maxOff)
                out[i + 1] = clampOff(apy + ry, bx[i + 1], maxOff)
            }
        } else {
            // Per-coordinate extrapolation when the fit is degenerate or its scale is outside
            // 0.7..1.4.
            for (i in 0 until n) out[i] = clampOff(predChannel(bx, v, a, i, dt, s.confidence, accLim), bx[i], maxOff)
        }
        // Only xy changes; velocity, Kalman state, pose and blink values are those of the source
        // snapshot.
        return FaceSnapshot(out, s.count, s.rotationDegrees, s.detectTsMs, v, s.kalmanXy,
            s.accel, s.intervalMs, s.blinkLeft, s.blinkRight, s.jawOpen,
            s.hasBlend, s.confidence, s.headYaw, s.headPitch, s.headRoll, s.hasPose)
    }

    /** Position + velocity·dt, plus an acceleration term capped by both [accLimIn] and the velocity step. */
    private fun predChannel(base: FloatArray, v: FloatArray, acc: FloatArray?, i: Int, dt: Float,
                            aGain: Float, accLimIn: Float): Float {
        // aGain is the snapshot confidence, so a faded snapshot gets a smaller acceleration term.
        var x = base[i] + v[i] * dt
        if (acc != null) {
            var adj = aGain * 0.5f * acc[i] * dt * dt
            // The adjustment never exceeds the velocity step |v·dt| or accLimIn. With v = 0.1, dt
            // = 0.05 and acc = 4, 0.5·4·0.0025 = 0.005 equals the step 0.005, so it is kept at
            // 0.005.
            val cap = abs(v[i] * dt).let { if (accLimIn < it) accLimIn else it }
            if (adj > cap) adj = cap else if (adj < -cap) adj = -cap
            x += adj
        }
        return x
    }

    /** Is an async detect queued or in flight? */
    fun isBusy(): Boolean = dispatchQueued || inFlight
    /** A frame was dropped because the previous detect is still running — diagnostic only. */
    fun noteBusyDrop() { if (DEBUG_LATENCY) busyDrops.incrementAndGet() }
    /** Force a model rebuild at the next [ensure]. */
    fun requestRebuild() { rebuildRequested = true }

    /**
     * Reads latest once, so all face fields in the map come from the same snapshot.
     */
    fun debugInfo(): Map<String, Any> {
        val s = latest
        return mapOf(
            "delegate" to activeDelegate.name, "avgLatencyMs" to avgLatencyMs.toDouble(),
            "detectIntervalMs" to avgIntervalMs.toDouble(), "syncActive" to syncActive(),
            "syncInferMs" to syncInferMs.toDouble(), "syncFellBack" to syncLatchedOff,
            "syncCpuPivot" to syncForceCpu,
            "extrasOn" to builtExtras, "extrasWanted" to extrasWanted,
            "extrasDropped" to extrasLatchedOff, "landmarkAgeMs" to lastDrawAgeMs.toDouble(),
            "syncDetectLong" to syncDetectLong, "syncDetectShort" to syncDetectMinShort,
            "hasPose" to (s?.hasPose ?: false),
            "yaw" to (s?.headYaw ?: 0f).toDouble(), "pitch" to (s?.headPitch ?: 0f).toDouble(),
            "roll" to (s?.headRoll ?: 0f).toDouble(),
            "geoYaw" to geoYawLast.toDouble(), "geoPitch" to geoPitchLast.toDouble(),
            "yawSign" to yawSignRt.toDouble(), "pitchSign" to pitchSignRt.toDouble(),
            "yawLocked" to yawSignLocked, "pitchLocked" to pitchSignLocked,
            "confidence" to (s?.confidence ?: 0f).toDouble(),
            "tracking" to (s != null))
    }

    /** A sync engine is in use (TFLite, or a VIDEO-mode landmarker). */
    fun syncActive(): Boolean = syncDesired() && (tflite.isUsable() || (builtSync && landmarker != null))

    /** Extras wanted and neither latched off nor unavailable. */
    private fun extrasDesired(): Boolean = extrasWanted && !extrasLatchedOff && !extrasUnavailable

    /** Mode the next build should use; SYNC_MODE 1 forces sync, 2 forces async, 0 is automatic. */
    fun syncDesired(): Boolean = when (SYNC_MODE) { 1 -> true; 2 -> false; else -> syncAllowed && !syncLatchedOff }

    /** Tear down the landmarker when a rebuild is requested or its mode/extras went stale, unless a detect is in flight. */
    private fun maybeRebuild() {
        // The instance was built in the other running mode than syncDesired now asks for.
        val staleMode = landmarker != null && builtSync != syncDesired()
        val staleExtras = landmarker != null && builtExtras != extrasDesired()
        // Held off while an async detect is in flight; the flags stay set or recomputed, so a
        // later call performs the teardown.
        if ((rebuildRequested || staleMode || staleExtras) && !inFlight) {
            rebuildRequested = false
            landmarker?.let { runCatching { it.close() } }
            landmarker = null
            // Clears the failure latch so ensure tries a new build.
            failed = false
        }
    }

    /** Re-enable the GPU delegate once the backoff after a forced CPU fallback has elapsed. */
    private fun maybeRetryGpu(tsMs: Long) {
        // Skipped while a sync instance is pinned to CPU by the ladder; gpuRetryAtTs > 0 requires
        // that armGpuRetry has run.
        if ((!builtSync || !syncForceCpu) && forceCpu && PREFER_GPU && tsMs >= gpuRetryAtTs && gpuRetryAtTs > 0L) {
            forceCpu = false
            gpuErrorStreak = 0
            rebuildRequested = true
            Log.i(TAG, "FaceLandmarks: retrying GPU delegate after backoff")
        }
    }

    // Arm the next GPU retry, doubling the backoff up to its cap.
    private fun armGpuRetry() {
        // Uses lastTs, the same frame-timestamp domain that maybeRetryGpu compares against.
        gpuRetryAtTs = lastTs + gpuRetryBackoffMs
        gpuRetryBackoffMs = minOf(gpuRetryBackoffMs * 2, GPU_RETRY_MAX_MS)
    }

    /**
     * Copies the new rung's sizes and restarts the budget clocks, so the rung is judged only on
     * its own samples.
     */
    private fun applySyncRung() {
        syncDetectLong = SYNC_DETECT_STEPS[syncDetectStep]
        syncDetectMinShort = SYNC_DETECT_MIN_SHORTS[syncDetectStep]
        resetSyncBudgetClocks()
    }

    /**
     * Zeroing syncInferMs makes the next inference reseed the EMA instead of blending with old
     * samples.
     */
    private fun resetSyncBudgetClocks() {
        syncInferMs = 0f
        syncOverStreak = 0
        syncUnderStreak = 0
        syncEmaOverSinceMs = 0L
    }

    /** Active engine for the overlay: the TFLite path reports its own delegate, else MediaPipe's. */
    fun delegateName(): String = if (tflite.isUsable()) tflite.delegateName else activeDelegate.name

    fun isSyncLatchedOff(): Boolean = syncLatchedOff

    fun stageReport(): String = tflite.stageReport()

    /** Latch the TFLite sync path off (with capped exponential retry) when it runs over budget. */
    private fun guardTfliteBudget(ms: Float, timestampMs: Long, intervalMs: Long) {
        // Forced sync never latches, and an already latched path has nothing left to decide.
        if (SYNC_MODE == 1 || syncLatchedOff) return
        syncOverStreak = if (ms > SYNC_MAX_MS) syncOverStreak + 1 else 0
        // A gap over 500 ms between frames restarts the sustained-EMA timer, so a pause does not
        // count as over-budget time.
        if (intervalMs > SYNC_GAP_RESET_MS) syncEmaOverSinceMs = 0L
        if (syncInferMs > SYNC_MAX_MS) { if (syncEmaOverSinceMs == 0L) syncEmaOverSinceMs = timestampMs } else syncEmaOverSinceMs = 0L
        // Trips on 90 consecutive frames over 14 ms, or on the EMA staying over 14 ms for 3 s.
        val trip = syncOverStreak >= SYNC_FALLBACK_N ||
            (syncEmaOverSinceMs != 0L && timestampMs - syncEmaOverSinceMs >= SYNC_EMA_TRIP_MS)
        if (!trip) return
        syncLatchedOff = true
        // The retry is scheduled with the current backoff, and the next one is doubled up to the
        // cap.
        syncRetryAtMs = timestampMs + syncRetryBackoffMs
        val backoffSec = syncRetryBackoffMs / 1000
        syncRetryBackoffMs = minOf(syncRetryBackoffMs * 2, SYNC_RETRY_MAX_MS)
        Log.w(TAG, ("FaceLandmarks: tflite sync inference over 14ms " +
            "(streak $syncOverStreak, EMA %.1fms, delegate=%s) → async fallback (retry in ${backoffSec}s)")
            .format(Locale.ROOT, syncInferMs, tflite.delegateName))
        // Clears streaks and the EMA so they are fresh if sync is retried.
        resetSyncBudgetClocks()
    }

    /**
     * Returns false only when the engine produced nothing and is not usable, letting detectSync
     * fall through to MediaPipe. A null result while usable is treated as no face, because
     * publishLandmarks(null) calls onMiss.
     */
    private fun detectTflite(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int): Boolean {
        tflite.detectorAssetPath = tfliteDetectorAssetPath
        tflite.landmarkAssetPath = tfliteLandmarkAssetPath
        val tdet = tflite.detect(bitmap, rotationDegrees)
        if (tdet == null && !tflite.isUsable()) return false
        lastRotation = rotationDegrees
        val dt = timestampMs - lastTs
        // Only gaps of 1..500 ms enter the interval EMA, so the first frame, duplicate timestamps
        // and resumes do not skew it. For example, avg 33 with dt 50 gives 36.4.
        if (lastTs != 0L && dt in 1L..500L) avgIntervalMs = avgIntervalMs * 0.8f + dt * 0.2f
        lastTs = timestampMs
        // Marks the result as sync so publishLandmarks skips async latency accounting.
        dispatchNanos = 0L
        lastSyncMs = tflite.lastMs
        // Example: EMA 10 ms and sample 20 ms give 10·0.85 + 20·0.15 = 11.5 ms.
        syncInferMs = if (syncInferMs <= 0f) tflite.lastMs else syncInferMs * 0.85f + tflite.lastMs * 0.15f
        guardTfliteBudget(tflite.lastMs, timestampMs, dt)
        if (DEBUG_LATENCY) {
            lastInputW = bitmap.width; lastInputH = bitmap.height
            if (++syncLogCount % 30 == 0)
                Log.i(TAG, "FaceMesh latency ~%.1fms engine=tflite delegate=%s mode=sync input=%dx%d interval~%.0fms | %s"
                    .format(Locale.ROOT, syncInferMs, tflite.delegateName, lastInputW, lastInputH, avgIntervalMs,
                        tflite.stageReport()))
        }
        // The copy lets the snapshot own its array, since publishLandmarks blends into it in place
        // and stores it.
        publishLandmarks(tdet?.copyOf(), timestampMs, null)
        return true
    }

    /**
     * Returns true when a sync engine took the frame, even if inference threw; false tells the
     * caller no sync engine is available for this frame.
     */
    fun detectSync(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int): Boolean {
        if (closed) return false
        // TFLite engine first; the MediaPipe VIDEO path below runs only when it is not usable.
        if (detectTflite(bitmap, timestampMs, rotationDegrees)) return true
        // Retry and rebuild checks run before ensure, so a requested mode, delegate or extras
        // change applies to this frame.
        maybeRetryGpu(timestampMs)
        maybeRebuild()
        val lm = ensure() ?: return false
        // An async (LIVE_STREAM) instance cannot serve a VIDEO-mode call.
        if (!builtSync) return false
        lastRotation = rotationDegrees
        val dt = timestampMs - lastTs
        if (lastTs != 0L && dt in 1L..500L) avgIntervalMs = avgIntervalMs * 0.8f + dt * 0.2f
        lastTs = timestampMs
        dispatchNanos = 0L
        // A sync instance has no async results, so the async log counters are restarted here.
        if (DEBUG_LATENCY) { lastInputW = bitmap.width; lastInputH = bitmap.height; latencyLogCount = 0; busyDrops.set(0) }
        val t0 = System.nanoTime()
        try {
            val result = lm.detectForVideo(
                BitmapImageBuilder(bitmap).build(),
                ImageProcessingOptions.builder().setRotationDegrees(rotationDegrees).build(),
                timestampMs,
            )
            // Wall time of the blocking detectForVideo call in ms.
            val ms = (System.nanoTime() - t0) / 1_000_000f
            lastSyncMs = ms
            syncInferMs = if (syncInferMs <= 0f) ms else syncInferMs * 0.85f + 0.15f * ms
            if (DEBUG_LATENCY && ++syncLogCount % 30 == 0)
                Log.i(TAG, "FaceLandmarker latency ~%.1fms delegate=%s mode=sync rung=%dpx input=%dx%d extras=%s interval~%.0fms"
                    .format(Locale.ROOT, syncInferMs, activeDelegate, syncDetectLong, lastInputW, lastInputH,
                        if (builtExtras) "on" else "off", avgIntervalMs))
            // Same streak and sustained-EMA bookkeeping as guardTfliteBudget, applied to the
            // MediaPipe VIDEO path.
            syncOverStreak = if (ms > SYNC_MAX_MS) syncOverStreak + 1 else 0
            if (dt > SYNC_GAP_RESET_MS) syncEmaOverSinceMs = 0L
            if (syncInferMs > SYNC_MAX_MS) { if (syncEmaOverSinceMs == 0L) syncEmaOverSinceMs = timestampMs } else syncEmaOverSinceMs = 0L
            // Escalation ladder: an instant-overtime streak OR the EMA staying over budget.
            val overtime = syncOverStreak >= SYNC_FALLBACK_N ||
                (syncEmaOverSinceMs != 0L && timestampMs - syncEmaOverSinceMs >= SYNC_EMA_TRIP_MS)
            // Example: at step 2 (256 px) on GPU, not yet pivoted, the rung is LADDER_CPU; after
            // the pivot with extras on it is LADDER_DROP_EXTRAS, and then LADDER_ASYNC.
            val ladderStep = syncLadderStep(
                atMinInput = syncDetectStep >= SYNC_DETECT_STEPS.size - 1,
                onGpu = activeDelegate == Delegate.GPU, cpuPivoted = syncForceCpu, extrasOn = builtExtras)
            // The ladder acts only when over time, sync is not forced and sync is not already
            // latched off.
            if (overtime && SYNC_MODE != 1 && !syncLatchedOff) {
                when (ladderStep) {
                    LADDER_SHRINK -> {
                        // A failure soon after promoting = oscillation: double the promotion dwell (capped at 16×).
                        if (lastPromoteTs != 0L && timestampMs - lastPromoteTs < PROMOTE_FAIL_WINDOW_MS)
                            promoteBackoff = minOf(promoteBackoff * 2, 16)
                        // Moves to the next smaller rung; applySyncRung restarts the budget
                        // clocks.
                        syncDetectStep++; applySyncRung()
                        Log.w(TAG, "FaceLandmarks: sync over budget → shrinking detect input to ${syncDetectLong}px (short ≥ ${syncDetectMinShort}px)")
                    }
                    LADDER_CPU -> {
                        Log.w(TAG, ("FaceLandmarks: sync over budget on GPU at minimum input " +
                            "(EMA %.1fms) → retrying sync on the CPU delegate").format(Locale.ROOT, syncInferMs))
                        // The rebuild makes ensure try CPU first for the sync build.
                        syncForceCpu = true; rebuildRequested = true
                        resetSyncBudgetClocks(); promoteBackoff = 1; lastPromoteTs = 0
                    }
                    LADDER_DROP_EXTRAS -> {
                        Log.w(TAG, ("FaceLandmarks: sync over budget at minimum input on %s " +
                            "(EMA %.1fms) → dropping blendshapes + transform matrix " +
                            "(blink falls back to landmark EAR, pose gate off)").format(Locale.ROOT, activeDelegate, syncInferMs))
                        // extrasDesired turns false, so the rebuilt instance has no blendshapes or
                        // matrix.
                        extrasLatchedOff = true; rebuildRequested = true
                        resetSyncBudgetClocks()
                    }
                    else -> {
                        // Every rung exhausted: fall back to async, with capped exponential retry.
                        syncLatchedOff = true
                        // Remembers a GPU run so a later sync retry builds on CPU first.
                        syncForceCpu = activeDelegate == Delegate.GPU
                        val backoffSec = syncRetryBackoffMs / 1000
                        syncRetryAtMs = timestampMs + syncRetryBackoffMs
                        syncRetryBackoffMs = minOf(syncRetryBackoffMs * 2, SYNC_RETRY_MAX_MS)
                        Log.w(TAG, ("FaceLandmarks: sync inference over 14ms at " +
                            "minimum input (streak $syncOverStreak, EMA %.1fms, delegate=" +
                            "$activeDelegate) → async fallback (retry in ${backoffSec}s)").format(Locale.ROOT, syncInferMs))
                        resetSyncBudgetClocks()
                    }
                }
            } else if (syncDetectStep > 0 && !syncLatchedOff && syncInferMs > 0f && syncInferMs < SYNC_PROMOTE_MS) {
                // Sustained headroom → restore the larger detect input.
                if (++syncUnderStreak >= promoteBackoff * SYNC_PROMOTE_N) {
                    // Needs promoteBackoff × 300 consecutive frames with the EMA under 8.4 ms; at
                    // 30 fps and backoff 1 that is about 10 s.
                    syncDetectStep--; applySyncRung()
                    lastPromoteTs = timestampMs
                    Log.i(TAG, "FaceLandmarks: sync headroom sustained → restoring detect input to ${syncDetectLong}px")
                }
            } else syncUnderStreak = 0
            // Publishing happens after the budget bookkeeping, so a rung change applies from the
            // next frame.
            publishResult(result)
        } catch (t: Throwable) {
            // Failed calls still record their duration, so lastSyncMs reflects errors too.
            lastSyncMs = (System.nanoTime() - t0) / 1e6f
            // An inference error counts as a missed face, so the coast logic runs.
            onMiss()
            // Three consecutive GPU errors switch to CPU and arm a GPU retry with backoff.
            if (activeDelegate == Delegate.GPU && ++gpuErrorStreak >= GPU_ERROR_FALLBACK_N && !forceCpu) {
                forceCpu = true; armGpuRetry(); rebuildRequested = true
                Log.w(TAG, "FaceLandmarker: $gpuErrorStreak consecutive GPU inference errors → rebuilding on CPU")
            }
            Log.w(TAG, "FaceLandmarks.detectSync failed", t)
        }
        // The sync path consumed the frame even on error, so the caller should not also dispatch
        // it async.
        return true
    }

    /**
     * One-in-flight backpressure: a frame arriving while one is queued or running is dropped, not
     * queued.
     */
    fun detect(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int) {
        synchronized(workerLock) {
            if (closed || isBusy()) return
            dispatchQueued = true
            // The finally clears dispatchQueued even if detectOnWorker throws; from dispatch
            // onward inFlight holds the slot.
            worker.execute { try { detectOnWorker(bitmap, timestampMs, rotationDegrees) } finally { dispatchQueued = false } }
        }
    }

    /**
     * Runs on the worker thread; results arrive through the listener registered in build.
     */
    private fun detectOnWorker(bitmap: Bitmap, timestampMs: Long, rotationDegrees: Int) {
        if (closed) return
        // Scheduled sync retry: a latched-off sync mode is tried again once the backoff elapses
        // (bounded number of cycles).
        if (syncLatchedOff && SYNC_MODE == 0 && syncAllowed &&
            syncRetryCycles < SYNC_RETRY_MAX_CYCLES && timestampMs >= syncRetryAtMs) {
            syncRetryCycles++
            syncLatchedOff = false; extrasLatchedOff = false
            resetSyncBudgetClocks()
            Log.i(TAG, "FaceLandmarks: retrying sync mode after backoff")
        }
        maybeRetryGpu(timestampMs)
        maybeRebuild()
        // Null when there is no model path, the instance is closed, or the build has failed.
        val lm = ensure() ?: return
        // A VIDEO-mode instance cannot take detectAsync, so the frame is skipped until a rebuild
        // switches mode.
        if (closed || builtSync || inFlight) return
        // Set before dispatch; the result or error listener clears it.
        inFlight = true
        lastRotation = rotationDegrees
        val dt = timestampMs - lastTs
        if (lastTs != 0L && dt in 1L..500L) avgIntervalMs = avgIntervalMs * 0.8f + dt * 0.2f
        lastTs = timestampMs
        if (DEBUG_LATENCY) { lastInputW = bitmap.width; lastInputH = bitmap.height }
        try {
            val mpImage: MPImage = BitmapImageBuilder(bitmap).build()
            val opts = ImageProcessingOptions.builder().setRotationDegrees(rotationDegrees).build()
            // Starting point for the async latency measured in publishLandmarks.
            dispatchNanos = System.nanoTime()
            lm.detectAsync(mpImage, opts, timestampMs)
        } catch (t: Throwable) {
            inFlight = false          // couldn't dispatch → release the one-in-flight slot
            Log.w(TAG, "FaceLandmarks.detect failed", t)
        }
    }

    /**
     * Build order example: PREFER_GPU, no CPU force and extras wanted try GPU with extras, GPU
     * plain, CPU with extras, then CPU plain; the first success wins.
     */
    private fun ensure(): FaceLandmarker? {
        landmarker?.let { return it }
        if (closed || failed) return null
        val path = modelAssetPath ?: return null
        val wantSync = syncDesired()
        // syncForceCpu only reorders the delegates for sync builds; forceCpu or !PREFER_GPU
        // removes GPU completely.
        val delegates = if (PREFER_GPU && !forceCpu)
            if (wantSync && syncForceCpu)
                arrayOf(Delegate.CPU, Delegate.GPU)
            else arrayOf(Delegate.GPU, Delegate.CPU)
        else arrayOf(Delegate.CPU)
        val wantExtras = extrasDesired()
        // Extras (blendshapes + transform matrix) first when wanted; plain build as fallback,
        // which latches extrasUnavailable.
        for (d in delegates) {
            if (wantExtras) build(path, d, withExtras = true, sync = wantSync)?.let {
                blendAvailable = true
                poseAvailable = true
                activeDelegate = d
                return it
            }
            build(path, d, withExtras = false, sync = wantSync)?.let {
                // A plain build succeeding where extras failed latches extras off for later
                // builds.
                if (wantExtras) extrasUnavailable = true
                blendAvailable = false; poseAvailable = false; activeDelegate = d
                return it
            }
        }
        // Latched so ensure stops rebuilding every frame; maybeRebuild clears it on a requested
        // rebuild.
        failed = true
        if (!loggedInitError) {
            loggedInitError = true
            Log.e(TAG, "FaceLandmarker init failed → eye/makeup/accessories disabled (MediaPipe needs arm64-v8a, or API 28+ on 32-bit). Other effects unaffected.")
        }
        return null
    }

    /**
     * On success it also stores the instance in landmarker and records its mode and extras flags,
     * which maybeRebuild and the detect paths rely on.
     */
    private fun build(path: String, d: Delegate, withExtras: Boolean, sync: Boolean): FaceLandmarker? {
        return try {
            val base = BaseOptions.builder().setModelAssetPath(path).setDelegate(d).build()
            val builder = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(if (sync) RunningMode.VIDEO else RunningMode.LIVE_STREAM)
                .setNumFaces(1)
                    .setMinFaceDetectionConfidence(MIN_FACE_DETECTION_CONFIDENCE)
                    .setMinFacePresenceConfidence(MIN_FACE_PRESENCE_CONFIDENCE)
                    .setMinTrackingConfidence(MIN_TRACKING_CONFIDENCE)
                .setOutputFaceBlendshapes(withExtras)
                .setOutputFacialTransformationMatrixes(withExtras)
            // Result and error listeners exist only for LIVE_STREAM; the VIDEO path reads results
            // directly.
            if (!sync) {
                // LIVE_STREAM results go to onResult on MediaPipe's thread.
                builder.setResultListener { r, _ -> onResult(r) }
                // An async error counts as a miss, feeds the GPU fallback counter and always
                // releases the in-flight slot.
                builder.setErrorListener { t ->
                    try {
                        if (!closed) {
                            onMiss()
                            if (activeDelegate == Delegate.GPU && ++gpuErrorStreak >= GPU_ERROR_FALLBACK_N && !forceCpu) {
                                forceCpu = true; armGpuRetry(); rebuildRequested = true
                                Log.w(TAG, "FaceLandmarker: $gpuErrorStreak consecutive GPU inference errors → rebuilding on CPU")
                            }
                        }
                    } finally {
                        // Release the in-flight slot even when the handling above throws.
                        inFlight = false
                    }
                    // Logged after the slot is released, so a failure while logging cannot leave
                    // detect blocked.
                    Log.w(TAG, "FaceLandmarker error", t)
                }
            }
            val opts = builder.build()
            // Creation can throw, for example on an unsupported ABI, and the catch turns that into
            // null.
            val lm = FaceLandmarker.createFromOptions(context, opts)
            landmarker = lm
            builtSync = sync
            builtExtras = withExtras
            Log.i(TAG, "FaceLandmarker created ($d, ${if (sync) "VIDEO" else "LIVE_STREAM"}, extras=$withExtras) model=$path")
            lm
        } catch (t: Throwable) {
            Log.w(TAG, "FaceLandmarker create failed (delegate=$d, extras=$withExtras, sync=$sync)", t)
            null
        }
    }

    // LIVE_STREAM results arrive on MediaPipe's own thread.
    private fun onResult(result: FaceLandmarkerResult) {
        // The finally releases the in-flight slot even when closed or when publishing throws.
        try { if (!closed) publishResult(result) } finally { inFlight = false }
    }

    /**
     * Only the first face is used; a result with fewer than 478 landmarks is published as no face,
     * which leads to onMiss.
     */
    private fun publishResult(result: FaceLandmarkerResult) {
        val lm = result.faceLandmarks().firstOrNull()
        // Interleaved layout: index i holds x or y of landmark i/2, so landmark k sits at 2k and
        // 2k+1.
        publishLandmarks(if (lm != null && lm.size >= LANDMARK_COUNT) FloatArray(2 * LANDMARK_COUNT) { i ->
            if (i % 2 == 0) lm[i / 2].x() else lm[i / 2].y() } else null, result.timestampMs(), result)
    }

    private fun publishLandmarks(xy: FloatArray?, tsMs: Long, extras: FaceLandmarkerResult?) {
        // Any completed inference, with or without a face, ends the GPU error streak.
        gpuErrorStreak = 0
        if (closed) return
        if (DEBUG_LATENCY && dispatchNanos != 0L) {
            val dt = (System.nanoTime() - dispatchNanos) / 1_000_000f
            avgLatencyMs = if (avgLatencyMs <= 0f) dt else avgLatencyMs * 0.9f + dt * 0.1f
            if (++latencyLogCount % 30 == 0) {
                // Reads and zeroes the drop counter so each log line covers the last 30 results.
                val drops = busyDrops.getAndSet(0)
                Log.i(TAG, "FaceLandmarker latency ~%.1fms delegate=%s mode=async input=%dx%d interval~%.0fms drops=%d/30 age@draw~%.0fms"
                    .format(Locale.ROOT, avgLatencyMs, activeDelegate, lastInputW, lastInputH, avgIntervalMs, drops, lastDrawAgeMs))
            }
        }
        if (xy != null) {
            // One-Euro cutoffs scaled by face width when SIZE_SCALED_CUTOFF is on.
            val faceW = abs(xy[2 * 234] - xy[2 * 454])
            val scale = if (SIZE_SCALED_CUTOFF) oneEuroCutoffScale(faceW) else 1f
            // Landmark bounding-box span for normalized One-Euro (sync builds only).
            var spanMeas = 0f
            // Span of the landmark bounding box, taken as the larger of width and height.
            if (ONE_EURO_NORM && builtSync) {
                var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
                var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
                for (i in 0 until 2 * LANDMARK_COUNT step 2) {
                    val x = xy[i]; val y = xy[i + 1]
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                }
                spanMeas = maxOf(maxX - minX, maxY - minY)
            }
            // Both filters take time in seconds from the frame timestamp.
            val tSec = tsMs / 1000.0
            kalman.filter(xy, tSec)
            val storeKal = FloatArray(2 * LANDMARK_COUNT)
            // Filtered position copied into a fresh array, so each snapshot keeps its own Kalman
            // state.
            kalman.copyPosition(storeKal)
            // Filters are fed the raw landmarks; the reacquire blend below changes xy only
            // afterwards.
            smoother.filter(xy, tSec, scale, spanMeas)
            val vel = FloatArray(2 * LANDMARK_COUNT)
            kalman.copyVelocity(vel)
            // Acceleration EMA of the Kalman velocity, damped on a velocity sign reversal.
            val accel: FloatArray?
            val dtSec = (avgIntervalMs / 1000f).coerceIn(0.005f, 0.2f)
            if (ACCEL_PREDICT) {
                if (accelStarted) {
                    for (i in vel.indices) {
                        // A velocity sign flip cuts the accumulated acceleration to 25% before the
                        // new sample is blended in.
                        if (vel[i] * vPrev[i] < 0f) accEma[i] *= REVERSAL_DAMP
                        // Example: velocity 0.10 to 0.12 over 0.033 s is 0.606/s²; from an EMA of
                        // 0 this gives 0.121.
                        accEma[i] = ALPHA_A * ((vel[i] - vPrev[i]) / dtSec) + (1f - ALPHA_A) * accEma[i]
                    }
                    accel = accEma.copyOf()
                } else { accelStarted = true; accel = null }
                // The current velocity becomes the reference for the next frame.
                System.arraycopy(vel, 0, vPrev, 0, vel.size)
            } else accel = null
            var blinkL = 0f; var blinkR = 0f; var jawOpen = 0f; var hasBlend = false
            if (blendAvailable && extras != null) {
                val shapes = extras.faceBlendshapes()
                val blend = if (shapes.isPresent) shapes.get().firstOrNull() else null
                if (blend != null) {
                    // Only these three category names are read; all other blendshapes are ignored.
                    for (c in blend) when (c.categoryName()) {
                        "eyeBlinkLeft" -> blinkL = c.score()
                        "eyeBlinkRight" -> blinkR = c.score()
                        "jawOpen" -> jawOpen = c.score()
                    }
                    // Set whenever a blendshape list is present, even if none of the three names
                    // appear.
                    hasBlend = true
                }
            }
            // Head pose from the facial transformation matrix when available.
            var poseOk = false
            if (poseAvailable && extras != null) {
                val matrices = extras.facialTransformationMatrixes()
                val m = if (matrices.isPresent) matrices.get().firstOrNull() else null
                if (m != null) {
                    // decomposePose writes poseOut and poseValid, so poseOk follows the matrix
                    // check.
                    decomposePose(m)
                    poseOk = poseValid
                }
            }
            // Geometric yaw/roll fallback from the landmarks when no matrix pose is available.
            if (!poseOk) {
                // Geometric fallback: yaw from the nose bridge, pitch fixed at 0, roll from the
                // 234→454 line.
                poseOut[0] = geoYawDeg(xy)
                poseOut[1] = 0f
                poseOut[2] = geoRollDeg(xy[2 * 234], xy[2 * 234 + 1], xy[2 * 454], xy[2 * 454 + 1])
                // On every geometric frame the runtime signs go back to the defaults, and the locks
                // with their samples are dropped, so matrix frames lock again.
                geoYawLast = poseOut[0]; yawSignRt = YAW_SIGN; pitchSignRt = PITCH_SIGN
                yawSignLocked = false; pitchSignLocked = false; yawCorr = 0; yawCorrN = 0; pitchCorr = 0; pitchCorrN = 0
                // From here poseOk is true on every fresh frame, so snapshots report a pose either
                // from the matrix or from geometry.
                poseOk = true
            }
            if (poseOk) {
                      // With GEO_ROLL, the roll from the 234→454 line replaces the matrix roll.
                      if (GEO_ROLL) poseOut[2] = geoRollDeg(xy[2 * 234], xy[2 * 234 + 1],
                                          xy[2 * 454], xy[2 * 454 + 1])
                      // Sign voting runs on fallback frames as well, but there it uses the
                      // geometric angles.
                      if (AUTO_SIGN_LOCK) updateSignLock(xy)
            }
            if (DEBUG_POSE && poseOk) Log.i(TAG, ("pose yaw=%.1f (geo %.3f lock %.0f) pitch=%.1f " +
                "(geo %.3f lock %.0f) roll=%.1f").format(Locale.ROOT, poseOut[0], geoYawLast, yawSignRt,
                poseOut[1], geoPitchLast, pitchSignRt, poseOut[2]))
            // First fresh frame after misses = reacquire: ease in from the coast position unless
            // the coast drifted too far, in which case cut hard.
            if (COAST_GLIDE) {
                val coast = coastXy
                // Mean distance between fresh and coasted anchor positions on the first fresh
                // frame after misses.
                if (missCount > 0 && coast != null) {
                    var err = 0f
                    for (ai in PRED_ANCHORS) {
                        val xi = 2 * ai
                        err += hypot(xy[xi] - coast[xi], xy[xi + 1] - coast[xi + 1])
                    }
                    err /= PRED_ANCHORS.size
                    val faceWidth = abs(xy[2 * 234] - xy[2 * 454]).let { if (it > 1e-4f) it else 0.25f }
                    // With face width 0.25, a mean error above 0.125 cuts hard; otherwise three
                    // blend frames follow.
                    reacquireLeft = if (err > faceWidth * REACQ_SNAP_FRAC) 0 else REACQ_BLEND_N   // big miss → hard cut
                }
                if (reacquireLeft > 0 && coast != null) {
                    // With REACQ_BLEND_N 3, the weight toward the coast position is 3/4, 2/4, then
                    // 1/4 on the next frames.
                    val t = reacquireLeft.toFloat() / (REACQ_BLEND_N + 1)
                    // Blends in place after the filters have already seen the raw values, so only
                    // the published positions are eased.
                    for (i in xy.indices) xy[i] = xy[i] + (coast[i] - xy[i]) * t
                    reacquireLeft--
                    if (reacquireLeft == 0) clearCoast()
                } else if (missCount > 0) clearCoast()
            } else if (missCount > 0 || reacquireLeft > 0 || coastXy != null) clearCoast()
            // Pose and blink/jaw channels: smoothed after the first frame, re-seeded after a miss.
            val yawC = if (poseOk) yawSignRt * poseOut[0] else 0f
            val pitchC = if (poseOk) pitchSignRt * poseOut[1] else 0f
            val rollC = if (poseOk) poseOut[2] else 0f
            // The first frame, or the first fresh frame after a miss, takes the raw values so
            // there is no glide from stale ones.
            if (!poseBlinkSeeded || missCount > 0) {
                poseBlinkPrev[0] = yawC; poseBlinkPrev[1] = pitchC; poseBlinkPrev[2] = rollC
                poseBlinkPrev[3] = blinkL; poseBlinkPrev[4] = blinkR; poseBlinkPrev[5] = jawOpen
                poseBlinkSeeded = true
            } else {
                // Pose uses a low base step with a small jump gain; blink and jaw use a higher
                // base step with a large gain.
                smoothChannel(0, yawC, POSE_SMOOTH_BASE, POSE_SMOOTH_K)
                smoothChannel(1, pitchC, POSE_SMOOTH_BASE, POSE_SMOOTH_K)
                smoothChannel(2, rollC, POSE_SMOOTH_BASE, POSE_SMOOTH_K)
                smoothChannel(3, blinkL, BLINK_SMOOTH_BASE, BLINK_SMOOTH_K)
                smoothChannel(4, blinkR, BLINK_SMOOTH_BASE, BLINK_SMOOTH_K)
                smoothChannel(5, jawOpen, BLINK_SMOOTH_BASE, BLINK_SMOOTH_K)
            }
            // Motion estimate: mean anchor travel per detection interval as a fraction of face width.
            val mSpan = abs(xy[2 * 234] - xy[2 * 454])
            if (mSpan > 1e-4f) {
                var spd = 0f
                for (ai in PRED_ANCHORS) spd += hypot(vel[2 * ai], vel[2 * ai + 1])
                // Mean anchor speed × interval ÷ face width, read by motionHot.
                motionFrac = spd / PRED_ANCHORS.size * (avgIntervalMs / 1000f) / mSpan
            }
            // A fresh snapshot has confidence 1; smoothed pose, blink and jaw come from
            // poseBlinkPrev.
            val s = FaceSnapshot(xy, LANDMARK_COUNT, lastRotation, tsMs, vel, storeKal, accel,
                avgIntervalMs, poseBlinkPrev[3], poseBlinkPrev[4], poseBlinkPrev[5], hasBlend, 1f,
                poseBlinkPrev[0], poseBlinkPrev[1], poseBlinkPrev[2], poseOk)
            latest = s
            lastGood = s
            // Clearing missCount ends coasting, and the next miss starts a new coast from this
            // snapshot.
            missCount = 0
        } else onMiss()
    }

    /** Blend a channel toward its raw value; the step size grows with the jump. */
    private fun smoothChannel(i: Int, x: Float, aBase: Float, k: Float) {
        // Examples: blink p = 0, x = 0.8 gives a = min(1, 0.35 + 3.2) = 1, an instant jump. Pose p
        // = 0, x = 2 gives a = 0.6, which lands on 1.2.
        val p = poseBlinkPrev[i]
        val a = minOf(1f, aBase + abs(x - p) * k)
        poseBlinkPrev[i] = p + a * (x - p)
    }

    // Miss / no face: coast along the last velocity (decayed per miss, bounded around the last
    // position) with fading confidence for up to MAX_COAST frames, then drop.
    private fun onMiss() {
        // With no fresh detection to coast from, a miss clears the published face.
        val last = lastGood ?: run { latest = null; return }
        // With MAX_COAST 6, misses 1 through 5 coast and the 6th drops tracking and resets all
        // filters.
        if (++missCount >= MAX_COAST) {
            latest = null; lastGood = null
            smoother.reset(); kalman.reset(); resetAccel(); clearCoast()
            return
        }
        val miss = missCount
        // Confidence fades linearly: miss 1 gives 0.833 and miss 5 gives 0.167.
        val pgain = 1f - miss.toFloat() / MAX_COAST
        val lv = last.velocity
        if (COAST_GLIDE && lv != null) {
            val s = coastXy
            val v = coastV
            val b = coastBase
            // The first miss, or missing coast state, restarts the coast from copies of the last
            // fresh snapshot.
            val (cxy, cv, cbase) = if (miss == 1 || s == null || v == null || b == null)
                Triple(last.xy.copyOf(), lv.copyOf(), last.xy.copyOf()).also {
                    coastXy = it.first; coastV = it.second; coastBase = it.third
                } else Triple(s, v, b)
            // Each miss advances one detection interval.
            val dt = last.intervalMs / 1000f
            val faceWLast = abs(cbase[2 * 234] - cbase[2 * 454])
            val faceWidth = if (faceWLast > 1e-4f) faceWLast else 0.25f
            val maxOff = faceWidth * MAX_OFF_FRAC
            for (i in cxy.indices) {
                // Each step adds velocity·dt and stays within maxOff of the coast base.
                cxy[i] = clampOff(cxy[i] + cv[i] * dt, cbase[i], maxOff)
                // Velocity decays by 0.7 per miss, so after three misses it is 34% of its start.
                cv[i] = COAST_V_DECAY * cv[i]
            }
            // The timestamp moves forward so predicted's age gate stays open. Kalman and accel are
            // null, so predicted uses the coasted positions with pure velocity.
            latest = FaceSnapshot(cxy.copyOf(), last.count, last.rotationDegrees,
                last.detectTsMs + (miss * last.intervalMs).toLong(), cv.copyOf(), null, null,
                last.intervalMs, last.blinkLeft, last.blinkRight, last.jawOpen, last.hasBlend, pgain,
                last.headYaw, last.headPitch, last.headRoll, last.hasPose)
        } else latest = FaceSnapshot(last.xy, last.count, last.rotationDegrees, last.detectTsMs,
            lv, last.kalmanXy, last.accel, last.intervalMs,
            last.blinkLeft, last.blinkRight, last.jawOpen, last.hasBlend, pgain,
            last.headYaw, last.headPitch, last.headRoll, last.hasPose)
    }

    /** Rotation matrix → yaw/pitch/roll (degrees); columns normalized first to strip the scale. */
    private fun decomposePose(m: FloatArray) {
        // Cleared first so any early return leaves poseValid false.
        poseValid = false
        if (m.size < 16) return
        // Lengths of the first three 4-element groups are the axis scales, divided out below.
        val sx = sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2])
        val sy = sqrt(m[4] * m[4] + m[5] * m[5] + m[6] * m[6])
        val sz = sqrt(m[8] * m[8] + m[9] * m[9] + m[10] * m[10])
        // A near-zero axis cannot be normalized, so the pose is treated as unavailable.
        if (sx < 1e-6f || sy < 1e-6f || sz < 1e-6f) return
        val r00 = m[0] / sx; val r01 = m[1] / sx; val r02 = m[2] / sx
        val r11 = m[5] / sy
        val r20 = m[8] / sz; val r21 = m[9] / sz; val r22 = m[10] / sz
        // 57.29578 = degrees per radian
        val pitch = asin((-r21).coerceIn(-1f, 1f)) * 57.29578f
        val yaw: Float; val roll: Float
        // Near ±90° pitch, yaw and roll cannot be separated, so yaw takes the whole rotation and
        // roll is 0.
        if (abs(r21) < 0.999999f) { yaw = atan2(r20, r22) * 57.29578f; roll = atan2(r01, r11) * 57.29578f }
        else { yaw = atan2(-r02, r00) * 57.29578f; roll = 0f }
        // Compile-time signs first; publishLandmarks then applies the runtime signs.
        poseOut[0] = yaw * YAW_SIGN
        poseOut[1] = pitch * PITCH_SIGN
        poseOut[2] = roll * ROLL_SIGN
        poseValid = true
    }

    /**
     * Idempotent: a second call returns at once. Teardown runs on the worker after any queued
     * detect.
     */
    fun close(releaseInput: () -> Unit = {}) {
        synchronized(workerLock) {
            if (closed) return
            closed = true
            // releaseInput runs after the models are closed, even if closing throws.
            worker.execute {
                try {
                    closeModels()
                } finally {
                    releaseInput()
                }
            }
            // shutdown lets already queued tasks, including the teardown, finish but accepts no
            // new ones.
            worker.shutdown()
        }
    }

    /**
     * Also clears tracking and smoothing state, so a reopened tracker would start cold.
     */
    private fun closeModels() {
        try { landmarker?.close() } catch (_: Throwable) { }
        landmarker = null
        tflite.close()
        latest = null
        lastGood = null
        missCount = 0
        poseBlinkSeeded = false
        smoother.reset(); kalman.reset(); resetAccel(); clearCoast()
    }

    /**
     * Restarts the acceleration estimate, so the next frame only seeds vPrev.
     */
    private fun resetAccel() { accelStarted = false; accEma.fill(0f); vPrev.fill(0f) }

    /**
     * Dropping the coast arrays also ends any reacquire blend in progress.
     */
    private fun clearCoast() { coastXy = null; coastV = null; coastBase = null; reacquireLeft = 0 }

    /**
     * Auto-lock the yaw/pitch presentation signs from how the matrix pose agrees with geometric
     * proxies (nose offset from the face center) over [SIGN_LOCK_N] decisive samples.
     */
    private fun updateSignLock(xy: FloatArray) {
        // Face span between landmarks 234 and 454; a collapsed span gives no usable proxy.
        val span = abs(xy[2 * 234] - xy[2 * 454])
        if (span <= 1e-4f) return
        // Example: 234 at x 0.3, 454 at 0.6 and landmark 1 at 0.5 give (0.5 − 0.45) / 0.3 = 0.167.
        val gy = (xy[2] - (xy[2 * 234] + xy[2 * 454]) * 0.5f) / span   // geo yaw proxy
        geoYawLast = gy
        // Samples are taken only when both the engine yaw (> 8°) and the proxy (> 0.02) are clear
        // enough to vote.
        if (!yawSignLocked && abs(poseOut[0]) > SIGN_MIN_DEG && abs(gy) > SIGN_MIN_PROXY) {
            yawCorr += if ((gy > 0f) == (poseOut[0] > 0f)) 1 else -1
            if (++yawCorrN >= SIGN_LOCK_N) {
                // After 30 samples, a net vote of at least 21 means at least 26 of 30 agree;
                // otherwise the tally restarts.
                if (abs(yawCorr) >= yawCorrN * SIGN_LOCK_AGREE) {
                    yawSignRt = if (yawCorr > 0) 1f else -1f
                    yawSignLocked = true
                    Log.i(TAG, "pose yaw sign auto-locked: $yawSignRt")
                } else { yawCorr = 0; yawCorrN = 0 }
            }
        }
        // Vertical offset of landmark 1 from the 234/454 midpoint per face span; it is not level
        // at rest, hence the neutral baseline.
        val pit = (xy[3] - (xy[2 * 234 + 1] + xy[2 * 454 + 1]) * 0.5f) / span   // geo pitch proxy
        // The baseline EMA (weight 0.05) is taken only while engine pitch is under 3°.
        if (abs(poseOut[1]) < SIGN_NEUTRAL_DEG)
            pitchNeutral = if (pitchNeutral.isNaN()) pit else pitchNeutral * 0.95f + 0.05f * pit
        if (!pitchNeutral.isNaN()) {
            // Proxy relative to the learned neutral, which is what the pitch vote uses.
            val gp = pit - pitchNeutral
            geoPitchLast = gp
            if (!pitchSignLocked && abs(poseOut[1]) > SIGN_MIN_DEG && abs(gp) > SIGN_MIN_PROXY) {
                pitchCorr += if ((gp > 0f) == (poseOut[1] > 0f)) 1 else -1
                if (++pitchCorrN >= SIGN_LOCK_N) {
                    if (abs(pitchCorr) >= pitchCorrN * SIGN_LOCK_AGREE) {
                        pitchSignRt = if (pitchCorr > 0) 1f else -1f
                        pitchSignLocked = true
                        Log.i(TAG, "pose pitch sign auto-locked: $pitchSignRt")
                    } else { pitchCorr = 0; pitchCorrN = 0 }
                }
            }
        }
    }

    /**
     * Example: center 0.5 with maxOff 0.075 limits p to 0.425..0.575.
     */
    private fun clampOff(p: Float, center: Float, maxOff: Float): Float =
        if (p < center - maxOff) center - maxOff else if (p > center + maxOff) center + maxOff else p

    /**
     * xy holds 2 × count interleaved coordinates; velocity, kalmanXy and accel use the same layout
     * when present.
     */
    class FaceSnapshot(val xy: FloatArray, val count: Int, val rotationDegrees: Int,
                       val detectTsMs: Long = 0L,
                       val velocity: FloatArray? = null,
                       val kalmanXy: FloatArray? = null,
                       val accel: FloatArray? = null,
                       val intervalMs: Float = 33f,
                       /** MediaPipe face-blendshape scores (0..1). */
                       val blinkLeft: Float = 0f, val blinkRight: Float = 0f, val jawOpen: Float = 0f,
                       val hasBlend: Boolean = false,
                       /** 1 = fresh detection; fades toward 0 over the coast frames. */
                       val confidence: Float = 1f,
                       /** Head pose in degrees. */
                       val headYaw: Float = 0f, val headPitch: Float = 0f, val headRoll: Float = 0f,
                       val hasPose: Boolean = false)

    companion object {
        private const val TAG = "UtdVideoFx"
        /**
         * Size of the face mesh; results with fewer points are treated as no face.
         */
        private const val LANDMARK_COUNT = 478
        private const val USE_TFLITE_MESH = true
        private const val ACCEL_PREDICT = true
        private const val RIGID_PREDICT = true
        private const val KALMAN_GATE = true
        private const val SELF_CONSISTENT_BASE = true
        private const val ALPHA_A = 0.2f
        private const val REVERSAL_DAMP = 0.25f
        private const val BLINK_SMOOTH_BASE = 0.35f
        private const val BLINK_SMOOTH_K = 4f
        private const val POSE_SMOOTH_BASE = 0.3f
        private const val POSE_SMOOTH_K = 0.15f
        /**
         * Triples both the stale gate and the extrapolation horizon while a snapshot is coasting
         * (confidence < 1).
         */
        private const val COAST_DT_SCALE = 3f
        private const val COAST_V_DECAY = 0.7f
        /**
         * Misses tolerated before dropping the face; also the divisor of the confidence fade.
         */
        private const val MAX_COAST = 6
        /**
         * Fraction of face width that bounds both predicted and coasted displacement.
         */
        private const val MAX_OFF_FRAC = 0.3f
        private const val REACQ_SNAP_FRAC = 0.5f   // reacquire miss > this × face width → hard cut (no blend)
        private const val REACQ_BLEND_N = 3        // frames to ease a re-acquired face back from the coast position
        private const val RESID_CAP_FRAC = 0.04f
        private const val REST_BLEND_FRAC = 0.01f
        /**
         * Stale gate is max(500 ms, 10 detection intervals).
         */
        private const val STALE_CEIL_INTERVALS = 10f
        private const val STALE_CEIL_MS = 500f
        private const val STRIDE_MOTION_FRAC = 0.01f
        private const val CUTOFF_REF_FACE_W = 0.25f
        private const val GEO_YAW_R_MAX = 3f
        private const val YAW_SIGN = 1f
        private const val PITCH_SIGN = 1f
        private const val ROLL_SIGN = 1f
        /**
         * Samples per vote round, with 70% net agreement needed to lock a sign.
         */
        private const val SIGN_LOCK_N = 30
        private const val SIGN_LOCK_AGREE = 0.7f
        private const val SIGN_MIN_DEG = 8f     // engine angle needed to sample
        private const val SIGN_MIN_PROXY = 0.02f // geo proxy magnitude needed to sample
        private const val SIGN_NEUTRAL_DEG = 3f  // engine pitch below this counts as level (pitch baseline)
        private const val MIN_FACE_DETECTION_CONFIDENCE = 0.5f
        private const val MIN_FACE_PRESENCE_CONFIDENCE = 0.35f
        private const val MIN_TRACKING_CONFIDENCE = 0.3f
        /**
         * Consecutive GPU errors before CPU fallback; retry backoff runs from 60 s up to 480 s.
         */
        private const val GPU_ERROR_FALLBACK_N = 3
        private const val GPU_RETRY_BASE_MS = 60000L
        private const val GPU_RETRY_MAX_MS = 480000L
        /**
         * 14 ms per-frame sync budget, shared by the streak, EMA and ladder checks.
         */
        const val SYNC_MAX_MS = 14f
        /**
         * 90 consecutive over-budget frames, or 3 s of the EMA over budget, trip the sync ladder.
         */
        private const val SYNC_FALLBACK_N = 90
        private const val SYNC_EMA_TRIP_MS = 3000L
        private const val SYNC_GAP_RESET_MS = 500L
        private const val SYNC_FRESH_MS = 50f
        /**
         * 8.4 ms: the EMA must stay below this for a promotion run to count.
         */
        private const val SYNC_PROMOTE_MS = SYNC_MAX_MS * 0.6f
        private const val SYNC_PROMOTE_N = 300
        /**
         * Sync retry backoff of 30 s to 240 s, for at most three retry cycles.
         */
        private const val SYNC_RETRY_BASE_MS = 30000L
        private const val SYNC_RETRY_MAX_MS = 240000L
        private const val SYNC_RETRY_MAX_CYCLES = 3
        private const val PROMOTE_FAIL_WINDOW_MS = 15000L
        /**
         * Ladder codes returned by syncLadderStep, in escalation order.
         */
        const val LADDER_SHRINK = 0
        const val LADDER_CPU = 1
        const val LADDER_DROP_EXTRAS = 2
        const val LADDER_ASYNC = 3

        /**
         * Eleven landmarks used for the face-speed estimate, the rigid fit and the reacquire
         * error.
         */
        private val PRED_ANCHORS = intArrayOf(33, 263, 133, 362, 1, 6, 168, 127, 356, 234, 454)
        /**
         * Sync detect-input rungs, largest first, paired by index with the minimum short sides.
         */
        private val SYNC_DETECT_STEPS = intArrayOf(384, 320, 256)
        private val SYNC_DETECT_MIN_SHORTS = intArrayOf(256, 224, 192)

        /**
         * COAST_GLIDE turns the coast-and-reacquire blend on; when it is off, misses repeat the
         * last snapshot with fading confidence.
         */
        @Volatile var COAST_GLIDE = true
        @Volatile var SIZE_SCALED_CUTOFF = true
        @Volatile var ONE_EURO_NORM = true
        @Volatile var AUTO_SIGN_LOCK = true
        @Volatile var GEO_ROLL = true
        @Volatile var PREFER_GPU = true
        @Volatile var DEBUG_LATENCY = false
        // 0 = automatic, 1 = force sync, 2 = force async
        @Volatile var SYNC_MODE = 0
        @Volatile var DEBUG_POSE = false

        /** Eye-line angle in degrees. */
        fun geoRollDeg(xL: Float, yL: Float, xR: Float, yR: Float): Float =
            (Math.atan2((yR - yL).toDouble(), (xR - xL).toDouble()) * 180.0 / Math.PI).toFloat()

        /** Yaw from where the nose bridge projects onto the face-edge line. */
        fun geoYawDeg(xy: FloatArray): Float {
            // Vector from landmark 234 to 454; its squared length normalizes the projection.
            val fw = xy[2 * 454] - xy[2 * 234]; val fh = xy[2 * 454 + 1] - xy[2 * 234 + 1]
            val fd = fw * fw + fh * fh; if (fd < 1e-8f) return 0f
            // Projects landmark 6 onto that line and maps it to −1..1 around the midpoint, clamped
            // to ±3. For example, 60% along gives t = 0.2, which is 11.3°, and the clamp caps the
            // result at about ±71.6°.
            val t = (((xy[2 * 6] - xy[2 * 234]) * fw + (xy[2 * 6 + 1] - xy[2 * 234 + 1]) * fh) / fd
                    * 2f - 1f).coerceIn(-GEO_YAW_R_MAX, GEO_YAW_R_MAX)
            return (Math.atan(t.toDouble()) * 180.0 / Math.PI).toFloat()
        }

        /**
         * Face width relative to 0.25, clamped to 0.5..2; a collapsed width gives 1.
         */
        fun oneEuroCutoffScale(faceW: Float): Float =
            if (faceW <= 1e-4f) 1f else (faceW / CUTOFF_REF_FACE_W).coerceIn(0.5f, 2.0f)

        /** Next rung of the sync over-budget ladder: shrink input, pivot GPU→CPU, drop extras, then async. */
        fun syncLadderStep(atMinInput: Boolean, onGpu: Boolean, cpuPivoted: Boolean, extrasOn: Boolean): Int {
            // Shrinking comes first; the CPU pivot applies only on GPU and only once, then extras
            // are dropped, and async is the last rung.
            if (!atMinInput) return LADDER_SHRINK
            if (onGpu && !cpuPivoted) return LADDER_CPU
            if (extrasOn) return LADDER_DROP_EXTRAS
            return LADDER_ASYNC
        }
    }
}
