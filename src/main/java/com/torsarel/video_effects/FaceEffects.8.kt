package com.torsarel.video_effects

import android.graphics.Path
import android.graphics.PointF
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class FaceEffects {
    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    @Volatile private var contourTex: MakeupTexture? = null
    @Volatile private var makeupMesh: MakeupMesh? = null
    @Volatile private var meshLowFx = false
    @Volatile private var eyelinerStyle = "classic"
    // Projected mesh vertices, x/y interleaved.
    private val meshXy = FloatArray(936)
    @Volatile private var softStep = 1
    private var maskPx: IntArray
    private val scratchPath: Path

    companion object {
        @Volatile private var MESH_MAKEUP = true
        // Contour tint, converted to linear.
        private val CONTOUR_R_LIN: Float = s2lExactStatic(0.545f)
        private val CONTOUR_G_LIN: Float = s2lExactStatic(0.439f)
        private val CONTOUR_B_LIN: Float = s2lExactStatic(0.376f)
    }

    /** Eyeliner for one eye: a ribbon along the lash points, pushed outward from the eye centroid and
     *  gated by how open the eye is. `eyelinerStyle` selects the shape: "classic" (default), "wing"
     *  (adds a flick point beyond the last lash point) or "tightline" (a thinner ribbon pulled slightly
     *  toward the eye). */
    private fun eyelinerOne(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot,
                            color: Int, op: Float, lash: IntArray, eyeRing: IntArray,
                            ear: IntArray, blinkSmooth: Float, slot: Int) {
        val g = eyeOpenGate(snap, ear, blinkSmooth)
        val ink = g * op
        if (ink <= 0f) return
        val pts = lash.map { pt(snap, it) }
        val n = pts.size
        // At least 3 lash points are needed: the wing reads pts[n - 2], and the ribbon needs a
        // real polygon.
        if (n < 3) return
        val cen = centroidOf(snap, eyeRing)
        val lashLen = hypot(pts[n - 1].x - pts[0].x, pts[n - 1].y - pts[0].y)
        if (lashLen < 6f) return
        val tight = eyelinerStyle == "tightline"
        // Example: with lashLen 40 and classic style, depth is 4.4 px when the eye is fully open
        // (g = 1) and 1.54 px when g = 0.
        val depth = (if (tight) 0.05f else 0.11f) * lashLen * (g * 0.65f + 0.35f)
        val pull = if (tight) 0.018f * lashLen else 0f
        // Tightline pulls the line a notch in toward the eye centroid so it hugs the lash line.
        val lashPts: List<PointF> = if (tight) {
            pts.map { p ->
                val vx = p.x - cen.x; val vy = p.y - cen.y
                // The 0.001 floor avoids dividing by zero when a point coincides with the
                // centroid.
                val m = kotlin.math.max(0.001f, hypot(vx.toDouble(), vy.toDouble()).toFloat())
                PointF(p.x - (vx / m) * pull, p.y - (vy / m) * pull)
            }
        } else pts
        // Outer band: each lash point pushed away from the eye centroid; ramps from 30% of the depth at
        // the first point to full depth at the last.
        val band = lashPts.mapIndexed { i, p ->
            val vx = p.x - cen.x; val vy = p.y - cen.y
            // Example: with n = 5, the factor is 0.30, 0.475, 0.65, 0.825 and 1.0 times depth.
            val k = (i.toFloat() / (n - 1) * 0.70f + 0.30f) * depth
            val m = kotlin.math.max(0.001f, hypot(vx.toDouble(), vy.toDouble()).toFloat())
            PointF(p.x + (vx / m) * k, p.y + (vy / m) * k)
        }
        // Polygon: lash edge in order, then the outer band reversed (closing the ribbon).
        val poly = ArrayList<PointF>(n * 2 + 1)
        poly.addAll(lashPts)
        if (eyelinerStyle == "wing") {
            // Flick point beyond the last lash point: along the last lash segment and away from the
            // eye centroid.
            val tipLash = pts[n - 1]
            val prevLash = pts[n - 2]
            val dx = tipLash.x - prevLash.x; val dy = tipLash.y - prevLash.y
            val m = kotlin.math.max(0.001f, hypot(dx.toDouble(), dy.toDouble()).toFloat())
            val ox = tipLash.x - cen.x; val oy = tipLash.y - cen.y
            val mo = kotlin.math.max(0.001f, hypot(ox.toDouble(), oy.toDouble()).toFloat())
            val flick = 0.18f * lashLen
            // Example: with lashLen 40, flick is 7.2, giving 5.76 px along the last segment and
            // 4.32 px outward.
            poly.add(PointF(tipLash.x + dx / m * flick * 0.8f + ox / mo * flick * 0.6f,
                            tipLash.y + dy / m * flick * 0.8f + oy / mo * flick * 0.6f))
        }
        // The band is appended reversed so the outline runs out along the lash and back along the
        // band without crossing itself.
        for (i in band.indices.reversed()) poly.add(band[i])
        val scl = 1f + faceScale(0.006f, 0.003f)
        // bboxOf returns null when the padded polygon falls outside the frame, and then nothing is
        // drawn.
        val bb = bboxOf(poly, 2f + scl, w, h) ?: return
        val path = scratchPath; path.rewind(); path.fillType = Path.FillType.WINDING
        path.moveTo(poly[0].x, poly[0].y)
        for (i in 1 until poly.size) path.lineTo(poly[i].x, poly[i].y)
        path.close()
        rasterMask(path, scl, bb, null, slot)
        val p = maskP85(rgb, w, bb)
        val cr = ((color ushr 16) and 0xFF) / 255f; val cg = ((color ushr 8) and 0xFF) / 255f; val cb = (color and 0xFF) / 255f
        var yy = 0
        while (yy < bb.h) {
            // ridx steps through the mask with stride bb.w, while fidx steps through the frame
            // with stride w.
            var ridx = yy * bb.w; var fidx = (bb.y0 + yy) * w + bb.x0
            for (x in 0 until bb.w) {
                val aI = (maskPx[ridx] ushr 24) and 0xFF
                if (aI != 0) {
                    val px = rgb[fidx]
                    val br = ((px ushr 16) and 0xFF) / 255f; val bgr = ((px ushr 8) and 0xFF) / 255f; val bb2 = (px and 0xFF) / 255f
                    val lt = lightThin(lum(br, bgr, bb2), p)
                    val a = (aI / 255f) * ink
                    val dd = lt * a
                    if (dd > 0f) rgb[fidx] = (to8(cMultiply(br, cr, dd)) shl 16) or (to8(cMultiply(bgr, cg, dd)) shl 8) or to8(cMultiply(bb2, cb, dd))
                }
                ridx++; fidx++
            }
            yy++
        }
    }

    /** Linear interpolation between two points. */
    private fun mid(a: PointF, b: PointF, t: Float): PointF =
        PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    /**
     * Rotated elliptical soft brush applied directly to the frame buffer. The effect is limited to
     * shadows and midtones relative to skinRef. burn=true darkens (less so above skin level);
     * otherwise it lightens, fading out toward highlights.
     */
    private fun softBrush(rgb: IntArray, w: Int, h: Int, cx: Float, cy: Float, rx: Float, ry: Float,
                          theta: Float, p: Float, burn: Boolean) {
        if (p <= 0f || rx < 1f || ry < 1f) return
        val maxR = max(rx, ry)
        // A square of side 2·max(rx, ry) contains the ellipse at any rotation.
        val bb = bboxOf(listOf(PointF(cx - maxR, cy - maxR), PointF(cx + maxR, cy + maxR)), 0f, w, h) ?: return
        val cs = cos(theta.toDouble()).toFloat(); val sn = sin(theta.toDouble()).toFloat()
        for (yy in 0 until bb.h) {
            val py = bb.y0 + yy; var fidx = py * w + bb.x0
            for (xx in 0 until bb.w) {
                val dx = (bb.x0 + xx) - cx; val dy = py - cy
                // Pixel offsets are rotated into the ellipse frame and scaled by the radii, so d <
                // 1 exactly inside the ellipse.
                val u = (dx * cs + dy * sn) / rx; val v = (-dx * sn + dy * cs) / ry
                val d = kotlin.math.sqrt((u * u + v * v).toDouble()).toFloat()
                if (d >= 1f) { fidx++; continue }
                val fall = smoothstep(1f, 0f, d)
                val px = rgb[fidx]
                val r = ((px ushr 16) and 0xFF) / 255f; val g = ((px ushr 8) and 0xFF) / 255f; val b = (px and 0xFF) / 255f
                val l = lum(r, g, b); val sk = skinRef()
                // Example: with skinRef 0.6, eff is zero below luminance 0.108 and reaches full
                // strength from 0.306 upward.
                val eff = fall * fall * p * smoothstep(sk * 0.18f, sk * 0.51f, l)   // shadows+mids only
                if (eff <= 0f) { fidx++; continue }
                if (burn) {
                    // toneUp is 1.0 below 0.85·skin and eases to 0.65 above 1.15·skin, so pixels
                    // brighter than skin are darkened less.
                    val toneUp = ((1f - smoothstep(0.85f * sk, 1.15f * sk, l)) * 0.35000002f + 0.65f)
                    val dark = eff * toneUp
                    // Red is reduced most and blue least.
                    rgb[fidx] = (to8((1f - dark * 0.95f) * r) shl 16) or
                            (to8((1f - dark * 0.88f) * g) shl 8) or to8((1f - dark * 0.80f) * b)
                } else {
                    // Lightening fades out between luminance 0.85 and 0.95, leaving highlights
                    // untouched.
                    val hi = eff * (1f - smoothstep(0.85f, 0.95f, l))
                    rgb[fidx] = (to8(r + (1f - r) * hi * 0.9f) shl 16) or
                            (to8(g + (1f - g) * hi * 0.8f) shl 8) or to8(b + (1f - b) * hi * 0.6f)
                }
                fidx++
            }
        }
    }

    /** Rasterizes the triangles of one mesh feature straight into `rgb`, one softStep×softStep cell per
     *  texture sample. The contour feature (7) multiplies toward the contour tint; any other feature is
     *  screen-lightened. Triangles whose UV winding disagrees with the mesh's overall orientation are
     *  skipped. */
    private fun drawSculptMesh(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
                               tex: MakeupTexture, featureId: Int, amt: Float) {
        val sel = mesh.feature(featureId) ?: return
        MeshRaster.project(snap.xy, w, h, meshXy)
        val darken = featureId == 7
        // Each volatile setting is read once, so the whole pass uses one consistent value even if
        // it changes mid-frame.
        val lowFx = meshLowFx
        val step = softStep
        val raster = MeshRaster
        val xy = meshXy
        val uv = mesh.uv
        val tris = mesh.tris
        val triCount = tris.size / 3
        // Overall orientation: screen-space area times UV-space area, summed over every triangle.
        var orient = 0f
        // The orientation sum runs over every triangle in the mesh, not just the selected feature,
        // so a few flipped triangles cannot outvote the rest.
        for (t in 0 until triCount) {
            val i3 = t * 3
            val ia = tris[i3] * 2; val ib = tris[i3 + 1] * 2; val ic = tris[i3 + 2] * 2
            orient += raster.edgeFn(xy[ia], xy[ia + 1], xy[ib], xy[ib + 1], xy[ic], xy[ic + 1]) *
                    raster.edgeFn(uv[ia], uv[ia + 1], uv[ib], uv[ib + 1], uv[ic], uv[ic + 1])
        }
        for (j in sel.indices) {
            val i3 = sel[j] * 3
            val ia = tris[i3] * 2; val ib = tris[i3 + 1] * 2; val ic = tris[i3 + 2] * 2
            val ax = xy[ia]; val ay = xy[ia + 1]; val au = uv[ia]; val av = uv[ia + 1]
            val x1 = xy[ib]; val y1 = xy[ib + 1]; val u1 = uv[ib]; val v1 = uv[ib + 1]
            val x2 = xy[ic]; val y2 = xy[ic + 1]; val u2 = uv[ic]; val v2 = uv[ic + 1]
            var area = raster.edgeFn(ax, ay, x1, y1, x2, y2)
            val uvArea = raster.edgeFn(au, av, u1, v1, u2, v2)
            // A triangle whose screen winding times UV winding has the opposite sign to the
            // mesh-wide sum is mirrored relative to most of the mesh and is skipped. When the sum
            // is exactly zero there is no majority, so nothing is skipped.
            if (orient != 0f && uvArea * area * orient < 0f) continue
            // Order the vertices so the triangle has positive area.
            val bx: Float; val by: Float; val bu: Float; val bv: Float
            val cx: Float; val cy: Float; val cu: Float; val cv: Float
            if (area < 0f) {
                area = -area
                bx = x2; by = y2; bu = u2; bv = v2
                cx = x1; cy = y1; cu = u1; cv = v1
            } else {
                bx = x1; by = y1; bu = u1; bv = v1
                cx = x2; cy = y2; cu = u2; cv = v2
            }
            // Degenerate or near-zero-area triangles are dropped here because `inv` below divides
            // by the area.
            if (area < 1e-6f) continue
            val inv = 1f / area
            // Top-left rule: a sample lying exactly on an edge shared by two triangles is drawn by
            // only one of them, so shared edges are not shaded twice.
            val tl0 = raster.isTopLeftEdge(bx, by, cx, cy)
            val tl1 = raster.isTopLeftEdge(cx, cy, ax, ay)
            val tl2 = raster.isTopLeftEdge(ax, ay, bx, by)
            var minX = floor(min(ax, min(bx, cx))).toInt()
            var maxX = ceil(max(ax, max(bx, cx))).toInt()
            var minY = floor(min(ay, min(by, cy))).toInt()
            var maxY = ceil(max(ay, max(by, cy))).toInt()
            if (minX < 0) minX = 0
            if (minY < 0) minY = 0
            if (maxX > w - 1) maxX = w - 1
            if (maxY > h - 1) maxY = h - 1
            if (minX > maxX || minY > maxY) continue
            // Snap the cell grid to multiples of softStep.
            if (step > 1) {
                // Rounding the start down to a multiple of step keeps the cells of neighbouring
                // triangles on one shared grid, so they never half-overlap. Rounding down can only
                // widen the range, and it stays at or above 0.
                minX = minX / step * step
                minY = minY / step * step
            }
            var yy = minY
            while (yy <= maxY) {
                val half = step * 0.5f
                // Each cell is sampled at its centre. For example, with step 2 the cell at (10, 4)
                // tests the point (11, 5).
                val sy = yy + half
                var xx = minX
                while (xx <= maxX) {
                    val sx = xx + half
                    val e0 = raster.edgeFn(bx, by, cx, cy, sx, sy)
                    val e1 = raster.edgeFn(cx, cy, ax, ay, sx, sy)
                    val e2 = raster.edgeFn(ax, ay, bx, by, sx, sy)
                    if ((e0 > 0f || e0 == 0f && tl0) && (e1 > 0f || e1 == 0f && tl1) && (e2 > 0f || e2 == 0f && tl2)) {
                        // Barycentric weights: e0 is the weight of vertex a (the edge opposite it
                        // is b→c), and so on. Dividing by the area makes the three weights sum to
                        // 1.
                        val u = (e0 * au + e1 * bu + e2 * cu) * inv
                        val v = (e0 * av + e1 * bv + e2 * cv) * inv
                        val texel = if (lowFx) MeshRaster.nearestFetchArgb(tex, u, v) else MeshRaster.bilinearFetchAR(tex, u, v)
                        val ta = ((texel ushr 24) and 0xFF) / 255f
                        if (ta > 0.004f) {
                            // Strength is texel alpha times its red channel times amt. The darken
                            // and lift amounts derived from it are skipped below 0.002 as too
                            // faint to see.
                            val strength = ta * (((texel ushr 16) and 0xFF) / 255f) * amt
                            val dark = 0.8f * strength
                            val lift = strength * 0.3f
                            if (darken && dark > 0.002f || !darken && lift > 0.002f) {
                                // A cell can reach past maxX/maxY and past the frame, so it is
                                // clipped to w and h.
                                val yEnd = min(yy + step, h); val xEnd = min(xx + step, w)
                                for (ry in yy until yEnd) {
                                    for (rx in xx until xEnd) {
                                        val idx = ry * w + rx
                                        val px = rgb[idx]
                                        val r = ((px ushr 16) and 0xFF) / 255f; val g = ((px ushr 8) and 0xFF) / 255f; val b = (px and 0xFF) / 255f
                                        rgb[idx] = if (darken) {
                                            (to8(cMultiplyLin(r, CONTOUR_R_LIN, dark)) shl 16) or
                                                    (to8(cMultiplyLin(g, CONTOUR_G_LIN, dark)) shl 8) or to8(cMultiplyLin(b, CONTOUR_B_LIN, dark))
                                        } else {
                                            (to8(cScreenAdd(r, lift)) shl 16) or
                                                    (to8(cScreenAdd(g, lift)) shl 8) or to8(cScreenAdd(b, lift))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    xx += step
                }
                yy += step
            }
        }
    }

    /** Contour shading: draws the mesh contour feature when the mesh and its texture are loaded;
     *  otherwise falls back to soft-brush strokes placed from face landmarks. */
    private fun drawContour(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, int8: Float) {
        if (MESH_MAKEUP) {
            // The fields are copied to locals so that the null check and the draw call see the
            // same objects.
            val cm = makeupMesh
            val ct = contourTex
            if (cm != null && cm.feature(7) != null && ct != null) {      // 7 = contour feature
                drawSculptMesh(rgb, w, h, snap, cm, ct, 7, int8)
                return
            }
        }

        // Fallback: brush strokes.
        val intr = pt(snap, 234); val zyg = pt(snap, 454)
        val face = Math.hypot((zyg.x - intr.x).toDouble(), (zyg.y - intr.y).toDouble()).toFloat()
        // The width between landmarks 234 and 454 sets every brush size, and faces under 8 px wide
        // are skipped.
        if (face < 8f) return
        val nL = pt(snap, 61); val nR = pt(snap, 291)
        val eL = pt(snap, 6); val eR = pt(snap, 4)
        val angE = Math.atan2((eR.y - eL.y).toDouble(), (eR.x - eL.x).toDouble()).toFloat()
        val dark = int8 * 0.20f
        val soft = int8 * 0.14f
        val braL = mid(intr, nL, 0.45f); val braR = mid(zyg, nR, 0.45f)
        val angL = Math.atan2((nL.y - intr.y).toDouble(), (nL.x - intr.x).toDouble()).toFloat()
        val angR = Math.atan2((nR.y - zyg.y).toDouble(), (nR.x - zyg.x).toDouble()).toFloat()
        // Example: a face 200 px wide gets cheek strokes with radii of 40 by 11 px.
        val ry = face * 0.055f; val rx = face * 0.20f
        softBrush(rgb, w, h, braL.x, braL.y, rx, ry, angL, dark, burn = true)
        softBrush(rgb, w, h, braR.x, braR.y, rx, ry, angR, dark, burn = true)
        val midB = mid(eL, eR, 0.50f)
        val cs = cos(angE.toDouble()).toFloat(); val sn = sin(angE.toDouble()).toFloat()
        val side = face * 0.038f; val bry = face * 0.022f; val brx = face * 0.08f
        // Offset perpendicular to the line from landmark 6 to landmark 4, on both sides.
        val ox = -sn * side; val oy = cs * side
        // Here bry is the radius along the 6→4 direction and brx the radius across it. For a 200
        // px face that is 4.4 and 16 px, offset 7.6 px to each side.
        softBrush(rgb, w, h, midB.x - ox, midB.y - oy, bry, brx, angE, soft, burn = true)
        softBrush(rgb, w, h, midB.x + ox, midB.y + oy, bry, brx, angE, soft, burn = true)
    }

}
