package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class FaceEffects {

    companion object {
        // Landmarks sampled for the skin luminance estimate and the skin probe taps.
        private val SKIN_SAMPLE = intArrayOf(
            50,    280,   101,    330,   205,    425,
            36,    266,   4,      195,
            5,     1,     197,
            151,   9,     8
        )

        // Lip landmark pairs; each pair is sampled at every LIP_SPAN fraction between its two points.
        private val LIP_PAIRS = intArrayOf(
            0, 13, 37, 82, 39, 81, 40, 80, 185, 191,
            267, 312, 269, 311, 270, 310, 409, 415,
            17, 14, 84, 87, 181, 178, 91, 88, 146, 95,
            314, 317, 405, 402, 321, 318, 375, 324
        )

        // Interpolation fractions along each lip pair.
        private val LIP_SPAN = floatArrayOf(0.3f, 0.5f, 0.7f)

        // Brow-hair probe taps.
        private val BROW_HAIR_SAMPLE = intArrayOf(
            70,  63,   105,  66,  107,
            336, 296,  334,  293, 300
        )

        // Brow-skin probe taps.
        private val BROW_SKIN_SAMPLE = intArrayOf(
            71,  68,   104,  69,  108,
            337, 299,  333,  298, 301
        )

        // Pixel-center offset.
        private const val SPLAT = 0.5f
    }

    private var accCanvas: Canvas? = null
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    private var bitmapWidth = 0
    private var bitmapHeight = 0

    // Scale from normalized landmark coordinates to pixels (see pt).
    private var faceWidth = 0f
    private var faceHeight = 0f

    // Skin luminance EMA; negative means unset.
    private var skinLumaEma = -1f

    // Mesh triangles and UVs for the debug grid overlay.
    @Volatile private var makeupMesh: MakeupMesh? = null

    // Texture drawn over the mesh by drawDebugGrid.
    @Volatile private var makeupDebugTex: MakeupTexture? = null
    /**
     * 936 floats hold 468 projected x/y pairs.
     */
    private val meshXy = FloatArray(936)  // Scratch: mesh points projected to pixels (MeshRaster.project)
    // Scratch for the liner copy and the lip stats, reused across calls.
    private val sdfX = FloatArray(64); private val sdfY = FloatArray(64); private val sdfW = FloatArray(64)
    private val lipR = FloatArray(64); private val lipG = FloatArray(64); private val lipB = FloatArray(64); private val lipY = FloatArray(64)

    // ARGB scratch for the accumulator bitmap; sized by ensureAccScratch.
    private lateinit var argb: IntArray

    // EMA validity flags; reset when the mask size changes.
    private val emaValid = BooleanArray(2)

    private fun fillIris(
        out: GlMakeup.Params, snap: FaceLandmarks.FaceSnapshot, slot: Int, center: Int, ring: IntArray,
        ear: IntArray, otherEar: IntArray, blink: Float,
    ) {
        val c = pt(snap, center)
        var sum = 0f
        for (i in ring) { val p = pt(snap, i); sum += Math.hypot((p.x - c.x).toDouble(), (p.y - c.y).toDouble()).toFloat() }
        // The radius is the mean distance from the center to the ring landmarks, in pixels.
        val r = sum / ring.size
        // Radius 0 hides the iris when the eye is closed or not visible.
        val gate = eyeOpenGate(snap, ear, blink) * eyeVisibleGate(snap, ear, otherEar)
        // Radii under 2 px are treated as no iris.
        val rEff = if (r >= 2.0f && gate > 0f) r else 0f
        // Each slot takes 3 floats: x, y, radius.
        out.iris[slot * 3 + 0] = c.x; out.iris[slot * 3 + 1] = c.y; out.iris[slot * 3 + 2] = rEff
        // Eye color and sclera use the same gate as the iris.
        if (slot == 0) { out.eyeColorOp0 = gate; out.scleraAmt0 = gate }
        else { out.eyeColorOp1 = gate; out.scleraAmt1 = gate }
    }

    private fun fillUnderEye(out: GlMakeup.Params, snap: FaceLandmarks.FaceSnapshot, slot: Int, eyeRing: IntArray) {
        val c = centroidOf(snap, eyeRing)
        // Face horizontal axis from landmark 234 to landmark 454.
        val l = pt(snap, 234); val r = pt(snap, 454)
        val ang = Math.atan2((r.y - l.y).toDouble(), (r.x - l.x).toDouble())
        val cs = Math.cos(ang).toFloat(); val sn = Math.sin(ang).toFloat()
        var ux0 = Float.MAX_VALUE; var ux1 = -Float.MAX_VALUE; var uy0 = Float.MAX_VALUE; var uy1 = -Float.MAX_VALUE
        for (i in eyeRing) {
            val p = pt(snap, i); val dx = p.x - c.x; val dy = p.y - c.y
            // This rotates the offset into the face frame: ux runs along the 234→454 axis and uy
            // runs across it.
            val ux = dx * cs + dy * sn; val uy = -dx * sn + dy * cs
            if (ux < ux0) ux0 = ux; if (ux > ux1) ux1 = ux
            if (uy < uy0) uy0 = uy; if (uy > uy1) uy1 = uy
        }
        val width = ux1 - ux0
        // Each slot takes 6 floats: center x, y, the two extents, and the axis cos and sin.
        val base = slot * 6
        if (width < 4.0f) { out.underEye[base + 2] = 0f; return }  // eye too narrow to place the patch
        // Offset below the eye, flipped so it points toward landmark 152.
        var hyUp = (uy1 - uy0) * 0.5f + width * 0.3f
        val noseTip = pt(snap, 152)
        // The sign of landmark 152's projection on the perpendicular (-sn, cs) decides which side
        // is "below". That keeps the patch on the same side whichever way the face is rotated.
        if (-(noseTip.x - c.x) * sn + (noseTip.y - c.y) * cs < 0f) hyUp = -hyUp
        out.underEye[base + 0] = c.x - sn * hyUp
        out.underEye[base + 1] = c.y + hyUp * cs
        out.underEye[base + 2] = width * 0.55f   // extent along the face axis
        out.underEye[base + 3] = width * 0.38f   // extent across it
        out.underEye[base + 4] = cs
        out.underEye[base + 5] = sn
    }

    // Copies the liner scratch into the caller's x/y/hw out-arrays; returns count.
    private fun copyLiner(x: FloatArray, y: FloatArray, hw: FloatArray, n: Int): Int {
        if (n <= 0) return 0
        // n must not exceed 64, the scratch size, or the length of any out-array, or copyInto
        // throws.
        sdfX.copyInto(x, 0, 0, n); sdfY.copyInto(y, 0, 0, n); sdfW.copyInto(hw, 0, 0, n)
        return n
    }

    // Probe points in order: 16 skin taps, 3 taps per lip pair (54), 10 brow-hair, 10 brow-skin.
    // Coordinates stay normalized; writes at most dst.size / 2 points and returns the count.
    fun glProbePoints(snap: FaceLandmarks.FaceSnapshot, dst: FloatArray): Int {
        var n = 0
        fun put(fx: Float, fy: Float) {
            // Points beyond dst.size / 2 are silently dropped. A full set is 90 points, which
            // needs 180 floats.
            if (n >= dst.size / 2) return
            dst[n * 2] = fx; dst[n * 2 + 1] = fy; n++
        }
        for (i in SKIN_SAMPLE) put(snap.xy[i * 2], snap.xy[i * 2 + 1])
        var p = 0
        while (p < LIP_PAIRS.size) {
            val j = LIP_PAIRS[p]; val k = LIP_PAIRS[p + 1]; p += 2
            for (t in LIP_SPAN) put(
                snap.xy[j * 2] + (snap.xy[k * 2] - snap.xy[j * 2]) * t,
                snap.xy[j * 2 + 1] + (snap.xy[k * 2 + 1] - snap.xy[j * 2 + 1]) * t
            )
        }
        for (i in BROW_HAIR_SAMPLE) put(snap.xy[i * 2], snap.xy[i * 2 + 1])
        for (i in BROW_SKIN_SAMPLE) put(snap.xy[i * 2], snap.xy[i * 2 + 1])
        return n
    }

    // Luminance of a packed RGB color.
    private fun lumOfPacked(c: Int): Float =
        lum(((c ushr 16) and 0xFF) / 255f, ((c ushr 8) and 0xFF) / 255f, (c and 0xFF) / 255f)

    // Lip color stats from the 54 lip taps: mean of the brighter three quarters, and gloss
    // thresholds at the 70th and 95th percentile of that range.
    private fun lipStatsFromProbe(out: GlMakeup.Params, probe: IntArray) {
        var n = 0
        for (s in 0 until 54) {
            // Lip taps start at 16 because the first 16 probe entries are the SKIN_SAMPLE taps, as
            // laid out by glProbePoints.
            val c = probe[16 + s]
            lipR[n] = ((c ushr 16) and 0xFF) / 255f; lipG[n] = ((c ushr 8) and 0xFF) / 255f
            lipB[n] = (c and 0xFF) / 255f; lipY[n] = lum(lipR[n], lipG[n], lipB[n]); n++
        }
        if (n < 6) return
        val idx = (0 until n).sortedBy { lipY[it] }
        // The darkest quarter is dropped before averaging. With 54 taps, 13 are dropped and the
        // mean uses the 41 brightest.
        val trim = n / 4
        var mr = 0f; var mg = 0f; var mb = 0f
        for (r in trim until n) { mr += lipR[idx[r]]; mg += lipG[idx[r]]; mb += lipB[idx[r]] }
        val m = (n - trim).toFloat(); out.lipMuR = mr / m; out.lipMuG = mg / m; out.lipMuB = mb / m
        // With all 54 taps, trim is 13, so T0 is the luminance at sorted index 13 + 41*70/100 = 41
        // and T1 at min(53, 13 + 38) = 51.
        out.lipGlossT0 = lipY[idx[trim + ((n - trim) * 70) / 100]]
        // T1 is kept at least 0.03 above T0 so the gloss band never collapses to zero width.
        out.lipGlossT1 = max(lipY[idx[min(n - 1, trim + (n - trim) * 95 / 100)]], out.lipGlossT0 + 0.03f)
    }

    // Brow band thresholds from the brow-hair and brow-skin probe taps.
    private fun browBandFromProbe(out: GlMakeup.Params, probe: IntArray) {
        var hairSum = 0f; var hairN = 0; var skinSum = 0f; var skinN = 0
        for (s in 0 until BROW_HAIR_SAMPLE.size) {
            // Brow-hair taps start at 70, which is 16 skin taps plus 54 lip taps. Offsets here
            // must follow any change to the sample tables.
            hairSum += lumOfPacked(probe[70 + s]); hairN++
        }
        for (s in 0 until BROW_SKIN_SAMPLE.size) {
            // Brow-skin taps follow the 10 brow-hair taps, so they start at 80.
            skinSum += lumOfPacked(probe[80 + s]); skinN++
        }
        if (hairN < 2 || skinN < 2) return
        val hairDensity = hairSum / hairN
        val delta = skinSum / skinN - hairDensity
        // When skin is barely brighter than hair, there is no usable contrast, so fixed thresholds
        // and multiply mode are used.
        if (delta < 0.02f) {
            out.browP40 = 0.25f; out.browP70 = 0.45f; out.browMultiply = true
            return
        }
        // For example, hair 0.30 and skin 0.70 give delta 0.40, so P40 is 0.44 and P70 is 0.62.
        out.browP40 = hairDensity + delta * 0.35f
        out.browP70 = hairDensity + delta * 0.80f
        out.browMultiply = lum(
            ((out.browTint ushr 16) and 0xFF) / 255f, ((out.browTint ushr 8) and 0xFF) / 255f,
            (out.browTint and 0xFF) / 255f
        ) < out.browP40
    }

    // Debug overlay: rasterizes the mesh triangles into rgb, sampling the debug texture through
    // each triangle's UVs and alpha-blending it over the frame.
    private fun drawDebugGrid(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        val mesh = makeupMesh ?: return
        val tex = makeupDebugTex ?: return
        // Project the snap's mesh points into frame pixels.
        MeshRaster.project(snap.xy, w, h, meshXy)
        val px = meshXy; val uv = mesh.uv; val tris = mesh.tris
        val nTris = tris.size / 3
        // Pass 1: reference winding sign, summed over all triangles (screen area x UV area).
        var refOs = 0f
        for (t in 0 until nTris) {
            val i0 = tris[t*3]; val i1 = tris[t*3+1]; val i2 = tris[t*3+2]
            refOs += MeshRaster.edgeFn(px[i0*2],px[i0*2+1], px[i1*2],px[i1*2+1], px[i2*2],px[i2*2+1]) *
                     MeshRaster.edgeFn(uv[i0*2],uv[i0*2+1], uv[i1*2],uv[i1*2+1], uv[i2*2],uv[i2*2+1])
        }
        // Pass 2: skip triangles whose winding disagrees with the reference, rasterize the rest.
        for (t in 0 until nTris) {
            val i0 = tris[t*3]; val i1 = tris[t*3+1]; val i2 = tris[t*3+2]
            var x0=px[i0*2]; var y0=px[i0*2+1]; var u0=uv[i0*2]; var v0=uv[i0*2+1]
            var x1=px[i1*2]; var y1=px[i1*2+1]; var u1=uv[i1*2]; var v1=uv[i1*2+1]
            var x2=px[i2*2]; var y2=px[i2*2+1]; var u2=uv[i2*2]; var v2=uv[i2*2+1]
            var area = MeshRaster.edgeFn(x0,y0, x1,y1, x2,y2); val argA = MeshRaster.edgeFn(u0,v0, u1,v1, u2,v2)
            // Triangles whose screen winding times UV winding has the opposite sign to the
            // mesh-wide sum are folded over, so they are not drawn.
            if (refOs != 0f && area * argA * refOs < 0f) continue
            // Swapping vertices 1 and 2 makes the area positive, so the inside test below can
            // require positive edge values.
            if (area < 0f) {
                val nu=u1; val nv=v1; val nx=x1; val ny=y1
                u1=u2; v1=v2; x1=x2; y1=y2; u2=nu; v2=nv; x2=nx; y2=ny
                area=-area
            }
            // Degenerate or near-zero-area triangles are skipped to avoid a huge invA.
            if (area < 1e-6f) continue
            val invA = 1f / area
            // Top-left fill rule for pixels exactly on an edge.
            val b2tl = MeshRaster.isTopLeftEdge(x0, y0, x1, y1)
            val b0tl = MeshRaster.isTopLeftEdge(x1, y1, x2, y2)
            val b1tl = MeshRaster.isTopLeftEdge(x2, y2, x0, y0)
            val minX = floor(minOf(x0,x1,x2).toDouble()).toInt()
            val maxX = ceil(maxOf(x0,x1,x2).toDouble()).toInt()
            val minY = floor(minOf(y0,y1,y2).toDouble()).toInt()
            val maxY = ceil(maxOf(y0,y1,y2).toDouble()).toInt()
            val x0s = max(0, minX); val y0s = max(0, minY)
            val x1s = min(w-1, maxX); val y1s = min(h-1, maxY)
            // This skips triangles whose bounding box lies entirely outside the frame.
            if (x0s > x1s || y0s > y1s) continue
            for (py in y0s..y1s) {
                val cy = py + SPLAT
                for (pxl in x0s..x1s) {
                    val cx = pxl + SPLAT
                    // Each edge value is the weight of the vertex opposite that edge. Dividing by
                    // area gives barycentric weights that sum to 1.
                    val w2 = MeshRaster.edgeFn(x0, y0, x1, y1, cx, cy)
                    val w0 = MeshRaster.edgeFn(x1, y1, x2, y2, cx, cy)
                    val w1 = MeshRaster.edgeFn(x2, y2, x0, y0, cx, cy)
                    if (!(w2 > 0f || (w2 == 0f && b2tl)) ||
                        !(w0 > 0f || (w0 == 0f && b0tl)) ||
                        !(w1 > 0f || (w1 == 0f && b1tl))) continue
                    val gl_U = (w0 * u0 + w1 * u1 + w2 * u2) * invA
                    val gl_V = (w0 * v0 + w1 * v1 + w2 * v2) * invA
                    // This local argb shadows the scratch field of the same name.
                    val argb = MeshRaster.bilinearFetchArgb(tex, gl_U, gl_V)
                    // Fully transparent texels leave the frame pixel as it is.
                    val ta = (argb ushr 24) and 0xFF; if (ta <= 0) continue
                    val idx = py * w + pxl
                    val bd = rgb[idx]
                    val oR = (bd ushr 16) and 0xFF; val oG = (bd ushr 8) and 0xFF; val oB = bd and 0xFF
                    val tr = (argb ushr 16) and 0xFF; val tg = (argb ushr 8) and 0xFF; val tb = argb and 0xFF
                    // Integer lerp by texel alpha: oR 100, tr 200 and ta 128 give 100 +
                    // 100*128/255 = 150. When ta is 255, the texel replaces the pixel.
                    val nR = oR + (tr - oR) * ta / 255
                    val nG = oG + (tg - oG) * ta / 255
                    val nB = oB + (tb - oB) * ta / 255
                    rgb[idx] = (nR shl 16) or (nG shl 8) or nB
                }
            }
        }
    }

    private fun ensure(w: Int, h: Int) {
        if (bitmapWidth != w || bitmapHeight != h || maskBmp == null) {
            // The old mask bitmap is recycled before it is replaced, so its pixel memory is freed
            // right away.
            maskBmp?.recycle()
            maskBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            maskCanvas = Canvas(maskBmp!!)
            // Size changed: drop the accumulator scratch as well.
            releaseAccScratch()
            bitmapWidth = w; bitmapHeight = h
            // Size changed: reset the EMA validity flags.
            emaValid.fill(false)
        }
    }

    // Allocates the accumulator bitmap, its canvas and the ARGB scratch, reallocating when the
    // size changes.
    private var bitmap: Bitmap? = null
    private fun ensureAccScratch(w: Int, h: Int) {
        val b = bitmap
        if (b == null || b.width != w || b.height != h) {
            b?.recycle()
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            accCanvas = Canvas(bitmap!!)
            // argb holds one int per accumulator pixel and is replaced together with the bitmap.
            argb = IntArray(w * h)
        }
    }

    // Drops the accumulator bitmap, its canvas and the ARGB scratch.
    private fun releaseAccScratch() {
        bitmap?.recycle(); bitmap = null
        accCanvas = null
        argb = IntArray(0)
    }

    /**
     * While faceWidth and faceHeight are 0, every landmark maps to (0, 0).
     */
    private fun pt(snap: FaceLandmarks.FaceSnapshot, idx: Int): PointF =
        PointF(snap.xy[idx * 2] * faceWidth, snap.xy[idx * 2 + 1] * faceHeight)

    // Updates the skin luminance EMA from bilinear luminance samples at the SKIN_SAMPLE landmarks;
    // needs at least 3 usable samples.
    private fun updateSkinLuma(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        var sum = 0f; var n = 0
        for (i in SKIN_SAMPLE) {
            if (i * 2 + 1 >= snap.xy.size) continue
            // Shifting by 0.5 maps normalized coordinates to pixel-center space, so integer
            // positions land on pixel centers. Samples up to one pixel outside the frame are still
            // allowed.
            val fx = snap.xy[i * 2] * w - 0.5f; val fy = snap.xy[i * 2 + 1] * h - 0.5f
            if (fx < -1f || fx > w || fy < -1f || fy > h) continue
            val ix = floor(fx.toDouble()).toInt(); val iy = floor(fy.toDouble()).toInt()
            val tx = fx - ix
            val top = lumAt(rgb, w, h, ix, iy) + (lumAt(rgb, w, h, ix + 1, iy) - lumAt(rgb, w, h, ix, iy)) * tx
            val bot = lumAt(rgb, w, h, ix, iy + 1) + (lumAt(rgb, w, h, ix + 1, iy + 1) - lumAt(rgb, w, h, ix, iy + 1)) * tx
            val v = top + (bot - top) * (fy - iy)
            if (v < 0.04f || v > 0.99f) continue  // skip near-black and near-white samples
            sum += v; n++
        }
        // With fewer than 3 usable samples, the EMA keeps its previous value.
        if (n < 3) return
        val m = sum / n
        // The first valid mean seeds the EMA. After that, for example, EMA 0.50 and mean 0.60 give
        // 0.515.
        skinLumaEma = if (skinLumaEma < 0f) m else 0.85f * skinLumaEma + 0.15f * m
    }
}
