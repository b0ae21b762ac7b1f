package com.torsarel.video_effects

import java.util.Arrays

/**
 * 1-Euro adaptive low-pass filter operating on a fixed-length float array of independent
 * scalar channels, all sharing one timestamp. Each channel uses minimum cutoff [minCutoff],
 * speed coefficient [beta] and derivative cutoff [dCutoff].
 */
class OneEuroFilter(
    private val count: Int,
    private val minCutoff: Float = 0.05f,
    private val beta: Float = 10.0f,
    private val dCutoff: Float = 1.0f
) {
    private var tPrev = 0.0
    private val xPrev = FloatArray(count)
    private val dxPrev = FloatArray(count)
    private var started = false

    /** Forget history so the next [filter] call re-seeds. */
    fun reset() { started = false }

    /**
     * Filter [values] in place at time [tSec] (seconds). The first call after construction or
     * [reset] seeds with the raw values. Arrays whose length differs from count are ignored.
     *
     * With [objectSize] > 0 the speed coefficient is derived from the object size:
     * beta = NORM_BETA / objectSize, rate-scaled, while the minimum cutoff stays unscaled.
     * Otherwise [cutoffScale] multiplies the minimum cutoff and divides the rate-scaled beta.
     */
    fun filter(values: FloatArray, tSec: Double, cutoffScale: Float = 1f, objectSize: Float = 0f) {
        // A mismatched length leaves values unfiltered and the state unchanged.
        if (values.size != count) return
        if (!started) {
            // The seeding call returns values unchanged and zeroes the velocity.
            started = true; tPrev = tSec
            System.arraycopy(values, 0, xPrev, 0, count)
            Arrays.fill(dxPrev, 0f)
            return
        }
        var tElapsed = (tSec - tPrev).toFloat()
        // A repeated or backwards timestamp counts as one frame at 30 Hz instead of dividing by
        // zero.
        if (tElapsed <= 0f) tElapsed = 1f / 30f
        val rate = 1f / tElapsed
        // A cutoffScale at or below 1e-3 falls back to 1, so beta is never divided by nearly zero.
        val safeScale = if (cutoffScale > 1e-3f) cutoffScale else 1f
        // Example: objectSize 0.2 at 30 Hz gives beta 80/0.2 x 1 = 400; at 60 Hz the scale 0.5
        // halves it to 200.
        val (effMinCutoff, effBeta) = if (objectSize > 1e-4f) {
            // Size-based speed coefficient: larger objects get a smaller beta.
            minCutoff to (NORM_BETA / objectSize * betaScale(rate))
        } else {
            (minCutoff * safeScale) to (beta * betaScale(rate) / safeScale)
        }
        val alphaD = alpha(rate, dCutoff)
        for (i in 0 until count) {
            val x = values[i]
            // Derivative is taken against the previous filtered value, not the previous raw one.
            val dx = (x - xPrev[i]) * rate                                  // raw derivative
            val dxHat = alphaD * dx + (1f - alphaD) * dxPrev[i]
            // Faster motion raises the cutoff, trading smoothing for less lag.
            val cutoff = effMinCutoff + effBeta * kotlin.math.abs(dxHat)
            val a = alpha(rate, cutoff)
            val xHat = a * x + (1f - a) * xPrev[i]
            xPrev[i] = xHat; dxPrev[i] = dxHat
            values[i] = xHat
        }
        // Advanced even when tElapsed was substituted, so elapsed time is always measured from the
        // last call.
        tPrev = tSec
    }

    /**
     * The filter's smoothed per-channel velocity (units/sec) after the latest [filter] call,
     * copied into [dst] when its length equals count.
     */
    fun copyVelocity(dst: FloatArray) {
        if (dst.size == count) System.arraycopy(dxPrev, 0, dst, 0, count)
    }

    /**
     * Example: rate 30, cutoff 1 -> tau 0.159, alpha = 1/(1 + 0.159 x 30), about 0.173.
     */
    private fun alpha(rate: Float, cutoff: Float): Float {
        val tau = 1f / (2.0 * Math.PI * cutoff)
        val te = 1.0 / rate
        return (1.0 / (1.0 + tau / te)).toFloat()
    }

    // Rate normalisation: scale the beta term relative to the target frame rate, clamped to
    // avoid degenerate frame rates.
    private fun betaScale(rate: Float): Float {
        // Clamp example: rate 10 -> 3.0; rate 5 -> 6, clamped to 3.0; rate 120 -> 0.25, clamped to
        // 0.5.
        if (rate <= 1e-3f) return 1f
        val s = TARGET_RATE / rate
        return if (s < BETA_SCALE_MIN) BETA_SCALE_MIN else if (s > BETA_SCALE_MAX) BETA_SCALE_MAX else s
    }

    companion object {
        // Rate normalisation target + clamp.
        private const val TARGET_RATE = 30f
        private const val BETA_SCALE_MIN = 0.5f
        private const val BETA_SCALE_MAX = 3.0f
        // Size-based speed coefficient: beta = 80 / objectSize (see filter()).
        private const val NORM_BETA = 80f
    }
}
