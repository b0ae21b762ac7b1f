package com.torsarel.video_effects

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class FaceEffects {

    companion object {
        // Mesh feature ids painted with eyeshadow, one per eye.
        private val EYE_FEATURES = intArrayOf(1, 2)

        // Outer lip outline landmarks, traced as a closed loop for the liner.
        private val OUTER_LIPS = intArrayOf(
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409,
            270, 269, 267, 0, 37, 39, 40, 185
        )
    }

    /**
     * Crease color for the two-tone eyeshadow. Null falls back to the base color at 65%.
     */
    @Volatile private var eyeshadowColor2: Int? = null
    @Volatile private var eyeshadowShimmer  = 0f   // 0 = off
    @Volatile private var suppressShimmer   = false
    @Volatile private var meshLowFx = false
    // Sample spacing in pixels; each sample paints a softStep x softStep block.
    @Volatile private var softStep  = 1

    /**
     * Frame size in pixels. Normalized landmark coordinates are multiplied by these.
     */
    private var fw = 0f
    private var fh = 0f
    /**
     * Drives the shimmer twinkle phase.
     */
    private var frameCounter = 0

    // meshXy: screen xy of every mesh vertex for the current frame.
    private val meshXy   = FloatArray(468 * 2)

    // Sampled liner outline points.
    private val sdfX = FloatArray(64)
    private val sdfY = FloatArray(64)

    // Liner coverage mask for the outline's bounding box.
    private var maskPx = IntArray(0)

    // ── Lip liner (simple SDF stroke) ─────────────────────────────────────
    private fun lipLinerMesh(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float
    ) {
        val lids = OUTER_LIPS              // closed: last→first connector
        val n = lids.size
        val total = n * 3                  // 3 subdivisions per span
        // Each outline point yields 3 samples, so 20 points give 60, within the 64-slot buffers.
        // An outline longer than 21 points skips the liner entirely.
        if (total > sdfX.size) return
        // Catmull-Rom spline through the outline landmarks, 3 samples per span.
        var k = 0
        var v = 0
        while (k < n) {
            // Indices wrap modulo n, so the spline closes smoothly across the last→first
            // connector.
            val p0 = lids[(k - 1 + n) % n]; val p1 = lids[k]
            val p2 = lids[(k + 1) % n];       val p3 = lids[(k + 2) % n]
            val ax = snap.xy[p0 * 2] * fw;  val ay = snap.xy[p0 * 2 + 1] * fh
            val bx = snap.xy[p1 * 2] * fw;  val by = snap.xy[p1 * 2 + 1] * fh
            val cx = snap.xy[p2 * 2] * fw;  val cy = snap.xy[p2 * 2 + 1] * fh
            val dx = snap.xy[p3 * 2] * fw;  val dy = snap.xy[p3 * 2 + 1] * fh
            for (i in 0 until 3) {
                // t takes only the values 0, 1/3 and 2/3. t = 0 lands exactly on p1, and the end
                // of each span is the next span's first sample.
                val t = i / 3f; val t2 = t * t; val t3 = t2 * t
                sdfX[v] = 0.5f * ((2f * bx) + (-ax + cx) * t +
                                  (2f * ax - 5f * bx + 4f * cx - dx) * t2 +
                                  (-ax + 3f * bx - 3f * cx + dx) * t3)
                sdfY[v] = 0.5f * ((2f * by) + (-ay + cy) * t +
                                  (2f * ay - 5f * by + 4f * cy - dy) * t2 +
                                  (-ay + 3f * by - 3f * cy + dy) * t3)
                v++
            }
            k++
        }
        // Stamp into a local coverage mask (max-accumulated), then composite once.
        val headScale = (faceScale(0.012f, 0.006f) * 0.5f).coerceAtLeast(0.75f)
        var bx0 = Float.MAX_VALUE; var by0 = Float.MAX_VALUE
        var bx1 = -Float.MAX_VALUE; var by1 = -Float.MAX_VALUE
        for (i in 0 until total) {
            if (sdfX[i] < bx0) bx0 = sdfX[i]; if (sdfX[i] > bx1) bx1 = sdfX[i]
            if (sdfY[i] < by0) by0 = sdfY[i]; if (sdfY[i] > by1) by1 = sdfY[i]
        }
        // The pad is the outer fade edge plus 1 px, to absorb floor/ceil and the half-pixel sample
        // offset.
        val pad = headScale + 0.75f + 1f
        val rx0 = max(0, floor(bx0 - pad).toInt());  val rx1 = min(w - 1, ceil(bx1 + pad).toInt())
        val ry0 = max(0, floor(by0 - pad).toInt());  val ry1 = min(h - 1, ceil(by1 + pad).toInt())
        // This test is true when the outline lies entirely off-frame.
        if (rx0 > rx1 || ry0 > ry1) return
        val mw = rx1 - rx0 + 1; val mh = ry1 - ry0 + 1
        // The mask only grows and is reused across frames. The fill below clears just the part in
        // use.
        if (maskPx.size < mw * mh) maskPx = IntArray(mw * mh)
        val mask = maskPx
        java.util.Arrays.fill(mask, 0, mw * mh, 0)
        var s = 0
        while (s < total) {
            val ax = sdfX[s]; val ay = sdfY[s]
            // The modulo wraps the last sample back to the first, closing the stroke.
            val bx = sdfX[(s + 1) % total]; val by = sdfY[(s + 1) % total]
            val sx0 = max(rx0, floor(min(ax, bx) - pad).toInt())
            val sx1 = min(rx1, ceil(max(ax, bx) + pad).toInt())
            val sy0 = max(ry0, floor(min(ay, by) - pad).toInt())
            val sy1 = min(ry1, ceil(max(ay, by) + pad).toInt())
            val abx = bx - ax; val aby = by - ay
            val ab2 = abx * abx + aby * aby
            for (yy in sy0..sy1) {
                val pcy = yy + 0.5f
                // The row base already subtracts rx0, so row + xx indexes the mask directly.
                val row = (yy - ry0) * mw - rx0
                for (xx in sx0..sx1) {
                    val pcx = xx + 0.5f
                    // A zero-length segment measures distance to its start point.
                    var t = if (ab2 > 1e-6f) ((pcx - ax) * abx + (pcy - ay) * aby) / ab2 else 0f
                    t = t.coerceIn(0f, 1f)
                    val dx = (pcx - ax) - t * abx; val dy = (pcy - ay) - t * aby
                    val a = ((1f - smoothstep(headScale - 0.75f, headScale + 0.75f, sqrt(dx * dx + dy * dy))) * 255f).toInt()
                    val mi = row + xx
                    // Max rather than sum keeps overlapping segments at joints from darkening
                    // twice.
                    if (a > mask[mi]) mask[mi] = a
                }
            }
            s++
        }
        // The color is darkened to 55%. With shade, the blend amount peaks at 0.45 when op = 1.
        val cr = ((color shr 16) and 0xFF) / 255f * 0.55f
        val cg = ((color shr 8) and 0xFF) / 255f * 0.55f
        val cb = (color and 0xFF) / 255f * 0.55f
        val shade = 0.45f * op
        // Multiply-darken the frame by the liner color where the mask covers it.
        for (yy in ry0..ry1) {
            val row = (yy - ry0) * mw
            val irow = yy * w
            for (xx in rx0..rx1) {
                val strength = mask[row + (xx - rx0)]
                if (strength <= 0) continue
                val a = (strength / 255f) * shade
                val i = irow + xx
                val p = rgb[i]
                val nb = cMultiply(((p shr 16) and 0xFF) / 255f, cr, a)
                val ng = cMultiply(((p shr 8) and 0xFF) / 255f, cg, a)
                val nb8 = cMultiply((p and 0xFF) / 255f, cb, a)
                rgb[i] = (to8(nb) shl 16) or (to8(ng) shl 8) or to8(nb8)
            }
        }
    }

    // ── Eyeshadow ─────────────────────────────────────────────────────────
    // The texture's red, green and blue channels weight the base, mid and
    // crease colors; alpha scales the overall coverage.
    private fun drawEyeshadowMesh(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh, tex: MakeupTexture, color: Int, op: Float
    ) {
        MeshRaster.project(snap.xy, w, h, meshXy)
        val sR = ((color shr 16) and 0xFF) / 255f
        val sG = ((color shr 8)  and 0xFF) / 255f
        val sB = ( color         and 0xFF) / 255f
        // Optional two-tone gradient: the crease uses the graded second color,
        // or the base color at 65% brightness when none is set.
        val crEase = eyeshadowColor2?.let {
            gradedTint(it)
        }
        val cR = crEase?.let { (it ushr 16 and 0xFF) / 255f } ?: (sR * 0.65f)
        val cG = crEase?.let { (it ushr 8 and 0xFF) / 255f } ?: (sG * 0.65f)
        val cB = crEase?.let { (it and 0xFF) / 255f } ?: (sB * 0.65f)
        // Mid color halfway between base and crease.
        val mR = (sR + cR) * 0.5f; val mG = (sG + cG) * 0.5f; val mB = (sB + cB) * 0.5f
        // Colors darker than the skin reference blend with multiply, lighter
        // ones with soft-light.
        val skinLum = skinRef()
        // Rec. 601 luma weights.
        val srcDark = (0.3f * sR + 0.59f * sG + 0.11f * sB) < skinLum
        val tawDark = (0.3f * mR + 0.59f * mG + 0.11f * mB) < skinLum
        val crDark  = (0.3f * cR + 0.59f * cG + 0.11f * cB) < skinLum
        val wantShim = eyeshadowShimmer > 0f && !suppressShimmer
        val shimAmt = eyeshadowShimmer                  // 0 = off
        // Local copies mean one call uses consistent settings even if the volatile fields change
        // meanwhile.
        val lowFx = meshLowFx; val st = softStep

        for (f in EYE_FEATURES) {
            val subr = mesh.feature(f) ?: continue
            // Head yaw shifts the shimmer highlight center along u.
            val yawK = if (snap.hasPose)
                (snap.headYaw / 45f).coerceIn(-1f, 1f) * 0.06f else 0f
            // Feature 1 centers its highlight at u = 0.29. The other eye uses 0.71.
            val cxBase = (if (f == 1) 0.29f else 0.71f) + yawK
            val xy = meshXy
            val uv = mesh.uv
            val tris = mesh.tris
            val triCount = tris.size / 3
            // Signed sum of screen area times UV area over the whole mesh; its
            // sign tells whether the projection is mirrored against the texture.
            var orient = 0f
            for (t in 0 until triCount) {
                val i0 = tris[t * 3].toInt() * 2
                val i1 = tris[t * 3 + 1].toInt() * 2
                val i2 = tris[t * 3 + 2].toInt() * 2
                orient += MeshRaster.edgeFn(xy[i0], xy[i0 + 1], xy[i1], xy[i1 + 1], xy[i2], xy[i2 + 1]) *
                    MeshRaster.edgeFn(uv[i0], uv[i0 + 1], uv[i1], uv[i1 + 1], uv[i2], uv[i2 + 1])
            }
            for (k in subr.indices) {
                val ti = subr[k].toInt() * 3
                val i0 = tris[ti].toInt() * 2
                val i1 = tris[ti + 1].toInt() * 2
                val i2 = tris[ti + 2].toInt() * 2
                val ax = xy[i0]; val ay = xy[i0 + 1]; val au = uv[i0]; val av = uv[i0 + 1]
                val bx = xy[i1]; val by = xy[i1 + 1]; val bu = uv[i1]; val bv = uv[i1 + 1]
                val cx = xy[i2]; val cy = xy[i2 + 1]; val cu = uv[i2]; val cv = uv[i2 + 1]
                var area = MeshRaster.edgeFn(ax, ay, bx, by, cx, cy)
                val uvArea = MeshRaster.edgeFn(au, av, bu, bv, cu, cv)
                // Skip triangles folded against the mesh's overall orientation.
                if (orient != 0f && uvArea * area * orient < 0f) continue
                // Order the other two vertices so the triangle winds positively.
                val x1: Float; val y1: Float; val u1: Float; val v1: Float
                val x2: Float; val y2: Float; val u2: Float; val v2: Float
                if (area < 0f) {
                    area = -area
                    x1 = cx; y1 = cy; u1 = cu; v1 = cv
                    x2 = bx; y2 = by; u2 = bu; v2 = bv
                } else {
                    x1 = bx; y1 = by; u1 = bu; v1 = bv
                    x2 = cx; y2 = cy; u2 = cu; v2 = cv
                }
                // This drops degenerate triangles, which would otherwise make inv blow up.
                if (area < 1e-6f) continue
                val inv = 1f / area
                // Top-left fill rule: a sample lying exactly on an edge shared by two triangles is
                // painted by only one of them, so shared edges are not blended twice.
                val tl0 = MeshRaster.isTopLeftEdge(x1, y1, x2, y2)
                val tl1 = MeshRaster.isTopLeftEdge(x2, y2, ax, ay)
                val tl2 = MeshRaster.isTopLeftEdge(ax, ay, x1, y1)
                var minX = floor(min(ax, min(x1, x2))).toInt()
                var maxX = ceil(max(ax, max(x1, x2))).toInt()
                var minY = floor(min(ay, min(y1, y2))).toInt()
                var maxY = ceil(max(ay, max(y1, y2))).toInt()
                if (minX < 0) minX = 0
                if (minY < 0) minY = 0
                if (maxX > w - 1) maxX = w - 1
                if (maxY > h - 1) maxY = h - 1
                if (minX > maxX || minY > maxY) continue
                // Align to the softStep grid; each sample paints one block.
                if (st > 1) {
                    // minX and minY are non-negative here, so the division rounds down onto a grid
                    // shared by all triangles; st = 3 and minX = 7 give 6. Neighboring triangles
                    // then paint the same blocks instead of offset, overlapping ones.
                    minX = minX / st * st
                    minY = minY / st * st
                }
                var py0 = minY
                while (py0 <= maxY) {
                    // Each block is sampled at its center.
                    val half = st * 0.5f
                    val py = py0 + half
                    var px0 = minX
                    while (px0 <= maxX) {
                        val px = px0 + half
                        val e0 = MeshRaster.edgeFn(x1, y1, x2, y2, px, py)
                        val e1 = MeshRaster.edgeFn(x2, y2, ax, ay, px, py)
                        val e2 = MeshRaster.edgeFn(ax, ay, x1, y1, px, py)
                        if ((e0 > 0f || e0 == 0f && tl0) &&
                            (e1 > 0f || e1 == 0f && tl1) &&
                            (e2 > 0f || e2 == 0f && tl2)
                        ) {
                            // Barycentric texture coordinates of the sample.
                            val u = (e0 * au + e1 * u1 + e2 * u2) * inv
                            val v = (e0 * av + e1 * v1 + e2 * v2) * inv
                            val texel = if (lowFx) MeshRaster.nearestFetchArgb(tex, u, v)
                                        else MeshRaster.bilinearFetchArgb(tex, u, v)
                            val ta = (texel ushr 24 and 0xFF) / 255f
                            // Alpha at or below about 1/255 is treated as transparent.
                            if (ta > 0.004f) {
                                val tr = (texel ushr 16 and 0xFF) / 255f
                                val tg = (texel ushr 8 and 0xFF) / 255f
                                val tb = (texel and 0xFF) / 255f
                                val tSum = tr + tg + tb
                                if (tSum > 0.004f) {
                                    // The three weights always sum to a. Example: texel (0.6, 0.3,
                                    // 0.1) with full alpha and op = 1 gives a = 1 and weights 0.6,
                                    // 0.3, 0.1. min(1, tSum) makes dim texels paint fainter.
                                    val a = ta * min(1f, tSum) * op
                                    val w1 = a * tr / tSum
                                    val w2 = a * tg / tSum
                                    val w3 = tb * a / tSum
                                    var sparkle = 0f
                                    var warm = 0f
                                    if (wantShim) {
                                        // Sparse twinkling glints on a fixed texture-space grid,
                                        // brighter near the highlight center.
                                        val gx = (u * 1024f / 2f).toInt()
                                        val gy = (v * 1024f / 2f).toInt()
                                        // A cell glints only where its hash is above 0.86 and at
                                        // full strength above 0.92.
                                        val gate = smoothstep(0.86f, 0.92f, hash01(gx, gy, 11))
                                        if (gate > 0f) {
                                            // The random phase spans a full 2π turn, and the
                                            // twinkle advances 0.35 rad per frame. tw stays in [0,
                                            // 1].
                                            val tw = sin(frameCounter * 0.35f + hash01(gx, gy, 13) * 6.2832f) * 0.5f + 0.5f
                                            val d = (u - cxBase) / 0.06f
                                            // Boost ranges from 1.8 at the highlight center down
                                            // to 1, with a Gaussian width of 0.06 in u.
                                            val boost = exp(-d * d) * 0.8f + 1f
                                            sparkle = hash01(gx, gy, 17) * tw * 0.5f * shimAmt * a * boost * gate
                                            val hue = hash01(gx, gy, 19)
                                            // Hues above 0.5 give warm values up to 0.4. At warm =
                                            // 0.4 the red, green and blue gains are 0.92, 0.76 and
                                            // 1.
                                            warm = if (hue > 0.5f) (hue - 0.5f) * 2f * 0.4f else 0f
                                        }
                                    }
                                    // Aligned blocks can start inside the frame and run past its
                                    // right or bottom edge, so each block is clipped to w and h.
                                    val yEnd = min(py0 + st, h)
                                    val xEnd = min(px0 + st, w)
                                    for (yy in py0 until yEnd) {
                                        for (xx in px0 until xEnd) {
                                            val idx = yy * w + xx
                                            val p = rgb[idx]
                                            var r = (p ushr 16 and 0xFF) / 255f
                                            var g = (p ushr 8 and 0xFF) / 255f
                                            var b = (p and 0xFF) / 255f
                                            // The base, mid and crease layers are applied in that
                                            // order, with sparkle last. Each blend reads the
                                            // result of the one before, so reordering them changes
                                            // the color.
                                            if (w1 > 0.002f) {
                                                r = if (srcDark) cMultiply(r, sR, w1) else cSoftLight(r, sR, w1)
                                                g = if (srcDark) cMultiply(g, sG, w1) else cSoftLight(g, sG, w1)
                                                b = if (srcDark) cMultiply(b, sB, w1) else cSoftLight(b, sB, w1)
                                            }
                                            if (w2 > 0.002f) {
                                                r = if (tawDark) cMultiply(r, mR, w2) else cSoftLight(r, mR, w2)
                                                g = if (tawDark) cMultiply(g, mG, w2) else cSoftLight(g, mG, w2)
                                                b = if (tawDark) cMultiply(b, mB, w2) else cSoftLight(b, mB, w2)
                                            }
                                            if (w3 > 0.002f) {
                                                r = if (crDark) cMultiply(r, cR, w3) else cSoftLight(r, cR, w3)
                                                g = if (crDark) cMultiply(g, cG, w3) else cSoftLight(g, cG, w3)
                                                b = if (crDark) cMultiply(b, cB, w3) else cSoftLight(b, cB, w3)
                                            }
                                            if (sparkle > 0.003f) {
                                                r = cScreenAdd(r, sparkle * (1f - 0.2f * warm))
                                                g = cScreenAdd(g, (1f - 0.6f * warm) * sparkle)
                                                b = cScreenAdd(b, sparkle)
                                            }
                                            rgb[idx] = (to8(r) shl 16) or (to8(g) shl 8) or to8(b)
                                        }
                                    }
                                }
                            }
                        }
                        px0 += st
                    }
                    py0 += st
                }
            }
        }
    }

}
