package com.torsarel.video_effects

import android.graphics.Matrix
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
        val out = IntArray(15) { 7 }
        assertFalse(GlGrade().renderToPixels(tex, out))
        assertTrue(out.all { it == 7 })
        assertTrue(ShadowLog.getLogs().none { it.msg.startsWith("GlGrade") })
    }
}
