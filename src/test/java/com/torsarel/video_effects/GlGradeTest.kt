/*
 * Checks two GlGrade guards. renderToPixels must reject an undersized output before doing any
 * work, and an exclusion mask cleared before a render must not be uploaded.
 */
package com.torsarel.video_effects

import android.graphics.Matrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class GlGradeTest {
    @Test fun renderToPixelsRefusesAShortBufferBeforeAnyGpuWork() {
        val tex = TextureBufferImpl(4, 4, VideoFrame.TextureBuffer.Type.RGB, 1, Matrix(), null, null, null as Runnable?)
        // A 4 x 4 frame needs 16 ints, so 15 is one short. The 7s must survive untouched.
        val out = IntArray(15) { 7 }
        assertFalse(GlGrade().renderToPixels(tex, out))
        assertTrue(out.all { it == 7 })
        // No log line starting with GlGrade is the test's sign that no GPU step ran.
        assertTrue(ShadowLog.getLogs().none { it.msg.startsWith("GlGrade") })
    }

    @Test fun aMaskClearedBeforeTheNextRenderIsNotUploaded() {
        val grade = GlGrade()
        grade.setExclusionMask(ByteArray(16) { -1 }, 4, 4)
        grade.setExclusionMask(null, 0, 0)
        grade.render(TextureBufferImpl(4, 4, VideoFrame.TextureBuffer.Type.OES, 1, Matrix(), null, null, null as Runnable?))
        // exclW is read by reflection, and 0 means the cleared mask never reached the upload.
        assertEquals(0, GlGrade::class.java.getDeclaredField("exclW").apply { isAccessible = true }.get(grade))
    }
}
