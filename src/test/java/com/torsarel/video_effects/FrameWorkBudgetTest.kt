/*
 * Records frame timings with FrameWorkBudget.record, which returns an edge only when it steps, and
 * reads the resulting edge through edgeFor.
 */
package com.torsarel.video_effects

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FrameWorkBudgetTest {
    @Test fun stepsDownAfterFourSlowFramesAndBackAfter120FastOnes() {
        val b = FrameWorkBudget()
        repeat(3) { assertNull(b.record(50.0, 33.3, 1280)) }
        // The fourth straight 50 ms frame against a 33.3 ms interval steps 1280 down to 960, and
        // edgeFor then holds 1920 to 960.
        assertEquals(960, b.record(50.0, 33.3, 1280))
        assertEquals(960, b.edgeFor(1920, 1920))
        repeat(119) { assertNull(b.record(10.0, 33.3, 960)) }
        // Only the 120th straight fast frame steps back up to 1280.
        assertEquals(1280, b.record(10.0, 33.3, 960))
        repeat(120) { b.record(10.0, 33.3, 1280) }
        assertEquals(1920, b.edgeFor(1920, 1920))
    }

    @Test fun aFrameBetweenTheThresholdsBreaksTheSlowStreak() {
        val b = FrameWorkBudget()
        repeat(3) { b.record(50.0, 33.3, 1280) }
        // 30 ms counts as neither slow nor fast, and the next slow frame starts the count again.
        b.record(30.0, 33.3, 1280)
        assertNull(b.record(50.0, 33.3, 1280))
        assertEquals(1280, b.edgeFor(1280, 1920))
    }
}
