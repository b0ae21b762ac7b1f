/*
 * Draws each FaceEffects makeup and accessory effect onto a flat-skin 240 x 240 frame laid out
 * from the canonical face UVs, then checks colour, brightness and where the change lands. The
 * helpers p, mid and centre turn snapshot points into pixel coordinates, and at turns those into
 * array indices. The colour helpers measure each output pixel against SKIN. Each test sets effect
 * fields on fx and draws through drawn onto a fresh copy. Some tests also check the GL path
 * through glProbePoints and fillGlParams, and the mesh-based tests share the hand-built UMK1 mesh
 * MESH.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import com.torsarel.video_effects.FaceLandmarks.FaceSnapshot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

// Masks and accessories go through android.graphics, which rasterises only in native mode.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceEffectsTest {
    /**
     * JUnit makes a new test instance for every test method, so each test starts from a
     * FaceEffects with nothing set.
     */
    private val fx = FaceEffects()

    // The face: the canonical points placed at 0.1 + 0.8 * uv in a W x H frame of flat skin.
    private fun face(count: Int = 478, confidence: Float = 1f, yaw: Float? = null, jawOpen: Float? = null,
                     mouthOpen: Float = 0f): FaceSnapshot {
        // 956 floats are 478 x,y pairs in frame fractions. A UV of 0.5 maps to 0.5, which is pixel
        // 120 here, and UVs in 0..1 stay within 0.1..0.9 of the frame.
        val xy = FloatArray(956) { 0.1f + 0.8f * UV[it] }
        // Pushing the lower inner lip down by mouthOpen opens a gap between landmarks 13 and 14.
        // At 0.03 that gap is 0.03 * 240 = 7.2 pixels.
        for (i in LOWER_INNER_LIP) xy[i * 2 + 1] += mouthOpen
        // hasBlend and hasPose stay false unless the test passes jawOpen or yaw.
        return FaceSnapshot(xy, count, 0, jawOpen = jawOpen ?: 0f, hasBlend = jawOpen != null,
            confidence = confidence, headYaw = yaw ?: 0f, hasPose = yaw != null)
    }
    private fun skin() = IntArray(W * H) { SKIN }
    /**
     * Copying leaves the caller's frame intact, so a test can compare the output with it.
     */
    private fun drawn(s: FaceSnapshot = face(), frame: IntArray = skin()) = frame.copyOf().also { fx.draw(it, W, H, s) }

    private fun p(s: FaceSnapshot, i: Int) = floatArrayOf(s.xy[i * 2] * W, s.xy[i * 2 + 1] * H)
    private fun mid(a: FloatArray, b: FloatArray, t: Float = 0.5f) = floatArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t)
    private fun centre(s: FaceSnapshot, vararg ids: Int) =
        floatArrayOf(ids.map { p(s, it)[0] }.average().toFloat(), ids.map { p(s, it)[1] }.average().toFloat())
    /**
     * Truncates to whole pixels. For example q = (120.7, 60.2) gives row 60 and column 120, which
     * is index 60 * 240 + 120 = 14520.
     */
    private fun at(q: FloatArray, dx: Float = 0f, dy: Float = 0f) = (q[1] + dy).toInt() * W + (q[0] + dx).toInt()

    private fun rgb(c: Int) = intArrayOf(c shr 16 and 255, c shr 8 and 255, c and 255)
    /**
     * Weighted brightness. For SKIN (210, 160, 124) it is 63 + 94.4 + 13.64 = 171.04.
     */
    private fun luma(c: Int) = rgb(c).let { 0.3 * it[0] + 0.59 * it[1] + 0.11 * it[2] }
    /**
     * Sum of the absolute channel differences, so 0 means the pixel is unchanged.
     */
    private fun delta(c: Int, from: Int = SKIN) = rgb(c).zip(rgb(from)).sumOf { abs(it.first - it.second) }
    // Cosine between the chroma (colour less its mean) of c and of target.
    private fun hueCos(c: Int, target: Int): Double {
        // Subtracts each colour's channel mean. For SKIN the mean is 164.67 and the chroma about
        // (45.3, -4.7, -40.7).
        val a = rgb(c).let { v -> v.map { it - v.average() } }; val b = rgb(target).let { v -> v.map { it - v.average() } }
        return a.zip(b).sumOf { it.first * it.second } / sqrt(a.sumOf { it * it } * b.sumOf { it * it })
    }
    /**
     * Passes only if c is at least 0.01 closer in hue to target than plain skin is, so an
     * unchanged pixel fails.
     */
    private fun assertToward(target: Int, c: Int) =
        assertTrue("%06x not toward %06x".format(c, target), hueCos(c, target) > hueCos(SKIN, target) + 0.01)
    // Every changed pixel lies in the padded box of one of the landmark groups, and some changed.
    private fun assertOnlyNear(out: IntArray, s: FaceSnapshot, pad: Float, vararg groups: IntArray) {
        var n = 0
        // Each pixel's centre (+0.5) must fall in some group's landmark bounding box, widened by
        // pad pixels.
        for (i in out.indices) if (out[i] != SKIN) {
            n++
            val x = i % W + 0.5f; val y = i / W + 0.5f
            assertTrue("pixel $x,$y", groups.any { g ->
                g.map { p(s, it) }.let { q -> x >= q.minOf { it[0] } - pad && x <= q.maxOf { it[0] } + pad &&
                    y >= q.minOf { it[1] } - pad && y <= q.maxOf { it[1] } + pad } })
        }
        // Also fails when nothing changed, so an effect that draws nothing cannot pass.
        assertTrue(n > 0)
    }

    /**
     * Without a makeup mesh the lips are filled from the outer contour, so both lips change. The
     * upper lip is sampled at the centre of 0, 291 and 13, the lower lip midway from 14 to 17.
     */
    @Test fun lipstickContourPath() {
        fx.lipstick = RED
        val s = face(); val out = drawn(s)
        assertToward(RED, out[at(centre(s, 0, 291, 13))])
        assertToward(RED, out[at(mid(p(s, 14), p(s, 17)))])
        assertOnlyNear(out, s, 6f, OUTER_LIPS)
    }

    @Test fun lipstickMeshPathPaintsTheLipFeatureAndLinerByStyle() {
        fx.lipstick = RED; fx.makeupMesh = MESH
        fx.lipStyle = "blurred"; fx.lipTexBlurred = tex(0xFFFFFFFF.toInt())
        val s = face(); var out = drawn(s)
        assertToward(RED, out[at(centre(s, 0, 291, 13))])
        // Only the mesh's upper-lip triangles are painted, and a blurred style draws no liner.
        assertEquals(SKIN, out[at(mid(p(s, 14), p(s, 17)))])
        assertEquals(SKIN, out[at(p(s, 17))])
        assertOnlyNear(out, s, 1f, intArrayOf(61, 0, 291, 13))
        fx.lipStyle = "full"; fx.lipTexFull = tex(0xFFFFFFFF.toInt())
        out = drawn(s)
        // The full style adds a liner, which darkens the lower-lip edge at landmark 17.
        assertTrue(luma(out[at(p(s, 17))]) < luma(SKIN))
    }

    @Test fun meshLipstickGlossLiftsTheLipsAboveMatte() {
        fx.lipstick = RED; fx.makeupMesh = MESH; fx.lipStyle = "full"; fx.lipTexFull = tex(0xFFFFFFFF.toInt())
        fx.lipFinish = "matte"; val matte = drawn().sumOf { luma(it) }
        fx.lipFinish = "gloss"; val gloss = drawn().sumOf { luma(it) }
        // Over the 57600 pixels, gloss must add more than 100 to the summed luma, with the same
        // tint and texture.
        assertTrue("$gloss > $matte", gloss > matte + 100)
    }

    @Test fun eyeshadowNeedsItsMeshFeatureAndTexture() {
        fx.eyeshadow = PURPLE; fx.makeupMesh = MESH
        val s = face()
        // A mesh without eyeshadowTex leaves the frame unchanged.
        assertArrayEquals(skin(), drawn(s))
        fx.eyeshadowTex = tex(0xFFFF0000.toInt())
        val out = drawn(s)
        assertToward(PURPLE, out[at(centre(s, 33, 133, 52))])
        // The change must stay within one pixel of the single eyelid triangle in MESH.
        assertOnlyNear(out, s, 1f, intArrayOf(33, 133, 52))
    }

    @Test fun blushTintsBothCheeks() {
        fx.blush = PINK
        val s = face(); val out = drawn(s)
        assertToward(PINK, out[at(centre(s, *LEFT_CHEEK))])
        assertToward(PINK, out[at(centre(s, *RIGHT_CHEEK))])
        // A 30-pixel pad around each cheek group allows soft edges, but the nose tip at landmark 4
        // must stay untouched.
        assertOnlyNear(out, s, 30f, LEFT_CHEEK, RIGHT_CHEEK)
        assertEquals(SKIN, out[at(p(s, 4))])
    }

    @Test fun browsDarkenTheBrowFeature() {
        fx.brows = BROWN; fx.makeupMesh = MESH; fx.browTex = tex(0xFF000000.toInt())
        val s = face(); val out = drawn(s)
        assertTrue(luma(out[at(centre(s, 70, 107, 55))]) < luma(SKIN) - 10)
        assertOnlyNear(out, s, 1f, intArrayOf(70, 107, 55, 46))
    }

    @Test fun eyelinerInksTheUpperLashLine() {
        fx.eyeliner = INK
        val s = face(); val out = drawn(s)
        // Samples one pixel above the upper-lid points 159 and 386, where the liner sits.
        assertTrue(luma(out[at(p(s, 159), dy = -1f)]) < luma(SKIN) - 30)
        assertTrue(luma(out[at(p(s, 386), dy = -1f)]) < luma(SKIN) - 30)
        assertOnlyNear(out, s, 6f, EYE_RING_0, EYE_RING_1)
    }

    @Test fun eyeColorTintsTheIrisRingOnly() {
        fx.eyeColor = BLUE
        val s = face(); val out = drawn(s)
        // The iris centre is 468 and the radius is the distance to 469. The sample at 0.7 r lies
        // on the ring, and the centre is the pupil.
        val c = p(s, 468); val r = hypot(p(s, 469)[0] - c[0], p(s, 469)[1] - c[1])
        assertToward(BLUE, out[at(c, dx = 0.7f * r)])
        assertEquals(SKIN, out[at(c)])   // pupil
        assertOnlyNear(out, s, 1f, intArrayOf(469, 470, 471, 472), intArrayOf(474, 475, 476, 477))
    }

    @Test fun contourAndHighlightShadeAndLift() {
        val s = face()
        fx.contour = 1f
        var out = drawn(s)
        // A point 45% of the way from 234 toward 61 must darken by more than 5. The forehead and
        // chin points 10 and 152 must not change.
        assertTrue(luma(out[at(mid(p(s, 234), p(s, 61), 0.45f))]) < luma(SKIN) - 5)
        for (i in intArrayOf(10, 152)) assertEquals(SKIN, out[at(p(s, i))])
        fx.contour = 0f; fx.highlight = 1f
        out = drawn(s)
        assertTrue(luma(out[at(mid(p(s, 6), p(s, 4), 0.45f))]) > luma(SKIN) + 5)
        for (i in intArrayOf(33, 263, 61, 291)) assertEquals(SKIN, out[at(p(s, i))])
    }

    @Test fun teethWhiteningFollowsTheOpenMouth() {
        fx.teethWhitening = 1f
        val s = face(jawOpen = 0.5f, mouthOpen = 0.03f)
        val tooth = mid(p(s, 13), p(s, 14))
        val frame = skin()
        // Paints a 17-pixel-wide tooth band in the rows strictly between lip points 13 and 14.
        for (y in (p(s, 13)[1] + 1).toInt()..(p(s, 14)[1] - 1).toInt()) for (x in -8..8) frame[y * W + tooth[0].toInt() + x] = TOOTH
        val out = drawn(s, frame)
        val (r, g, b) = rgb(out[at(tooth)]); val (r0, g0, b0) = rgb(TOOTH)
        // Whitening must raise blue by more than 20 without lowering red or green.
        assertTrue(b > b0 + 20 && r >= r0 && g >= g0)
        // Every changed pixel must lie within 12 rows and 40 columns of the tooth point.
        for (i in out.indices) if (out[i] != frame[i]) assertTrue(abs(i / W - tooth[1]) < 12 && abs(i % W - tooth[0]) < 40)
        // A closed jaw gates it off.
        assertArrayEquals(frame, drawn(face(jawOpen = 0f, mouthOpen = 0.03f), frame))
    }

    @Test fun eyeBrighteningLiftsTheScleraNotTheIris() {
        fx.eyeBrightening = 1f
        val s = face(); val out = drawn(s)
        assertTrue(luma(out[at(mid(p(s, 468), p(s, 33), 0.55f))]) > luma(SKIN) + 5)
        assertEquals(SKIN, out[at(p(s, 468))])
        assertOnlyNear(out, s, 3f, EYE_RING_0, EYE_RING_1)
    }

    @Test fun underEyeBrighteningLiftsBelowEachEye() {
        fx.underEyeBrightening = 1f
        val s = face(); val out = drawn(s)
        val chord = p(s, 133)[0] - p(s, 33)[0]
        // Samples 0.4 eye-widths below each eye's ring centre.
        assertTrue(luma(out[at(centre(s, *EYE_RING_0), dy = 0.4f * chord)]) > luma(SKIN) + 3)
        assertTrue(luma(out[at(centre(s, *EYE_RING_1), dy = 0.4f * chord)]) > luma(SKIN) + 3)
        // The lid, forehead and mouth-corner points must stay as skin.
        for (i in intArrayOf(159, 386, 10, 61)) assertEquals(SKIN, out[at(p(s, i))])
    }

    @Test fun glassesAreDrawnAtTheNoseBridge() {
        // A 16 x 4 opaque green image.
        fx.glasses = true; fx.glassesBmp = Bitmap.createBitmap(IntArray(64) { 0xFF00FF00.toInt() }, 16, 4, Bitmap.Config.ARGB_8888)
        val s = face(); val out = drawn(s)
        // Compared with 0x00FF00, so the written pixel carries no alpha bits.
        assertEquals(0x00FF00, out[at(p(s, 6))])
        for (i in intArrayOf(10, 152, 61)) assertEquals(SKIN, out[at(p(s, i))])
    }

    @Test fun fillGlParamsReadsTheProbePoints() {
        fx.lipstick = RED; fx.eyeliner = INK; fx.eyeColor = BLUE
        val s = face(); val frame = skin()
        // Room for 90 x,y pairs, the count that glProbePoints is expected to return.
        val pts = FloatArray(180)
        val n = fx.glProbePoints(s, pts)
        assertEquals(90, n)
        // Reads the frame colour under each probe point; here every probe lands on SKIN.
        val probe = IntArray(n) { frame[(pts[it * 2 + 1] * H).toInt() * W + (pts[it * 2] * W).toInt()] }
        val out = GlMakeup.Params()
        assertTrue(fx.fillGlParams(out, W, H, s, probe, n))
        // With no opacity set, lipstick is expected at 0.6, and unset blush gives 0.
        assertEquals(0.6f, out.lipOp, 1e-6f); assertEquals(RED, out.lipTint); assertEquals(0f, out.blushOp)
        // skinRef is expected to be 171.04 / 255, about 0.671.
        assertEquals(luma(SKIN).toFloat() / 255f, out.skinRef, 0.005f)
        // The lip colour mean in red comes from the probes, so it is SKIN's red, 210 / 255.
        assertEquals(0xD2 / 255f, out.lipMuR, 0.005f)
        assertTrue(out.linerCount0 > 10 && out.linerCount1 > 10)
        val c = p(s, 468)
        assertEquals(c[0], out.iris[0], 0.01f); assertEquals(hypot(p(s, 469)[0] - c[0], p(s, 469)[1] - c[1]), out.iris[2], 0.01f)
        assertEquals(0.5f, out.eyeColorOp0, 1e-4f)
        fx.lipstick = null; fx.eyeliner = null; fx.eyeColor = null
        // With every effect cleared there is nothing for GL to draw, and the liner counts are
        // reset to 0.
        assertFalse(fx.fillGlParams(out, W, H, s, probe, n))
        assertEquals(0, out.linerCount0)
    }

    @Test fun makeupTintFollowsTheFilterLutThroughGradeTintRef() {
        // A LUT that swaps red and blue, in GlGrade's 8x8-tile layout.
        val lut = IntArray(512 * 512) { i ->
            val x = i % 512; val y = i / 512
            // The LUT has 64 tiles of 64 x 64 in an 8 x 8 grid, and the tile index is the blue
            // level. Each entry writes blue into red and the x position into blue, so red and blue
            // are swapped.
            val blue = y / 64 * 8 + x / 64
            (0xFF shl 24) or (blue * 255 / 63 shl 16) or (y % 64 * 255 / 63 shl 8) or (x % 64 * 255 / 63)
        }
        val cpu = CpuEffects().apply { setLutBitmap(Bitmap.createBitmap(lut, 512, 512, Bitmap.Config.ARGB_8888)) }
        fx.gradeTint = GradeTintRef(cpu); fx.lipstick = 0xC04010
        val out = GlMakeup.Params()
        fun tint(): IntArray { fx.fillGlParams(out, W, H, face(), null); return rgb(out.lipTint) }
        fun assertNear(want: IntArray, got: IntArray) = want.zip(got).forEach { assertEquals(it.first.toFloat(), it.second.toFloat(), 3f) }
        // At full intensity 0xC04010 comes back swapped as 0x1040C0.
        assertNear(intArrayOf(0x10, 0x40, 0xC0), tint())
        // At half intensity each swapped channel lands midway: (0xC0 + 0x10) / 2 = 0x68.
        cpu.filterIntensity = 0.5f; assertNear(intArrayOf(0x68, 0x40, 0x68), tint())
        cpu.filterIntensity = 0f; cpu.whitening = 1f
        assertNear(intArrayOf(251, 123, 75), tint())
        cpu.whitening = 0f; cpu.filterIntensity = 1f
        val s = face()
        // The CPU draw uses the graded tint too, so the lips lean toward the swapped colour.
        assertToward(0x1040C0, drawn(s)[at(centre(s, 0, 291, 13))])
    }

    @Test fun strengthFollowsConfidenceHeadTurnAndOpacity() {
        fx.blush = PINK
        val cheek = at(centre(face(), *LEFT_CHEEK))
        fun change(s: FaceSnapshot = face()) = delta(drawn(s)[cheek])
        val full = change()
        // Zero confidence or a yaw of 80 removes the effect. Confidence 0.5 or yaw 60 only weakens
        // it.
        assertEquals(0, change(face(confidence = 0f)))
        assertEquals(0, change(face(yaw = 80f)))
        assertTrue(change(face(confidence = 0.5f)) in 1 until full)
        assertTrue(change(face(yaw = 60f)) in 1 until full)
        // At a yaw of 80 the GL path also reports nothing to draw.
        assertFalse(fx.fillGlParams(GlMakeup.Params(), W, H, face(yaw = 80f), null))
        fx.blushOpacity = 0f; assertEquals(0, change())
        fx.blushOpacity = 0.2f; val low = change()
        fx.blushOpacity = 0.8f; assertTrue(low in 1 until change())
    }

    @Test fun snapshotUnder478PointsIsSkipped() {
        fx.lipstick = RED; fx.eyeColor = BLUE; fx.glasses = true
        fx.glassesBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // 936 floats are 468 points without the iris, and both the CPU and GL paths refuse them.
        val short = FaceSnapshot(face().xy.copyOf(936), 468, 0)
        assertArrayEquals(skin(), drawn(short))
        assertFalse(fx.fillGlParams(GlMakeup.Params(), W, H, short, null))
    }

    companion object {
        const val W = 240; const val H = 240
        const val SKIN = 0xD2A07C; const val TOOTH = 0xC8B98C
        const val RED = 0xC00020; const val BLUE = 0x2060C0; const val PINK = 0xFF5080
        const val PURPLE = 0x6030A0; const val BROWN = 0x3A2A20; const val INK = 0x101010
        val OUTER_LIPS = intArrayOf(61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185)
        val LOWER_INNER_LIP = intArrayOf(95, 88, 178, 87, 14, 317, 402, 318, 324)
        val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)
        val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)

        /**
         * The second line of face_uv.txt holds the 956 UV floats, separated by spaces.
         */
        val UV = FaceEffectsTest::class.java.getResourceAsStream("face_uv.txt")!!.bufferedReader().readLines()[1]
            .trim().split(" ").map { it.toFloat() }.toFloatArray()

        /**
         * A uniform 2 x 2 texture.
         */
        fun tex(argb: Int) = MakeupTexture(IntArray(4) { argb }, 2, 2)

        // A UMK1 mesh on the same UVs: upper-lip (0), one eyelid (1) and one brow (5) triangles.
        val MESH: MakeupMesh = run {
            // The lip and brow features each have two triangles, and the eyelid has one, 15
            // vertices in all.
            val features = listOf(0 to intArrayOf(61, 0, 13, 0, 291, 13), 1 to intArrayOf(33, 133, 52),
                5 to intArrayOf(70, 107, 55, 70, 55, 46))
            val tris = features.flatMap { it.second.toList() }
            // Header 8, UVs 3744, triangle count 2, vertex indices 30, feature count 1, feature
            // headers 9 and triangle lists 10 come to 3804 bytes.
            val b = ByteBuffer.allocate(8 + 468 * 8 + 2 + tris.size * 2 + 1 + features.size * 3 + tris.size / 3 * 2)
                .order(ByteOrder.LITTLE_ENDIAN)
            b.put("UMK1".toByteArray()).putShort(1).putShort(468)
            for (i in 0 until 936) b.putFloat(UV[i])
            b.putShort((tris.size / 3).toShort()); for (v in tris) b.putShort(v.toShort())
            b.put(features.size.toByte())
            var t = 0
            // Each feature record is an id byte and a triangle count, then its triangle indices.
            // Because t counts up across features, the lips get 0 and 1, the eyelid 2 and the
            // brows 3 and 4.
            for ((id, v) in features) { b.put(id.toByte()).putShort((v.size / 3).toShort()); repeat(v.size / 3) { b.putShort((t++).toShort()) } }
            // If the bytes do not parse, the !! throws when the companion is first initialised,
            // and every test that uses MESH fails.
            MakeupMesh.parse(b.array())!!
        }
    }
}
