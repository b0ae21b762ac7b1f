package com.torsarel.video_effects

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds per-frame scratch arrays and linerGate as instance state, so calls on one instance must
 * not overlap; each eyeliner pass rebuilds the scratch before reading it.
 */
class FaceEffects {

    companion object {
        @Volatile private var MESH_MAKEUP = true

        private val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        private val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)

        private val LASH_UP_0 = intArrayOf(133, 173, 157, 158, 159, 160, 161, 246, 33)
        private val LASH_UP_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263)
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)

        /** Eye landmarks used by the open and visibility gates (first = right eye, second = left eye). */
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
    }

    /** Pixel-space box clipped to the frame. */
    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    @Volatile private var blushTex: MakeupTexture? = null

    /** Opacity of the centreline last built by buildLinerCenterline (0 when nothing is drawn). */
    private var linerGate = 0f

    /** Stroke shape: wing | classic | tightline. */
    @Volatile private var eyelinerStyle = "classic"

    @Volatile private var makeupMesh: MakeupMesh? = null

    // signed-distance eyeliner: reused scratch (no per-frame allocation)
    private val sdfCx = FloatArray(12)
    private val sdfCy = FloatArray(12)
    private val sdfHw = FloatArray(12)
    private val sdfX = FloatArray(64)
    private val sdfY = FloatArray(64)
    private val sdfW = FloatArray(64)
    private val sdfSegLo = FloatArray(64)
    private val sdfSegHi = FloatArray(64)
    private val sdfActive = IntArray(64)

    // luminance histogram of the current cheek region (32 bins)
    private val regionHist = IntArray(32)

    // ====================================================================
    //  BLUSH
    // ====================================================================
    private fun drawBlush(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        // mesh path, used only when the blush feature and its texture are loaded
        if (MESH_MAKEUP) {
            // Read the volatile fields once, so the null checks and the draw call see the same
            // objects.
            val md = makeupMesh
            val tex = blushTex
            // The mesh path needs feature 3 and a blush texture; otherwise it falls through to the
            // radial path below.
            if (md != null && md.feature(3) != null && tex != null) {
                drawBlushMesh(rgb, w, h, snap, md, tex, color, op)
                return
            }
        }
        // fallback: per-cheek radial path

        val tr = (color ushr 16 and 0xFF) / 255f
        val tg = (color ushr 8  and 0xFF) / 255f
        val tb = (color         and 0xFF) / 255f

        // -- face frame + scale --
        val scale = faceScale(0.15f, 0.075f)
        val p234 = pt(snap, 234); val p454 = pt(snap, 454)
        // Blush follows the face roll: work in the roll frame,
        // u along the eye line, v across it.
        val roll = atan2(p454.y - p234.y, p454.x - p234.x)
        val cA = cos(roll); val sA = sin(roll)
        val cheeks = listOf(LEFT_CHEEK, RIGHT_CHEEK)
        for (block in cheeks) {
            val cp = block.map { pt(snap, it) }
            val cx = cp.map { it.x }.average().toFloat()   // radial center
            val cy = cp.map { it.y }.average().toFloat()
            // extent of the cheek points in the roll frame
            var eu = 0f; var ev = 0f
            for (q in cp) {
                val dx = q.x - cx; val dy = q.y - cy
                val du = dx * cA + dy * sA
                val dv = -dx * sA + dy * cA
                if (abs(du) > eu) eu = abs(du); if (abs(dv) > ev) ev = abs(dv)
            }
            val pad = scale * 0.5f
            // ellipse semi-axes: 1.35x the half-extent plus padding, at least 1 px
            val aU = max(1f, eu * 1.35f * 0.5f + pad)   // along eye line
            val aV = max(1f, ev * 1.35f * 0.5f + pad)   // across
            // bounding radius covering the rotated ellipse
            val rx = max(aU, aV)
            val bb = bboxOf(listOf(PointF(cx - rx, cy - rx), PointF(cx + rx, cy + rx)), 0f, w, h) ?: continue
            // -- first pass: luminance histogram inside the ellipse, used for the
            //    p85 level that lightThin thins bright skin against --
            val hist = regionHist; hist.fill(0); var hwTot = 0
            for (yy in 0 until bb.h) {
                val row = (bb.y0 + yy) * w + bb.x0
                for (xx in 0 until bb.w) {
                    val ddu = bb.x0 + xx - cx; val ddv = bb.y0 + yy - cy
                    val u = (ddu * cA + ddv * sA) / aU
                    val v = (-ddu * sA + ddv * cA) / aV
                    // Same inside test as the blend pass (r >= 1), so the histogram covers exactly
                    // the pixels that get blush.
                    if (u * u + v * v >= 1f) continue
                    val px = rgb[row + xx]
                    val pr = (px ushr 16 and 0xFF) / 255f
                    val pgg = (px ushr 8 and 0xFF) / 255f
                    val pbb = (px and 0xFF) / 255f
                    val yy8 = lum(pr, pgg, pbb)
                    // Maps luminance to 32 bins, e.g. 0.5 -> bin 15; coerceIn keeps out-of-range
                    // values in the end bins.
                    hist[(yy8 * 31).toInt().coerceIn(0, 31)]++; hwTot++
                }
            }
            // -1 when no pixel fell inside the ellipse.
            val p85Region = if (hwTot > 0) percentile(hist, hwTot, 0.85f) else -1f

            for (yy in 0 until bb.h) {
                val py = bb.y0 + yy
                val row = py * w + bb.x0
                for (xx in 0 until bb.w) {
                    // offset from center in the rotated frame
                    val ddu = (bb.x0 + xx - cx); val ddv = (py - cy)
                    val u = (ddu * cA + ddv * sA) / aU
                    val v = (-ddu * sA + ddv * cA) / aV
                    val r = sqrt(u * u + v * v)
                    if (r >= 1f) continue                       // hard radial cap
                    // ellipse radius (0 = center, 1 = rim).
                    val alpha = smoothstep(1f, 0f, r)
                    // Squaring steepens the falloff: at r = 0.5 smoothstep gives 0.5, so a = 0.25
                    // * op.
                    val a = alpha * alpha * op
                    val idx = row + xx
                    val src = rgb[idx]
                    val sr = (src ushr 16 and 0xFF) / 255f
                    val sg = (src ushr 8 and 0xFF) / 255f
                    val sb = (src and 0xFF) / 255f
                    val yb = lum(sr, sg, sb)
                    // Pixels at luminance 1.0 get no blush; the fade starts at 0.85.
                    val lt = smoothstep(0.85f, 1.0f, yb)         // 0 dark .. 1 near-white
                    val aOut = a * ((1f - lt) * lightThin(yb, p85Region))
                    // Pixels with zero or negative opacity are left unchanged.
                    if (aOut <= 0f) continue
                    // soft-light blend toward the blush tint
                    val mr = cSoftLight(sr, tr, aOut)
                    val mg = cSoftLight(sg, tg, aOut)
                    val mb = cSoftLight(sb, tb, aOut)
                    rgb[idx] = (to8(mr) shl 16) or (to8(mg) shl 8) or to8(mb)
                }
            }
        }
    }

    // ====================================================================
    //  EYELINER
    // ====================================================================

    private fun centroidOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): PointF {
        var sx = 0f; var sy = 0f
        for (i in idx) { val p = pt(snap, i); sx += p.x; sy += p.y }
        // idx must be non-empty; an empty array would give 0/0 = NaN.
        return PointF(sx / idx.size, sy / idx.size)
    }

    private fun drawEyeliner(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        if (MESH_MAKEUP) {
            // each eye is scaled by its own visibility gate
            val eAnchor = EAR_0; val eOther = EAR_1
            // The gate arguments are swapped per eye, so each eye is tested as the anchor against
            // the other.
            eyelinerOneSdf(rgb, w, h, snap, color, op * eyeVisibleGate(snap, eAnchor, eOther),
                LASH_UP_0, EYE_RING_0, eAnchor, snap.blinkRight)
            eyelinerOneSdf(rgb, w, h, snap, color, op * eyeVisibleGate(snap, eOther, eAnchor),
                LASH_UP_1, EYE_RING_1, eOther, snap.blinkLeft)
        } else {
            // non-mesh path
            val eAnchor = EAR_0; val eOther = EAR_1
            eyelinerOne(rgb, w, h, snap, color, op * eyeVisibleGate(snap, eAnchor, eOther), LASH_UP_0, EYE_RING_0, eAnchor, snap.blinkRight, 7)
            eyelinerOne(rgb, w, h, snap, color, op * eyeVisibleGate(snap, eOther, eAnchor), LASH_UP_1, EYE_RING_1, eOther, snap.blinkLeft, 8)
        }
    }

    /** Builds the eye's liner centreline into the sdf* scratch arrays and
     *  returns the sample count (0 = no draw). Sets linerGate on success. */
    private fun buildLinerCenterline(
        snap: FaceLandmarks.FaceSnapshot, op: Float,
        lash: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float
    ): Int {
        // Cleared first, so every early return below leaves the gate at 0.
        linerGate = 0f
        // per-eye open gate scales the opacity; nearly closed eyes draw nothing
        val openGate = eyeOpenGate(snap, ear, blink)
        val gOp = openGate * op
        if (gOp <= 0.01f) return 0

        val L = lash.map { pt(snap, it) }
        val n = L.size
        // At least 3 points are needed for L[n - 2] in the wing step and for s = i / (n - 1).
        if (n < 3) return 0
        val center = centroidOf(snap, eyeRing)
        val chord = hypot(L[n - 1].x - L[0].x, L[n - 1].y - L[0].y)
        // Chords under 6 px are too small to draw.
        if (chord < 6f) return 0

        // stroke-shape preset (wing | classic | tightline).
        val tight = eyelinerStyle == "tightline"
        // full stroke width, narrowing as the eye closes
        val tip = (if (tight) 0.05f else 0.11f) * chord * (openGate * 0.65f + 0.35f)
        val capInset = if (tight) chord * 0.018f else 0f
        val nSeg = if (eyelinerStyle == "wing") n + 1 else n

        for (i in 0 until n) {
            val s = i.toFloat() / (n - 1)
            // Runs from 0.3 * tip at the first lash point to the full tip at the last.
            val off = (s * 0.7f + 0.3f) * tip   // thickens toward the last lash point
            val ddx = L[i].x - center.x
            val ddy = L[i].y - center.y
            // The 0.001 floor avoids dividing by zero when a lash point sits on the eye centre.
            val l0 = max(0.001f, hypot(ddx, ddy))
            val bx = L[i].x - (ddx / l0) * capInset
            val by = L[i].y - (ddy / l0) * capInset
            // The centre is pushed outward by half the offset and the half-width is the other
            // half, so the stroke's inner edge stays on the (inset) lash point.
            sdfCx[i] = bx + (ddx / l0) * off * 0.5f
            sdfCy[i] = by + (ddy / l0) * off * 0.5f
            sdfHw[i] = max(0.5f, off * 0.5f)          // half-width
        }
        if (nSeg > n) {
            val tdx = L[n - 1].x - L[n - 2].x
            val tdy = L[n - 1].y - L[n - 2].y
            val tl = max(0.001f, hypot(tdx, tdy))
            val ndx = L[n - 1].x - center.x
            val ndy = L[n - 1].y - center.y
            val nl = max(0.001f, hypot(ndx, ndy))
            val wing = chord * 0.18f
            // The wing tip goes 0.8 * wing along the last lash direction and 0.6 * wing outward
            // from the eye centre.
            sdfCx[n] = sdfCx[n - 1] + (tdx / tl) * wing * 0.8f + (ndx / nl) * wing * 0.6f
            sdfCy[n] = sdfCy[n - 1] + (tdy / tl) * wing * 0.8f + (ndy / nl) * wing * 0.6f
            sdfHw[n] = max(0.5f, sdfHw[n - 1] * 0.25f)   // near-zero tail half-width
        }

        // Flatten the Catmull-Rom spline through the centres into line samples,
        // spu samples per segment, with linearly interpolated half-widths.
        val segN = nSeg - 1
        val spu = 4                                    // line samples per segment
        val CU = segN * spu
        val SAMP = CU + 1
        var q = 0
        for (i in 0 until segN) {
            val y0x = sdfCx[max(0, i - 1)]; val y0y = sdfCy[max(0, i - 1)]
            val y1x = sdfCx[i]; val y1y = sdfCy[i]
            val y2x = sdfCx[i + 1]; val y2y = sdfCy[i + 1]
            // The end indices are clamped, so the first and last centres act as their own outer
            // control points.
            val y3x = sdfCx[min(segN, i + 2)]; val y3y = sdfCy[min(segN, i + 2)]
            // The other segments stop before t = 1 so shared points are not emitted twice. The
            // total is segN * spu + 1 = SAMP; 9 classic centres give 33 samples.
            val su = if (i == nSeg - 2) spu + 1 else spu    // last segment also emits its end point
            for (u in 0 until su) {
                val t = u.toFloat() / spu
                val t2 = t * t; val t3 = t2 * t
                sdfX[q] = 0.5f * (2f * y1x + (-y0x + y2x) * t +
                    (2f * y0x - 5f * y1x + 4f * y2x - y3x) * t2 +
                    (-y0x + 3f * y1x - 3f * y2x + y3x) * t3)
                sdfY[q] = 0.5f * (2f * y1y + (-y0y + y2y) * t +
                    (2f * y0y - 5f * y1y + 4f * y2y - y3y) * t2 +
                    (-y0y + 3f * y1y - 3f * y2y + y3y) * t3)
                sdfW[q] = sdfHw[i] + t * (sdfHw[i + 1] - sdfHw[i])
                q++
            }
        }
        // Set only on success; eyelinerOneSdf reads it right after the build.
        linerGate = gOp
        return SAMP
    }

    /** Rasterises the centreline as a signed-distance stroke: each pixel uses
     *  the nearest segment and its interpolated half-width, and is multiplied
     *  toward the liner colour in linear light at coverage * gate. */
    private fun eyelinerOneSdf(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int,
        op: Float, lash: IntArray, eyeRing: IntArray,
        ear: IntArray, blink: Float
    ) {
        val SAMP = buildLinerCenterline(snap, op, lash, eyeRing, ear, blink)
        if (SAMP == 0) return
        val gate = linerGate
        // Here segN counts line segments between samples, not spline segments as in
        // buildLinerCenterline.
        val segN = SAMP - 1

        // bounding box of the samples, padded by the widest half-width
        var maxW = 0f
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (q in 0 until SAMP) {
            val hw = sdfW[q]
            if (hw > maxW) maxW = hw
            if (sdfX[q] < minX) minX = sdfX[q]; if (sdfX[q] > maxX) maxX = sdfX[q]
            if (sdfY[q] < minY) minY = sdfY[q]; if (sdfY[q] > maxY) maxY = sdfY[q]
        }

        // Coverage fades over +/-0.75 px around the half-width, so reach is the farthest a pixel
        // can be and still get ink.
        val reach = maxW + 0.75f
        val pad = reach + 1f
        val bx0 = max(0, floor(minX - pad).toInt())
        val bx1 = min(w - 1, ceil(maxX + pad).toInt())
        val by0 = max(0, floor(minY - pad).toInt())
        val by1 = min(h - 1, ceil(maxY + pad).toInt())
        // The padded box lies entirely outside the frame.
        if (bx0 > bx1 || by0 > by1) return

        // liner colour in linear light.
        val ir = s2l(((color ushr 16) and 0xFF) / 255f)
        val ig = s2l(((color ushr 8) and 0xFF) / 255f)
        val ib = s2l((color and 0xFF) / 255f)

        // Scanline broad-phase: each row tests only the segments whose
        // y-extent (plus reach) covers it.
        for (ii in 0 until segN) {
            val y1s = sdfY[ii + 1]
            sdfSegLo[ii] = min(sdfY[ii], y1s) - reach
            sdfSegHi[ii] = max(sdfY[ii], y1s) + reach
        }
        for (qy in by0..by1) {
            // Distances are measured from pixel centres.
            val srcY = qy + 0.5f
            var na = 0
            var rowMinX = Float.MAX_VALUE; var rowMaxX = -Float.MAX_VALUE
            for (ii in 0 until segN) {
                // Rows outside a segment's padded y-extent cannot be within reach of it.
                if (srcY < sdfSegLo[ii] || srcY > sdfSegHi[ii]) continue
                sdfActive[na] = ii; na++
                val x1s = min(sdfX[ii], sdfX[ii + 1])
                val x2s = max(sdfX[ii], sdfX[ii + 1])
                if (x1s < rowMinX) rowMinX = x1s
                if (x2s > rowMaxX) rowMaxX = x2s
            }
            if (na == 0) continue
            // Only columns within reach of the active segments' x-span are scanned.
            val cx0 = max(bx0, floor(rowMinX - reach).toInt())
            val cx1 = min(bx1, ceil(rowMaxX + reach).toInt())
            val row = qy * w
            for (qx in cx0..cx1) {
                val srcX = qx + 0.5f
                var mD = Float.MAX_VALUE; var hwBest = 0f
                for (k in 0 until na) {
                    val ii = sdfActive[k]
                    val ax = sdfX[ii]; val ay = sdfY[ii]
                    val abx = sdfX[ii + 1] - ax
                    val aby = sdfY[ii + 1] - ay
                    val apx = srcX - ax; val apy = srcY - ay
                    val dot = abx * abx + aby * aby
                    // A zero-length segment is measured from its start point.
                    val tt = if (dot > 1e-6f) ((apx * abx + apy * aby) / dot).coerceIn(0f, 1f) else 0f
                    val ddx = apx - abx * tt
                    val ddy = apy - aby * tt
                    val ds = ddx * ddx + ddy * ddy
                    if (ds < mD) {
                        mD = ds
                        // The half-width of the nearest segment wins, so width changes follow the
                        // closest part of the stroke.
                        hwBest = sdfW[ii] + tt * (sdfW[ii + 1] - sdfW[ii]) // interpolated half-width
                    }
                }
                val dist = sqrt(mD)
                val coverage = (1f - smoothstep(hwBest - 0.75f, hwBest + 0.75f, dist)) * gate
                // The negated comparison also skips NaN coverage.
                if (!(coverage > 0.003f)) continue                 // early-out: idx untouched
                val idx = row + qx
                // multiply toward the liner colour
                val src = rgb[idx]
                val dr = ((src ushr 16) and 0xFF) / 255f
                val dg = ((src ushr 8) and 0xFF) / 255f
                val db = (src and 0xFF) / 255f
                val mr = cMultiplyLin(dr, ir, coverage)
                val mg = cMultiplyLin(dg, ig, coverage)
                val mb = cMultiplyLin(db, ib, coverage)
                rgb[idx] = (to8(mr) shl 16) or (to8(mg) shl 8) or to8(mb)
            }
        }
    }

}
