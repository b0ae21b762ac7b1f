/*
 * Turns a binary category mask and its confidences into a SelfieSegmenter snapshot. It checks the
 * mask values and the person presence, which is the inverted confidence smoothed over frames at
 * different rates for rising and falling.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SelfieSegmenterTest {
    @After fun tearDown() = ImageSegmenter.handOver(null)

    @Test fun binaryMasksBecomeASnapshotWithInvertedConfidenceAndPersonEma() {
        val seg = SelfieSegmenter(RuntimeEnvironment.getApplication())
        seg.setModel("selfie_segmenter.tflite", multiclass = false)
        // Running each task inline makes detect publish before it returns.
        seg.prepare { it.run() }
        val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Left half person (binary class 0), right half background; the confidence runs the other way.
        val category = ByteArray(64) { if (it % 8 < 4) 0 else 1 }
        ImageSegmenter.handOver(category, 8, 8, FloatArray(64) { if (it % 8 < 4) 0.2f else 0.9f })
        seg.detect(frame, 1000)
        var s = seg.snapshot()!!
        // Person pixels, binary class 0, are stored as 1 in the snapshot mask.
        assertEquals(listOf(1, 0), listOf(s.mask[0].toInt(), s.mask[7].toInt()))
        // Presence is 1 minus confidence. 0.8 gives 204, and 0.1 gives 25.5, which rounds to 26.
        assertEquals(listOf(204, 26), listOf(s.person[0].toInt() and 255, s.person[7].toInt() and 255))
        // Rising presence moves 0.7 of the way, falling presence 0.35.
        ImageSegmenter.handOver(category, 8, 8, FloatArray(64) { if (it % 8 < 4) 0f else 1f })
        seg.detect(frame, 1033)
        s = seg.snapshot()!!
        // The left side rises: 0.8 + 0.7 * 0.2 = 0.94, which is 240. The right side falls: 0.1 -
        // 0.35 * 0.1 = 0.065, which is 17.
        assertEquals(listOf(240, 17), listOf(s.person[0].toInt() and 255, s.person[7].toInt() and 255))
        seg.close()
    }
}
