package com.torsarel.video_effects

import android.graphics.Path
import android.graphics.PointF

class FaceEffects {
    private var fw = 0f
    @Volatile
    private var makeupMesh: MakeupMesh? = null
    @Volatile
    private var lipFinish: String = "satin"
    @Volatile
    private var lipStyle: String = "full"

    private var maskPx = IntArray(0)

    private val scratchPath = Path()

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    /** Manual lipstick: recolors the lip ring (outer contour minus the inner mouth contour) in
     *  scene-linear at the source luminance, shaped per style, with an optional gloss highlight
     *  and a lip liner for non-blurred styles. */
    private fun drawLips(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        // Mesh path when enabled and a lip chart plus texture are available; otherwise the contour fallback below.
        if (MESH_MAKEUP) {
            val mesh = makeupMesh; val tex = lipTexForStyle()
            if (mesh != null && mesh.feature(0) != null && tex != null) {
                drawLipsMesh(rgb, w, h, snap, mesh, tex, color, op); return
            }
        }
        val outer = ArrayList<PointF>(OUTER_LIPS.size); for (i in OUTER_LIPS) outer.add(pt(snap, i))
        // Silhouette feather, scaled with the face size.
        val lp = 1.5f + faceScale(0.008f, 0.004f)
        // An off-frame lip box ends the draw with no pixels changed.
        var bb = bboxOf(outer, lp + 2f, w, h) ?: return

        val inner = ArrayList<PointF>(INNER_LIPS.size); for (i in INNER_LIPS) inner.add(pt(snap, i))
        val op2 = smoothRing(outer); val ip2 = smoothRing(inner)
        scratchPath.rewind()
        // Even-odd fill leaves the inner mouth contour unpainted.
        scratchPath.fillType = Path.FillType.EVEN_ODD
        for ((k, p) in op2.withIndex()) { if (k == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y) }
        scratchPath.close()
        for ((k, p) in ip2.withIndex()) { if (k == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y) }
        scratchPath.close(); rasterMask(scratchPath, lp, bb, null, 0)

        val p85l = maskP85(rgb, w, bb)

        // Pre-convert target to scene-linear (constant over the region).
        val tr = s2l(((color ushr 16) and 255) / 255f); val tg = s2l(((color ushr 8) and 255) / 255f)
        val tb = s2l((color and 255) / 255f); val style = lipStyle
        // Any finish other than "matte" or "gloss", including the default "satin", gets gain 0.5.
        val finish = lipFinish; val ggain = if (finish=="matte") 0f else if (finish=="gloss") 1.25f else 0.5f
        val fGl = if (style == "blurred") 0f else ggain
        val cx = outer.map { it.x }.average().toFloat(); val cy = outer.map { it.y }.average().toFloat()
        var rmem = 0f; for (op3 in outer) rmem += Math.hypot((op3.x - cx).toDouble(), (op3.y - cy).toDouble()).toFloat()
        // rr is the mean centroid-to-contour distance, floored at 1 so d never divides by zero.
        // Example: a ring 20 px out gives rr=20, and a pixel 10 px from the centroid has d=0.5.
        val rr = Math.max(1f, rmem / outer.size)
        // Highlight direction, tilted by head yaw when the pose is known.
        var hdx = -0.4f; var hdy = -0.5f; var hdz = 0.78f
        // Yaw shifts the highlight by 0.01 per unit, clamped to ±0.5, so yaw 30 adds 0.3. The
        // vector is normalised afterwards, since even the default has length about 1.009.
        if (snap.hasPose) hdx += (snap.headYaw * 0.010f).coerceIn(-0.5f, 0.5f)
        val hn = Math.sqrt((hdx * hdx + hdy * hdy + hdz * hdz).toDouble()).toFloat()
        hdx /= hn; hdy /= hn; hdz /= hn

        for (y in 0 until bb.h) {
            // maskPx is read row-major over the box, bb.w entries per row, aligned to bb.x0 and
            // bb.y0.
            val mi = bb.w * y; val row = (bb.y0 + y) * w + bb.x0
            for (x in 0 until bb.w) {
                val am = (maskPx[mi + x] ushr 24) and 0xFF; if (am == 0) continue
                val px = bb.x0 + x; val py = bb.y0 + y
                val d = Math.hypot((px - cx).toDouble(), (py - cy).toDouble()).toFloat() / rr
                // Ombre gives 0.6 at the centroid and reaches 1 at d≈0.73. Blurred holds 1 up to
                // d=0.45 and fades to 0 by d=1.05. Other styles peak at 1.15 in the centre and
                // settle to 1.0 from d≥1.0, so alpha can exceed op.
                val shape = if (style == "ombre") clamp01(0.6f + 0.55f * Math.min(d, 1.2f))
                    else if (style == "blurred") 1f - smoothstep(0.45f, 1.05f, d)
                    else { val eb = smoothstep(0.55f, 1.0f, d); 1f + 0.15f * (1f - eb) }
                val alphaN = (am / 255f) * op * shape; if (alphaN <= 0f) continue
                val s = rgb[row + x]
                val r = ((s ushr 16) and 255) / 255f; val g = ((s ushr 8) and 255) / 255f; val b = (s and 255) / 255f
                val lum = lum(r, g, b)
                // The cap is needed because the default shape can reach 1.15.
                val alphaMask = (alphaN * lightThin(lum, p85l)).coerceAtMost(1f)
                var gg = 0f
                // Gloss models the lips as a dome of height 1.3 lip-radii. spec is ndh^6, and rim
                // is 0 at the centroid and grows outward. Example: at ex=ey=0, ez=1.3, so rim=0
                // and only spec contributes.
                if (fGl > 0f) { val ex = (px - cx) / rr; val ey = (py - cy) / rr; val ez = Math.sqrt((ex * ex + ey * ey + 1.3f * 1.3f).toDouble()).toFloat(); val ndh = (ex/ez*hdx + ey/ez*hdy + 1.3f/ez*hdz).coerceAtLeast(0f); val ndh2 = ndh*ndh; val spec = ndh2*ndh2*ndh2; val rim = 1f - (1.3f/ez); val fres = rim*rim*rim
                    val microN = 0.65f + 0.70f * valNoise(ex * 14f, ey * 3f); gg = fGl * (0.55f * spec * microN + 0.18f * fres) * (am / 255f) * op }
                val lr2 = s2l(r); val lg2 = s2l(g); val lb2 = s2l(b)
                var Y = lum709(lr2, lg2, lb2)
                var t0 = floatArrayOf(tr, tg, tb); setLum(t0, Y, true); reanchorSat(t0, tr, tg, tb, Y, true)
                var nr = lr2 + (t0[0] - lr2) * alphaMask; var ng = lg2 + (t0[1] - lg2) * alphaMask; var nb = lb2 + (t0[2] - lb2) * alphaMask
                // Each channel moves toward 1 by gg, so the gloss only brightens and a channel
                // already at 1 stays at 1.
                if (gg > 0f) { nr += gg * (1f - nr); ng += gg * (1f - ng); nb += gg * (1f - nb) }
                rgb[row + x] = (to8(l2s(nr)) shl 16) or (to8(l2s(ng)) shl 8) or to8(l2s(nb))
            }
        }
        if (style != "blurred") drawLipLiner(rgb, w, h, outer, cx, cy, color, op)
    }

    /** Lip liner: strokes the outer lip ring, pulled toward the lip centre by half the stroke
     *  width, and multiplies a darkened tint (0.55 × color) into the pixels at 0.45 × op. */
    private fun drawLipLiner(rgb: IntArray, w: Int, h: Int, outer: List<PointF>, cx: Float, cy: Float, color: Int, op: Float) {
        val width = Math.max(1.5f, faceScale(0.012f, 0.006f))
        val lp = 1f + fw * 0.003f
        val mit = 0.5f * width
        val ring = ArrayList<PointF>(outer.size)
        // Each point is pulled inward by half the stroke width, so a stroke centred on the ring
        // keeps its outer edge near the lip contour. The 0.001 floor avoids dividing by zero when
        // a point sits on the centroid.
        for (p in outer) {
            val dx = cx - p.x; val dy = cy - p.y
            val nLen = Math.max(0.001f, Math.hypot(dx.toDouble(), dy.toDouble()).toFloat())
            ring.add(PointF(p.x + (dx / nLen) * mit, p.y + (dy / nLen) * mit))
        }
        val bbP = bboxOf(ring, width + lp + 2f, w, h) ?: return
        scratchPath.rewind(); scratchPath.fillType = Path.FillType.WINDING
        for ((k, p) in ring.withIndex()) { if (k == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y) }
        scratchPath.close(); rasterMask(scratchPath, lp, bbP, null, -1, width)
        // The liner tint is taken from 8-bit channel values directly, not scene-linear like the
        // lip fill.
        val tLr = ((color ushr 16) and 255) / 255f * 0.55f; val tLg = ((color ushr 8) and 255) / 255f * 0.55f; val tLb = (color and 255) / 255f * 0.55f
        for (y in 0 until bbP.h) {
            val mi = y * bbP.w; val row = (bbP.y0 + y) * w + bbP.x0
            for (x in 0 until bbP.w) {
                val a = (maskPx[mi + x] ushr 24) and 0xFF; if (a == 0) continue
                val s = rgb[row + x]; val sr = ((s ushr 16) and 255) / 255f; val sg = ((s ushr 8) and 255) / 255f; val sb = (s and 255) / 255f
                val af = (a / 255f) * op * 0.45f; if (af <= 0f) continue
                rgb[row + x] = ( to8(cMultiply(sr, tLr, af)) shl 16) or ( to8(cMultiply(sg, tLg, af)) shl 8) or to8(cMultiply(sb, tLb, af))
            }
        }
    }

    private fun drawEyeColor(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        val r0 = EAR_0; val r1 = EAR_1
        // Eye 0 is gated by blinkRight and eye 1 by blinkLeft. Each eye's visibility is judged
        // against the opposite eye's span.
        drawOneIris(rgb, w, h, snap, color, op * eyeVisibleGate(snap, r0, r1), IRIS0_C, IRIS0_RING, EYE_RING_0, r0, snap.blinkRight, 1)
        drawOneIris(rgb, w, h, snap, color, op * eyeVisibleGate(snap, r1, r0), IRIS1_C, IRIS1_RING, EYE_RING_1, r1, snap.blinkLeft, 2)
    }

    private fun drawOneIris(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float, center: Int, ring: IntArray, eyeRing: IntArray, ear: IntArray, blinkSide: Float, slot: Int) {
        val c = pt(snap, center); var ir = 0f
        for (i in ring) { val p = pt(snap, i); ir += Math.hypot((p.x - c.x).toDouble(), (p.y - c.y).toDouble()).toFloat() }
        // Irises under 2 px in mean radius are skipped.
        ir /= ring.size; if (ir < 2f) return
        val openG = eyeOpenGate(snap, ear, blinkSide) * op; if (openG <= 0f) return
        val pupilR = ir * 0.42f; val limbus = ir * 1.25f
        // The box extends to 1.25 × ir so the iris edge feather and landmark jitter stay inside
        // it.
        val bb = bboxOf(listOf(PointF(c.x - limbus, c.y - limbus), PointF(c.x + limbus, c.y + limbus)), 0f, w, h) ?: return
        rasterMask(pathOf(snap, eyeRing), ir * 0.12f, bb, null, slot)
        // Pre-linear target eye color (constant over the region — hoisted out of the loop).
        val tR = s2l(((color ushr 16) and 255) / 255f); val tG = s2l(((color ushr 8) and 255) / 255f); val tB = s2l((color and 255) / 255f)
        for (y in 0 until bb.h) {
            val mi = bb.w * y; val py = bb.y0 + y; val row = py * w + bb.x0
            for (x in 0 until bb.w) {
                val a = (maskPx[mi + x] ushr 24) and 0xFF; if (a == 0) continue
                val px = bb.x0 + x
                val d = Math.hypot((px - c.x).toDouble(), (py - c.y).toDouble()).toFloat()
                // The edges are passed high-to-low, so coverage fades toward the iris rim.
                // Example: ir=10 gives full coverage up to about 9.2 px and none from 10 px.
                val cov = smoothstep(ir, ir * 0.92f, d); if (cov <= 0f) continue
                // This clears the pupil. Example: ir=10 gives pupilR=4.2, so coverage ramps in
                // between 3.36 and 4.2 px.
                val inRing = smoothstep(pupilR * 0.8f, pupilR, d)
                val s = rgb[row + x]
                val r = ((s ushr 16) and 255) / 255f; val g = ((s ushr 8) and 255) / 255f; val b = (s and 255) / 255f
                // Bright pixels (luminance 0.92 and above) are left untouched.
                val sclera = 1f - smoothstep(0.80f, 0.92f, lum(r, g, b))
                val coverage = cov * inRing * sclera * (a / 255f) * openG
                if (coverage <= 0f) continue
                // Recolor in scene-linear: target chroma at the source luminance, blended by coverage.
                val lR = s2l(r); val lG = s2l(g); val lB = s2l(b)
                var Y = lum709(lR, lG, lB)
                var t = floatArrayOf(tR, tG, tB); setLum(t, Y, true); reanchorSat(t, tR, tG, tB, Y, true)
                rgb[row + x] = (to8(l2s(lR + (t[0]-lR)*coverage)) shl 16) or (to8(l2s(lG + (t[1]-lG)*coverage)) shl 8) or to8(l2s(lB + (t[2]-lB)*coverage))
            }
        }
    }

    /** Eye aspect ratio: the two vertical apertures over twice the corner span; a collapsed eye width returns 0. */
    private fun earOf(snap: FaceLandmarks.FaceSnapshot, e: IntArray): Float {
        val p0 = pt(snap, e[0]); val p1 = pt(snap, e[1]); val p2 = pt(snap, e[2])
        val p3 = pt(snap, e[3]); val p4 = pt(snap, e[4]); val p5 = pt(snap, e[5])
        // Example: apertures of 3 and 3 over a 20 px corner span give 6/40 = 0.15, which the
        // openness gate treats as closed.
        val v = Math.hypot((p1.x - p5.x).toDouble(), (p1.y - p5.y).toDouble()).toFloat() + Math.hypot((p2.x - p4.x).toDouble(), (p2.y - p4.y).toDouble()).toFloat()
        val hH = Math.hypot((p0.x - p3.x).toDouble(), (p0.y - p3.y).toDouble()).toFloat()
        if (hH < 0.001f) return 0f
        return v / (2f * hH)
    }

    /** Openness gate: from the blink blend shape when available, else from the eye aspect ratio. */
    private fun eyeOpenGate(snap: FaceLandmarks.FaceSnapshot, ear: IntArray, blink: Float): Float {
        // A blink weight up to 0.35 leaves the eye fully open. It is fully closed from 0.6.
        if (snap.hasBlend) return 1f - smoothstep(0.35f, 0.6f, blink)
        // An aspect ratio of 0.20 or less gives 0 and 0.25 or more gives 1.
        return smoothstep(0.20f, 0.25f, earOf(snap, ear))
    }

    /** Mouth opening (inner lip gap) relative to the forehead-to-chin distance; 0 for a degenerate face. */
    private fun jawOpenGeo(snap: FaceLandmarks.FaceSnapshot): Float {
        val upper = pt(snap, 13); val lower = pt(snap, 14)
        val top = pt(snap, 10); val chin = pt(snap, 152)
        val faceH = Math.hypot((chin.x - top.x).toDouble(), (chin.y - top.y).toDouble()).toFloat()
        if (faceH < 1f) return 0f
        return Math.hypot((lower.x - upper.x).toDouble(), (lower.y - upper.y).toDouble()).toFloat() / faceH
    }

    /** Fades an eye out as its corner span shrinks relative to the other eye's (head turned away). */
    private fun eyeVisibleGate(snap: FaceLandmarks.FaceSnapshot, mine: IntArray, other: IntArray): Float {
        val span = cornerSpan(snap, mine)
        val otherSpan = cornerSpan(snap, other)
        // A collapsed opposite eye gives no reference, so this eye stays fully visible.
        if (otherSpan < 1f) return 1f
        // Example: spans of 12 and 24 give a ratio of 0.5, which is partly faded. 0.4 and below
        // hides the eye, and 0.7 and above shows it fully.
        return smoothstep(0.4f, 0.7f, span / otherSpan)
    }

    private fun cornerSpan(snap: FaceLandmarks.FaceSnapshot, ear: IntArray): Float {
        val p0 = pt(snap, ear[0]); val p3 = pt(snap, ear[3])
        return Math.hypot((p3.x - p0.x).toDouble(), (p3.y - p0.y).toDouble()).toFloat()
    }

    companion object {
        @Volatile
        private var MESH_MAKEUP = true

        // Landmark indices for the outer and inner lip contours.
        private val OUTER_LIPS = intArrayOf(61,146,91,181,84,17,314,405,321,375,291,409,270,269,267,0,37,39,40,185)
        private val INNER_LIPS = intArrayOf(78,95,88,178,87,14,317,402,318,324,308,415,310,311,312,13,82,81,80,191)
        private val IRIS0_RING = intArrayOf(469,470,471,472); private const val IRIS0_C = 468
        private val IRIS1_RING = intArrayOf(474,475,476,477); private const val IRIS1_C = 473
        private val EYE_RING_0 = intArrayOf(33,246,161,160,159,158,157,173,133,155,154,153,145,144,163,7)
        private val EYE_RING_1 = intArrayOf(362,398,384,385,386,387,388,466,263,249,390,373,374,380,381,382)
        private val EAR_0 = intArrayOf(33,160,158,133,153,144); private val EAR_1 = intArrayOf(362,385,387,263,373,380)
    }
}
