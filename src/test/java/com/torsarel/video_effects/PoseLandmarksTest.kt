/*
 * Hands six poses that move steadily right to PoseLandmarker.handOver, one per detect 33 ms apart.
 * It checks that PoseLandmarks publishes the latest pose with its rotation, count and visibility,
 * and extrapolates it forward through predicted.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoseLandmarksTest {
    @After fun tearDown() = PoseLandmarker.handOver(null)

    @Test fun poseIsPublishedAndPredictedAlongItsMotion() {
        val pose = PoseLandmarks(RuntimeEnvironment.getApplication()).apply { modelAssetPath = "pose_landmarker.task" }
        // The runner executes each task at once, so each detect finishes before the loop goes on.
        pose.prepare { it.run() }
        val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Shoulders (11, 12) 0.4 apart, the whole pose moving right by 0.01 a frame.
        fun at(dx: Float) = FloatArray(66) { (if (it == 22) 0.3f else if (it == 24) 0.7f else 0.5f) + if (it % 2 == 0) dx else 0f }
        for (k in 0..5) {
            PoseLandmarker.handOver(at(0.01f * k), FloatArray(33) { 0.9f })
            pose.detect(frame, 1000L + 33 * k, 90)
        }
        val s = pose.snapshot()!!
        assertEquals(listOf(90, 33), listOf(s.rotationDegrees, s.count))
        assertEquals(0.9f, s.vis[0])
        val x = s.xy[0]
        val ahead = pose.predicted(1000L + 33 * 6)!!.xy[0]
        // 33 ms after the last frame, the prediction should sit about one more 0.01 step ahead.
        assertTrue("$x -> $ahead", ahead > x + 0.005f && ahead < x + 0.015f)
        pose.close()
    }
}
