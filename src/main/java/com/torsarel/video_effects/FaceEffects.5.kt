package com.torsarel.video_effects

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tanh

class FaceEffects {

    @Volatile private var meshLowFx = false
    /**
     * Room for 468 vertices as interleaved x,y pairs. Both draw methods overwrite it through
     * MeshRaster.project, so two draws must not run at the same time.
     */
    private val meshXy = FloatArray(936)
    /**
     * 32 luma bins, each 8 levels wide (luma shr 3). It is cleared for every brow feature before
     * use.
     */
    private val meshHist = FloatArray(32)
    @Volatile private var softStep = 1

    private fun drawBlushMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
        tex: MakeupTexture, color: Int, op: Float
    ) {
        MeshRaster.project(snap.xy, w, h, meshXy)
        val cr = (color ushr 16 and 0xff) / 255f
        val cg = (color ushr 8 and 0xff) / 255f
        val cb = (color and 0xff) / 255f
        // Both volatile settings are read once, so a whole frame uses one sampling mode and one
        // grid step even if they change mid-draw.
        val lowFx = meshLowFx
        val step = softStep
        for (feature in BLUSH_FEATURES) {
            val triIdx = mesh.feature(feature) ?: continue
            val xy = meshXy
            val uv = mesh.uv
            val tris = mesh.tris

            // overall winding of screen space relative to uv space
            var orient = 0f
            // The sign of this sum tells whether screen space is mirrored against uv space. With a
            // zero sum, no triangle is culled below.
            for (t in 0 until tris.size / 3) {
                // Vertex indices are doubled because xy and uv are both interleaved pairs, so one
                // index addresses the same vertex in both arrays.
                val a = tris[t * 3] * 2
                val b = tris[t * 3 + 1] * 2
                val c = tris[t * 3 + 2] * 2
                orient += MeshRaster.edgeFn(xy[a], xy[a + 1], xy[b], xy[b + 1], xy[c], xy[c + 1]) *
                    MeshRaster.edgeFn(uv[a], uv[a + 1], uv[b], uv[b + 1], uv[c], uv[c + 1])
            }

            for (k in triIdx.indices) {
                val base = triIdx[k] * 3
                val a = tris[base] * 2
                val b = tris[base + 1] * 2
                val c = tris[base + 2] * 2
                val ax = xy[a]
                val ay = xy[a + 1]
                val au = uv[a]
                val av = uv[a + 1]
                val x1 = xy[b]
                val y1 = xy[b + 1]
                val u1 = uv[b]
                val v1 = uv[b + 1]
                val x2 = xy[c]
                val y2 = xy[c + 1]
                val u2 = uv[c]
                val v2 = uv[c + 1]
                var area = MeshRaster.edgeFn(ax, ay, x1, y1, x2, y2)
                val uvArea = MeshRaster.edgeFn(au, av, u1, v1, u2, v2)
                // skip triangles folded against the mesh's winding
                if (orient != 0f && uvArea * area * orient < 0f) continue

                // order the remaining two vertices so the triangle is counter-clockwise
                val bx: Float
                val by: Float
                val bu: Float
                val bv: Float
                val cx: Float
                val cy: Float
                val cu: Float
                val cv: Float
                // Swapping b and c flips the sign, so points inside the triangle give non-negative
                // edge values in the inside test below.
                if (area < 0f) {
                    area = -area
                    bx = x2; by = y2; bu = u2; bv = v2
                    cx = x1; cy = y1; cu = u1; cv = v1
                } else {
                    bx = x1; by = y1; bu = u1; bv = v1
                    cx = x2; cy = y2; cu = u2; cv = v2
                }
                // Near-zero areas are skipped so invArea stays finite.
                if (area < 1e-6f) continue

                val invArea = 1f / area
                // Top-left rule: a pixel centre lying exactly on an edge shared by two triangles
                // is drawn by only one of them, so no pixel is tinted twice.
                val topLeft0 = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
                val topLeft1 = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
                val topLeft2 = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
                var minX = floor(min(ax, min(bx, cx))).toInt()
                var maxX = ceil(max(ax, max(bx, cx))).toInt()
                var minY = floor(min(ay, min(by, cy))).toInt()
                var maxY = ceil(max(ay, max(by, cy))).toInt()
                if (minX < 0) minX = 0
                if (minY < 0) minY = 0
                if (maxX > w - 1) maxX = w - 1
                if (maxY > h - 1) maxY = h - 1
                // An empty box after clamping means the triangle lies wholly outside the frame.
                if (minX > maxX || minY > maxY) continue

                // sample on a coarse grid of step x step blocks
                if (step > 1) {
                    // Snapping the start down to a multiple of step keeps blocks on one grid, so
                    // neighbouring triangles test the same block centres. With step 4 and minX 13,
                    // scanning starts at 12 and samples x = 14.
                    minX = minX / step * step
                    minY = minY / step * step
                }
                var py = minY
                while (py <= maxY) {
                    val half = step * 0.5f
                    val sy = py + half
                    var px = minX
                    while (px <= maxX) {
                        val sx = px + half
                        val e0 = MeshRaster.edgeFn(bx, by, cx, cy, sx, sy)
                        val e1 = MeshRaster.edgeFn(cx, cy, ax, ay, sx, sy)
                        val e2 = MeshRaster.edgeFn(ax, ay, bx, by, sx, sy)
                        if ((e0 > 0f || e0 == 0f && topLeft0) &&
                            (e1 > 0f || e1 == 0f && topLeft1) &&
                            (e2 > 0f || e2 == 0f && topLeft2)
                        ) {
                            // e0 weights vertex a because it is the edge opposite a. Dividing by
                            // area makes the three weights sum to 1.
                            val u = (e0 * au + e1 * bu + e2 * cu) * invArea
                            val v = (e0 * av + e1 * bv + e2 * cv) * invArea
                            val texel = if (lowFx) {
                                MeshRaster.nearestFetchArgb(tex, u, v)
                            } else {
                                MeshRaster.bilinearFetchArgb(tex, u, v)
                            }
                            // 0.004 is just above 1/255, so an alpha byte of 1 counts as empty and
                            // 2 is the first drawn.
                            val alpha = (texel ushr 24 and 0xff) / 255f
                            if (alpha > 0.004f) {
                                // The texel's red channel scales its alpha, and tanh eases the
                                // product toward 1. For example, alpha 1 and red 1 give tanh(1.75)
                                // ≈ 0.94 before op.
                                val strength = tanh(alpha * ((texel ushr 16 and 0xff) / 255f) * 1.75f) * op
                                if (strength > 0.002f) {
                                    // One sample colours its whole block, clipped to the frame,
                                    // since px may start up to step - 1 left of the triangle's
                                    // box.
                                    val yEnd = min(py + step, h)
                                    val xEnd = min(px + step, w)
                                    for (yy in py until yEnd) {
                                        for (xx in px until xEnd) {
                                            val idx = yy * w + xx
                                            val pix = rgb[idx]
                                            val r = cMultiply((pix ushr 16 and 0xff) / 255f, cr, strength)
                                            val g = cMultiply((pix ushr 8 and 0xff) / 255f, cg, strength)
                                            val bl = cMultiply((pix and 0xff) / 255f, cb, strength)
                                            rgb[idx] = to8(r) shl 16 or (to8(g) shl 8) or to8(bl)
                                        }
                                    }
                                }
                            }
                        }
                        px += step
                    }
                    py += step
                }
            }
        }
    }

    private fun drawBrowsMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
        tex: MakeupTexture, color: Int, op: Float
    ) {
        MeshRaster.project(snap.xy, w, h, meshXy)
        val cr = (color ushr 16 and 0xff) / 255f
        val cg = (color ushr 8 and 0xff) / 255f
        val cb = (color and 0xff) / 255f
        // This is the tint's luma on a 0..255 scale, using the same weights as the skin histogram
        // below.
        val targetLuma = (cr * 0.3f + cg * 0.59f + cb * 0.11f) * 255f
        for (feature in BROW_FEATURES) {
            val triIdx = mesh.feature(feature) ?: continue
            meshHist.fill(0f)

            // pass 1: alpha-weighted luma histogram of the skin under the brow
            var xy = meshXy
            var uv = mesh.uv
            var tris = mesh.tris
            var orient = 0f
            for (t in 0 until tris.size / 3) {
                val a = tris[t * 3] * 2
                val b = tris[t * 3 + 1] * 2
                val c = tris[t * 3 + 2] * 2
                orient += MeshRaster.edgeFn(xy[a], xy[a + 1], xy[b], xy[b + 1], xy[c], xy[c + 1]) *
                    MeshRaster.edgeFn(uv[a], uv[a + 1], uv[b], uv[b + 1], uv[c], uv[c + 1])
            }
            var total = 0f
            for (k in triIdx.indices) {
                val base = triIdx[k] * 3
                val a = tris[base] * 2
                val b = tris[base + 1] * 2
                val c = tris[base + 2] * 2
                val ax = xy[a]
                val ay = xy[a + 1]
                val au = uv[a]
                val av = uv[a + 1]
                val x1 = xy[b]
                val y1 = xy[b + 1]
                val u1 = uv[b]
                val v1 = uv[b + 1]
                val x2 = xy[c]
                val y2 = xy[c + 1]
                val u2 = uv[c]
                val v2 = uv[c + 1]
                var area = MeshRaster.edgeFn(ax, ay, x1, y1, x2, y2)
                val uvArea = MeshRaster.edgeFn(au, av, u1, v1, u2, v2)
                if (orient != 0f && uvArea * area * orient < 0f) continue

                val bx: Float
                val by: Float
                val bu: Float
                val bv: Float
                val cx: Float
                val cy: Float
                val cu: Float
                val cv: Float
                if (area < 0f) {
                    area = -area
                    bx = x2; by = y2; bu = u2; bv = v2
                    cx = x1; cy = y1; cu = u1; cv = v1
                } else {
                    bx = x1; by = y1; bu = u1; bv = v1
                    cx = x2; cy = y2; cu = u2; cv = v2
                }
                if (area < 1e-6f) continue

                val invArea = 1f / area
                val topLeft0 = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
                val topLeft1 = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
                val topLeft2 = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
                var minX = floor(min(ax, min(bx, cx))).toInt()
                var maxX = ceil(max(ax, max(bx, cx))).toInt()
                var minY = floor(min(ay, min(by, cy))).toInt()
                var maxY = ceil(max(ay, max(by, cy))).toInt()
                if (minX < 0) minX = 0
                if (minY < 0) minY = 0
                if (maxX > w - 1) maxX = w - 1
                if (maxY > h - 1) maxY = h - 1
                if (minX > maxX || minY > maxY) continue

                for (py in minY..maxY) {
                    val half = 1 * 0.5f
                    val sy = py + half
                    for (px in minX..maxX) {
                        val sx = px + half
                        val e0 = MeshRaster.edgeFn(bx, by, cx, cy, sx, sy)
                        val e1 = MeshRaster.edgeFn(cx, cy, ax, ay, sx, sy)
                        val e2 = MeshRaster.edgeFn(ax, ay, bx, by, sx, sy)
                        if ((e0 > 0f || e0 == 0f && topLeft0) &&
                            (e1 > 0f || e1 == 0f && topLeft1) &&
                            (e2 > 0f || e2 == 0f && topLeft2)
                        ) {
                            val u = (e0 * au + e1 * bu + e2 * cu) * invArea
                            val v = (e0 * av + e1 * bv + e2 * cv) * invArea
                            // Only the texture's alpha is used here; its colour channels are
                            // ignored.
                            val alpha = (MeshRaster.bilinearFetchArgb(tex, u, v) ushr 24 and 0xff) / 255f
                            if (alpha > 0.004f) {
                                val pix = rgb[py * w + px]
                                // A luma of 0..255 shifted right by 3 gives bin 0..31. coerceIn
                                // keeps the index inside meshHist.
                                val bin = ((
                                    (pix ushr 16 and 0xff) * 0.3f +
                                        (pix ushr 8 and 0xff) * 0.59f +
                                        (pix and 0xff) * 0.11f
                                    ).toInt() shr 3).coerceIn(0, 31)
                                // Weighting by alpha makes soft texture edges count less than the
                                // brow's core.
                                meshHist[bin] += alpha
                                total += alpha
                            }
                        }
                    }
                }
            }
            // Less than two fully opaque pixels' worth of coverage gives no usable percentiles, so
            // this brow is left untouched.
            if (total < 2f) continue

            // pass 2: tint, fading out on skin brighter than the brow hairs
            val lo = histPercentileByte(meshHist, total, 0.4f)
            // hi is kept at least 8 above lo so the fade range never collapses to zero width.
            val hi = max(histPercentileByte(meshHist, total, 0.7f), 8f + lo)
            // A tint darker than the 40th-percentile skin is multiplied in; a lighter one is
            // applied with soft light.
            val darker = targetLuma < lo
            xy = meshXy
            uv = mesh.uv
            tris = mesh.tris
            // Pass 2 uses the same xy, uv and orientation as pass 1, so it culls the same
            // triangles and tints exactly the pixels that were sampled.
            orient = 0f
            for (t in 0 until tris.size / 3) {
                val a = tris[t * 3] * 2
                val b = tris[t * 3 + 1] * 2
                val c = tris[t * 3 + 2] * 2
                orient += MeshRaster.edgeFn(xy[a], xy[a + 1], xy[b], xy[b + 1], xy[c], xy[c + 1]) *
                    MeshRaster.edgeFn(uv[a], uv[a + 1], uv[b], uv[b + 1], uv[c], uv[c + 1])
            }
            for (k in triIdx.indices) {
                val base = triIdx[k] * 3
                val a = tris[base] * 2
                val b = tris[base + 1] * 2
                val c = tris[base + 2] * 2
                val ax = xy[a]
                val ay = xy[a + 1]
                val au = uv[a]
                val av = uv[a + 1]
                val x1 = xy[b]
                val y1 = xy[b + 1]
                val u1 = uv[b]
                val v1 = uv[b + 1]
                val x2 = xy[c]
                val y2 = xy[c + 1]
                val u2 = uv[c]
                val v2 = uv[c + 1]
                var area = MeshRaster.edgeFn(ax, ay, x1, y1, x2, y2)
                val uvArea = MeshRaster.edgeFn(au, av, u1, v1, u2, v2)
                if (orient != 0f && uvArea * area * orient < 0f) continue

                val bx: Float
                val by: Float
                val bu: Float
                val bv: Float
                val cx: Float
                val cy: Float
                val cu: Float
                val cv: Float
                if (area < 0f) {
                    area = -area
                    bx = x2; by = y2; bu = u2; bv = v2
                    cx = x1; cy = y1; cu = u1; cv = v1
                } else {
                    bx = x1; by = y1; bu = u1; bv = v1
                    cx = x2; cy = y2; cu = u2; cv = v2
                }
                if (area < 1e-6f) continue

                val invArea = 1f / area
                val topLeft0 = MeshRaster.isTopLeftEdge(bx, by, cx, cy)
                val topLeft1 = MeshRaster.isTopLeftEdge(cx, cy, ax, ay)
                val topLeft2 = MeshRaster.isTopLeftEdge(ax, ay, bx, by)
                var minX = floor(min(ax, min(bx, cx))).toInt()
                var maxX = ceil(max(ax, max(bx, cx))).toInt()
                var minY = floor(min(ay, min(by, cy))).toInt()
                var maxY = ceil(max(ay, max(by, cy))).toInt()
                if (minX < 0) minX = 0
                if (minY < 0) minY = 0
                if (maxX > w - 1) maxX = w - 1
                if (maxY > h - 1) maxY = h - 1
                if (minX > maxX || minY > maxY) continue

                for (py in minY..maxY) {
                    val half = 1 * 0.5f
                    val sy = py + half
                    for (px in minX..maxX) {
                        val sx = px + half
                        val e0 = MeshRaster.edgeFn(bx, by, cx, cy, sx, sy)
                        val e1 = MeshRaster.edgeFn(cx, cy, ax, ay, sx, sy)
                        val e2 = MeshRaster.edgeFn(ax, ay, bx, by, sx, sy)
                        if ((e0 > 0f || e0 == 0f && topLeft0) &&
                            (e1 > 0f || e1 == 0f && topLeft1) &&
                            (e2 > 0f || e2 == 0f && topLeft2)
                        ) {
                            val u = (e0 * au + e1 * bu + e2 * cu) * invArea
                            val v = (e0 * av + e1 * bv + e2 * cv) * invArea
                            val alpha = (MeshRaster.bilinearFetchArgb(tex, u, v) ushr 24 and 0xff) / 255f
                            if (alpha > 0.004f) {
                                val idx = py * w + px
                                val pix = rgb[idx]
                                val r = (pix ushr 16 and 0xff) / 255f
                                val g = (pix ushr 8 and 0xff) / 255f
                                val bl = (pix and 0xff) / 255f
                                // 1 - smoothstep fades the tint out as the pixel's luma rises from
                                // lo to hi, so brighter skin around the hairs keeps more of its
                                // colour.
                                val weight = (1f - smoothstep(lo, hi, (r * 0.3f + g * 0.59f + bl * 0.11f) * 255f)) *
                                    (alpha * op)
                                if (weight > 0.003f) {
                                    val nr = if (darker) cMultiply(r, cr, weight) else cSoftLight(r, cr, weight)
                                    val ng = if (darker) cMultiply(g, cg, weight) else cSoftLight(g, cg, weight)
                                    val nb = if (darker) cMultiply(bl, cb, weight) else cSoftLight(bl, cb, weight)
                                    rgb[idx] = to8(nr) shl 16 or (to8(ng) shl 8) or to8(nb)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val BLUSH_FEATURES = intArrayOf(3, 4)
        private val BROW_FEATURES = intArrayOf(5, 6)
    }
}
