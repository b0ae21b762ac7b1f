package com.torsarel.video_effects

import kotlin.math.min

/**
 * Adaptive cap on the processing edge. Int.MAX_VALUE means no cap. The cap steps down after
 * STRIKES over-budget frames in a row and back up one rung after RECOVERY_FRAMES fast frames in a
 * row.
 */
class FrameWorkBudget {
    private var pressureEdge = Int.MAX_VALUE
    private var slowFrames = 0
    private var fastFrames = 0

    // Caps the input edge by the caller's maximum and the current pressure edge.
    fun edgeFor(inputEdge: Int, maxEdge: Int): Int =
        min(inputEdge, min(maxEdge, pressureEdge))

    fun idle() {
        slowFrames = 0
        fastFrames = 0
    }

    // Records one frame's work time ([elapsedMs]) against the per-frame
    // budget (the source frame interval, clamped to 16.7..41.7 ms). `usedEdge`
    // is the plane edge the frame was processed at. Returns the pressure
    // edge when the filter steps it, else null.
    fun record(elapsedMs: Double, frameIntervalMs: Double, usedEdge: Int): Int? {
        // For example, a 10 ms interval gives a 16.7 ms budget and a 100 ms interval gives 41.7
        // ms.
        val budget = frameIntervalMs.coerceIn(16.7, 41.7)
        if (elapsedMs > budget) {
            fastFrames = 0
            if (++slowFrames >= STRIKES) {
                slowFrames = 0
                // Step down to the next smaller rung below what we just used.
                val next = EDGES.firstOrNull { it < usedEdge }
                // If usedEdge is already at or below 320 there is no smaller rung, so the cap
                // stays as it is and the strike count restarts.
                if (next != null) {
                    pressureEdge = min(pressureEdge, next)
                    return pressureEdge
                }
            }
        } else if (elapsedMs < budget * 0.65) {
            slowFrames = 0
            // With no cap there is nothing to recover, so fast frames are not counted.
            if (pressureEdge == Int.MAX_VALUE) return null
            if (++fastFrames >= RECOVERY_FRAMES) {
                fastFrames = 0
                // Past the largest rung the cap is cleared entirely. Nothing is reported when the
                // cap is cleared or equals usedEdge.
                val next = EDGES.lastOrNull { it > pressureEdge }
                pressureEdge = next ?: Int.MAX_VALUE
                if (pressureEdge != Int.MAX_VALUE && pressureEdge != usedEdge) return pressureEdge
            }
        } else {
            // A frame between the fast and slow thresholds breaks both streaks.
            idle()
        }
        return null
    }

    companion object {
        private const val STRIKES = 4                 // consecutive misses to react
        private const val RECOVERY_FRAMES = 120       // consecutive fast frames to recover

        // Candidate caps, descending. The filter only steps DOWN one rung at a
        // time, and only after [STRIKES] budget misses in a row.
        private val EDGES = intArrayOf(1280, 960, 768, 640, 480, 384, 320)
    }
}
