/*
 * Feeds landmark sets through FaceLandmarker.handOver before each detection and checks what
 * FaceLandmarks publishes through snapshot. The sync test follows one face through publication,
 * smoothing, coasting on misses and dropping. The async test waits for the result listener to
 * publish.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceLandmarksTest {
    private val face = FaceLandmarks(RuntimeEnvironment.getApplication()).apply { modelAssetPath = "face_landmarker.task" }
    private val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
    // 478 points of a frontal face filling the frame.
    private val a = javaClass.getResourceAsStream("face_uv.txt")!!.bufferedReader().readLines()[1]
        .split(' ').map { it.toFloat() }.toFloatArray()

    /**
     * Clears the handed-over points so that one test's face cannot carry into the next.
     */
    @After fun tearDown() { FaceLandmarker.handOver(null); face.close() }

    @Test fun syncTrackingPublishesSmoothsCoastsThenDrops() {
        face.syncAllowed = true
        FaceLandmarker.handOver(a)
        // The first face is published exactly as given.
        assertTrue(face.detectSync(frame, 1000, 0))
        assertEquals(a[20], face.snapshot()!!.xy[20], 1e-6f)
        // A small jump of the face is only partly followed.
        FaceLandmarker.handOver(FloatArray(956) { a[it] + if (it % 2 == 0) 0.004f else 0f })
        face.detectSync(frame, 1033, 0)
        val x = face.snapshot()!!.xy[20]
        // x must fall strictly between the old and new positions of a 0.004 step.
        assertTrue("$x", x > a[20] && x < a[20] + 0.004f)
        // A face without its 10 iris points counts as a miss, like no face at all.
        FaceLandmarker.handOver(a.copyOf(936))
        for (miss in 1..5) {
            face.detectSync(frame, 1033L + 33 * miss, 0)
            // Confidence falls by 1/6 per missed frame, about 0.833 after one miss and 0.167 after
            // five.
            assertEquals(1f - miss / 6f, face.snapshot()!!.confidence, 1e-4f)
            FaceLandmarker.handOver(null)
        }
        // The sixth miss, 33 ms after the fifth at 1198, clears the snapshot.
        face.detectSync(frame, 1231, 0)
        assertNull(face.snapshot())
    }

    @Test fun asyncTrackingPublishesThroughTheResultListener() {
        FaceLandmarker.handOver(a)
        face.detect(frame, 1000, 90)
        val until = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds. The rotation of 90 passed to detect must come back on the
        // snapshot.
        while (face.isBusy() && System.currentTimeMillis() < until) Thread.sleep(2)
        assertEquals(90, face.snapshot()!!.rotationDegrees)
    }
}
