/*
 * Runs VideoEffectsPlugin inside a FlutterEngine and drives it the way Dart does, over the
 * video_effects channel. It feeds synthetic 256 x 256 I420 frames to the active processor and
 * reads the frame it passes to the sink. Landmarks and masks are supplied through handOver before
 * the processing call. Further tests cover background blur, a mask segmented upside down,
 * pass-through with no effect and error replies.
 */
package com.torsarel.video_effects

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class VideoEffectsPluginTest {
    /**
     * Adding the plugin to the engine is what sets activeProcessor, which is read on the next
     * line.
     */
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).apply { plugins.add(VideoEffectsPlugin()) }
    private val dart = MethodChannel(engine.dartExecutor.dart, "video_effects")
    private val processor = VideoEffectsPlugin.activeProcessor!!
    private var sent: VideoFrame? = null
    /**
     * Timestamps are in nanoseconds, and each frame adds 33 ms.
     */
    private var ts = 1_000_000_000L

    /**
     * Every processed frame lands in sent, which process then returns.
     */
    init { processor.setSink { sent = it } }

    @After fun tearDown() {
        engine.destroy()
        FaceLandmarker.handOver(null); ImageSegmenter.handOver(null)
    }

    /** Dart's call: the result, or "error <code>". */
    private fun call(method: String, args: Any?): Any? {
        // The reply must arrive before invokeMethod returns, or "no reply" comes back.
        var r: Any? = "no reply"
        dart.invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { r = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { r = "error $errorCode" }
            override fun notImplemented() { r = "not implemented" }
        })
        return r
    }

    /** An N x N I420 frame with luma [y] and chroma [u], [v] at each pixel. */
    private fun frame(y: (Int, Int) -> Int, u: Int = 128, v: Int = 128): VideoFrame {
        val luma = ByteBuffer.allocateDirect(N * N)
        for (r in 0 until N) for (c in 0 until N) luma.put(r * N + c, y(c, r).toByte())
        // The chroma planes are N/2 x N/2, so N * N / 4 bytes with a stride of N/2.
        fun plane(value: Int) = ByteBuffer.allocateDirect(N * N / 4).also { for (i in 0 until N * N / 4) it.put(i, value.toByte()) }
        ts += 33_000_000L
        return VideoFrame(JavaI420Buffer.wrap(N, N, luma, N, plane(u), N / 2, plane(v), N / 2, null), 0, ts)
    }

    /** The frame the processor hands to the sink for [frame]. */
    private fun process(frame: VideoFrame): VideoFrame { processor.onFrameCaptured(frame); return sent!! }

    private fun VideoFrame.luma(x: Float, y: Float) = (buffer as VideoFrame.I420Buffer).let { it.dataY.get((y * N).toInt() * it.strideY + (x * N).toInt()).toInt() and 0xFF }
    /**
     * The V (Cr) plane is half resolution, so coordinates are halved before indexing.
     */
    private fun VideoFrame.cr(x: Float, y: Float) = (buffer as VideoFrame.I420Buffer).let { it.dataV.get((y * N / 2).toInt() * it.strideV + (x * N / 2).toInt()).toInt() and 0xFF }

    @Test fun lipstickSetOverTheChannelColoursTheLips() {
        val xy = javaClass.getResourceAsStream("face_uv.txt")!!.bufferedReader().readLines()[1]
            .trim().split(" ").map { it.toFloat() }.toFloatArray()
        // These are the raw UVs, so a landmark's UV is also its position in the frame.
        FaceLandmarker.handOver(xy)
        // A UMK1 makeup mesh on the face's own UVs whose lip feature is the mouth (two triangles),
        // and an opaque lip texture as PNG bytes.
        val mesh = ByteBuffer.allocate(8 + 468 * 8 + 2 + 12 + 1 + 3 + 4).order(ByteOrder.LITTLE_ENDIAN)
            .put("UMK1".toByteArray()).putShort(1).putShort(468)
        for (i in 0 until 936) mesh.putFloat(xy[i])
        // Two triangles, (61, 0, 291) and (61, 291, 17).
        mesh.putShort(2); for (v in intArrayOf(61, 0, 291, 61, 291, 17)) mesh.putShort(v.toShort())
        // One feature, lips (0), using triangles 0 and 1.
        mesh.put(1).put(0).putShort(2).putShort(0).putShort(1)
        // A 2 x 2 texture with every pixel -1, that is opaque white.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB)
            .apply { setRGB(0, 0, 2, 2, IntArray(4) { -1 }, 0, 2) }, "png", it) }.toByteArray()
        // syncAllowed lets tracking run on the processing thread, so the first frame already has
        // the face.
        assertEquals(null, call("tracking", mapOf("modelAssetPath" to "face_landmarker.task", "syncAllowed" to true)))
        assertEquals(null, call("face", mapOf("makeupMesh" to mesh.array(), "lipTexFull" to png,
            "lipstick" to 0xFFD01030L, "lipstickOpacity" to 1.0, "lipFinish" to "matte")))
        // A flat grey frame with neutral-leaning chroma (U 110, V 150).
        val f = process(frame({ _, _ -> 150 }, u = 110, v = 150))
        // The mouth turns red; the forehead (landmark 151) keeps its colour.
        assertTrue("lip Cr ${f.cr(0.5f, 0.69f)}", f.cr(0.5f, 0.69f) > 170)
        // xy[302] and xy[303] are the x,y of landmark 151.
        assertEquals(150f, f.cr(xy[302], xy[303]).toFloat(), 3f)
        assertEquals(true, (call("debugInfo", null) as Map<*, *>)["tracking"])
    }

    @Test fun backgroundBlurWithAPersonMaskBlursTheBackgroundAndKeepsThePerson() {
        // Binary selfie model: class 0 is the person, here the middle half of the frame.
        ImageSegmenter.handOver(ByteArray(N * N) { if (it / N in N / 4 until 3 * N / 4 && it % N in N / 4 until 3 * N / 4) 0 else 1 }, N, N)
        call("segmenter", mapOf("model" to "selfie_segmenter.tflite", "multiclass" to false))
        call("blur", mapOf("amount" to 1.0))
        val checker = { x: Int, y: Int -> if ((x / 4 + y / 4) % 2 == 0) 40 else 220 }
        // The first frame starts segmentation, which finishes asynchronously, so the mask only
        // applies to a later frame.
        process(frame(checker))
        val deadline = System.currentTimeMillis() + 5000
        while (processor.segmenter.isBusy() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val f = process(frame(checker))
        // Dark squares: (0.5, 0.5) lies in the person, (2/128, 2/128) in the background.
        assertEquals(40f, f.luma(0.5f + 1f / N, 0.5f + 1f / N).toFloat(), 3f)
        // Pixel (2, 2) is dark too but lies in the background, where blur mixes in the 220
        // squares.
        assertTrue("background ${f.luma(2f / N, 2f / N)}", f.luma(2f / N, 2f / N) > 90)
    }

    @Test fun aMaskSegmentedUpsideDownKeepsThePersonWhereTheFrameHasIt() {
        // The mask's upright top half is the person; turned 180 degrees it is the frame's bottom half.
        val mask = SelfieSegmenter.MaskSnapshot(ByteArray(64) { if (it < 32) 1 else 0 }, 8, 8, rotationDegrees = 180)
        val rgb = IntArray(64) { 0x808080 }
        // dim = 1 changes only the background, which after the 180 degree turn is the top half.
        BackgroundBlur().apply { dim = 1f }.apply(rgb, 8, 8, mask)
        assertTrue("top ${rgb[0]}", rgb[0] != 0x808080)
        assertEquals(0x808080, rgb[63])
    }

    @Test fun withNoEffectOnTheFramePassesUnchanged() {
        call("face", mapOf("lipstick" to 0xFFD01030L))
        // After the only effect is cleared, nothing is active.
        call("face", mapOf("lipstick" to null))
        val f = frame({ x, _ -> x })
        // The very same frame object comes back, not a processed copy.
        assertSame(f, process(f))
    }

    @Test fun aBadArgumentIsAnErrorReply() {
        assertEquals("error VIDEO_EFFECTS", call("face", mapOf("lipstick" to "red")))
        assertEquals("error VIDEO_EFFECTS", call("face", mapOf("noSuchSetting" to 1)))
        // Three bytes cannot parse as a mesh.
        assertEquals("error VIDEO_EFFECTS", call("face", mapOf("makeupMesh" to byteArrayOf(1, 2, 3))))
        assertEquals("error VIDEO_EFFECTS", call("grade", "not a map"))
    }

    /**
     * Frame side in pixels. It is divisible by 4 so that the chroma planes and the mask quarters
     * come out whole.
     */
    private companion object { const val N = 256 }
}
