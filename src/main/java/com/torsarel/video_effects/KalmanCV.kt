package com.torsarel.video_effects

import java.util.Arrays

/// Constant-velocity Kalman filter over [count] independent scalar channels,
/// each with its own position, velocity and 2x2 covariance.
/// Accumulated state, plain FloatArrays allocated once.
class KalmanCV(
    private val count: Int,
    private val measVar: Float = 1e-7f,   // trust in the detector
    private val accelVar: Float = 1.0f,   // acceleration (process) noise
    private val gateSigma: Float = 4.0f,  // innovations beyond this many σ are gated
    private val outlierVar: Float = 0.01f // measurement variance substituted on gating
) {
    private val x = FloatArray(count)
    private val v = FloatArray(count)
    private val p00 = FloatArray(count)
    private val p01 = FloatArray(count)
    private val p11 = FloatArray(count)
    private var tPrev = 0.0
    private var started = false

    /**
     * The next filter call reseeds the state from its measurement and passes that measurement
     * through unchanged.
     */
    fun reset() { started = false }

    /// Filters [values] in place; tSec is the frame timestamp (seconds)
    /// for velocity scaling.
    fun filter(values: FloatArray, tSec: Double) {
        // A size mismatch leaves values untouched and the state unchanged.
        if (values.size != count) return
        if (!started) {
            started = true
            tPrev = tSec
            System.arraycopy(values, 0, x, 0, count)
            Arrays.fill(v, 0f)
            // Start position variance at measVar. Velocity variance starts at 1 because the first
            // frame carries no velocity information.
            Arrays.fill(p00, measVar)
            Arrays.fill(p01, 0f)
            Arrays.fill(p11, 1f)
            return
        }
        var dt = (tSec - tPrev).toFloat()
        if (dt <= 0f) dt = 1f / 30f          // non-monotonic timestamp; assume nominal frame rate
        if (dt > 0.2f) dt = 0.2f             // cap after a pause so velocity isn't integrated over the gap
        tPrev = tSec

        val dt2 = dt * dt
        // Process noise for white acceleration: dt³/3, dt²/2 and dt, each times accelVar. At dt =
        // 1/30 and accelVar 1, qVel ≈ 0.033.
        val qPos = dt2 * dt * accelVar / 3f
        val qPosVel = dt2 * accelVar / 2f
        val qVel = dt * accelVar

        for (i in 0 until count) {
            val px = x[i] + dt * v[i]
            val pv = v[i]
            val vv = p11[i]

            // Predicted covariance
            val np00 = p00[i] + dt * (2f * p01[i] + dt * vv) + qPos
            val np01 = p01[i] + dt * vv + qPosVel
            val np11 = vv + qVel

            // Scalar update against the measurement
            val y = values[i] - px
            var r = measVar
            val s0 = np00 + r
            // Gated: inflate the measurement variance for outlying innovations.
            if (s0 > 1e-12f && y * y > gateSigma * gateSigma * s0) r = outlierVar
            val s = r + np00
            val k = np00 / s
            val kv = np01 / s
            x[i] = px + k * y
            v[i] = pv + y * kv
            p00[i] = np00 * (1f - k)
            p01[i] = (1f - k) * np01
            // This equals np11 − np01²/s, which shrinks velocity variance by the position-velocity
            // correlation.
            p11[i] = np11 - kv * np01

            // Filtered positions are written back over the caller's measurements.
            values[i] = x[i]
        }
    }

    /// Copies the current per-channel velocities into [dst].
    fun copyVelocity(dst: FloatArray) {
        if (dst.size != count) return
        System.arraycopy(v, 0, dst, 0, count)
    }

    fun copyPosition(dst: FloatArray) {
        if (dst.size != count) return
        System.arraycopy(x, 0, dst, 0, count)
    }
}
