package com.torsarel.video_effects

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Shared barycentric rasterizer for the face mesh. Callers project the snapped canonical
 * points, walk the triangles and run this one rasterizer, supplying only the per-pixel
 * [plot] callback.
 *
 * One footprint, two coordinate systems:
 *  - [screenXy] -- projected screen px  -> drives the loop bounds and the inside test.
 *  - [uv]       -- canonical template texel -> interpolated per pixel as the texel address.
 */
object MeshRaster {

    /** Scale the 468 snapped canonical points (normalised [0,1]) to screen px. */
    fun project(snapXy: FloatArray, w: Int, h: Int, out: FloatArray) {
        // Fixed to 468 points x 2 coords = 936 floats; both snapXy and out must hold at least that
        // many.
        var p = 0
        while (p < 936) {
            out[p]     = snapXy[p]     * w   // canonical x [0,1] -> screen px
            out[p + 1] = snapXy[p + 1] * h   // canonical y [0,1] -> screen px
            p += 2
        }
    }

    /**
     * Walk [tris] (optionally only the indices in [subset]) and invoke
     * `plot(sx, sy, u, v)` for every [step]-aligned pixel whose sample point falls inside the
     * screen-space triangle, where (u,v) is the barycentric-interpolated canonical texel address.
     */
    inline fun rasterize(
        screenXy: FloatArray, uv: FloatArray,
        tris: ShortArray, subset: ShortArray?,
        w: Int, h: Int, step: Int = 1,
        plot: (sx: Int, sy: Int, u: Float, v: Float) -> Unit
    ) {
        // Sum of screen area x template area over all triangles: its sign tells whether the
        // mesh as a whole is mirrored on screen relative to the template.
        var windingRef = 0f
        // Always spans every triangle, even when subset is given, so the winding reference does
        // not depend on which triangles get drawn.
        for (t in 0 until tris.size / 3) {
            val b = t * 3
            // Vertex index x 2 addresses both screenXy and uv, so both arrays hold one (x,y) pair
            // per mesh vertex in the same vertex order.
            val i0 = tris[b].toInt() * 2
            val i1 = tris[b + 1].toInt() * 2
            val i2 = tris[b + 2].toInt() * 2
            windingRef += edgeFn(screenXy[i0], screenXy[i0 + 1], screenXy[i1], screenXy[i1 + 1],
                                 screenXy[i2], screenXy[i2 + 1]) *
                          edgeFn(uv[i0], uv[i0 + 1], uv[i1], uv[i1 + 1], uv[i2], uv[i2 + 1])
        }

        val triCount = subset?.size ?: tris.size / 3
        for (ti in 0 until triCount) {
            // subset entries are triangle numbers, not vertex indices; each one selects three
            // consecutive entries of tris.
            val t = if (subset != null) subset[ti].toInt() else ti
            val b = t * 3
            val i0 = tris[b].toInt() * 2
            val i1 = tris[b + 1].toInt() * 2
            val i2 = tris[b + 2].toInt() * 2

            val sx0 = screenXy[i0]; val sy0 = screenXy[i0 + 1]; val u0 = uv[i0]; val v0 = uv[i0 + 1]
            val sx1 = screenXy[i1]; val sy1 = screenXy[i1 + 1]; val u1 = uv[i1]; val v1 = uv[i1 + 1]
            val sx2 = screenXy[i2]; val sy2 = screenXy[i2 + 1]; val u2 = uv[i2]; val v2 = uv[i2 + 1]
            val area = edgeFn(sx0, sy0, sx1, sy1, sx2, sy2)

            // Skip a triangle whose screen-vs-template winding disagrees with the mesh's
            // overall winding.
            if (windingRef != 0f && edgeFn(u0, v0, u1, v1, u2, v2) * area * windingRef < 0f) continue

            // Normalise to a positive screen area: the vertex order of the second and third
            // corners depends on the sign of the area.
            val ax: Float; val ay: Float; val au: Float; val av: Float
            val bx: Float; val by: Float; val bu: Float; val bv: Float
            var A: Float
            // The uv pairs are crossed on purpose: au/av feed weight w1, which belongs to the
            // corner opposite edge a->v0, the vertex stored in b; bu/bv feed w2, the corner stored
            // in a. Either branch orders the edges b->a, a->v0, v0->b so interior pixels get
            // positive weights.
            if (area < 0f) {
                A = -area; ax = sx1; ay = sy1; au = u2; av = v2; bx = sx2; by = sy2; bu = u1; bv = v1
            } else {
                A = area; ax = sx2; ay = sy2; au = u1; av = v1; bx = sx1; by = sy1; bu = u2; bv = v2
            }
            // A zero-area triangle is dropped here, before invA could become huge or infinite.
            if (A < 1e-6f) continue
            val invA = 1f / A

            // Top-left fill rule: a pixel EXACTLY on an edge is claimed by exactly one of the
            // two triangles sharing that edge.
            val tl0 = isTopLeftEdge(bx, by, ax, ay)
            val tl1 = isTopLeftEdge(ax, ay, sx0, sy0)
            val tl2 = isTopLeftEdge(sx0, sy0, bx, by)

            // Bounding box clamped to the viewport, with its origin snapped down to the
            // [step] lattice.
            var minX = floor(min(sx0, min(bx, ax))).toInt()
            // floor and ceil make the box cover every pixel the triangle touches.
            var maxX = ceil(max(sx0, max(bx, ax))).toInt()
            var minY = floor(min(sy0, min(by, ay))).toInt()
            var maxY = ceil(max(sy0, max(by, ay))).toInt()
            if (minX < 0) minX = 0
            if (minY < 0) minY = 0
            if (maxX > w - 1) maxX = w - 1
            if (maxY > h - 1) maxY = h - 1
            // The triangle lies entirely outside the viewport.
            if (minX > maxX || minY > maxY) continue

            // Snapping after the clamp keeps the values non-negative, so integer division floors:
            // minX=7, step=4 -> 4. Every triangle then samples the same global lattice, so
            // adjacent triangles neither overlap nor leave gaps between blocks.
            if (step > 1) { minX = (minX / step) * step; minY = (minY / step) * step }
            var py = minY
            while (py <= maxY) {
                // Sample at the centre of the step x step block: py=4, step=2 -> cy=5.0; with step
                // 1 this is the pixel centre.
                val cy = py + 0.5f * step
                var px = minX
                while (px <= maxX) {
                    val cx = px + 0.5f * step
                    val w0 = edgeFn(bx, by, ax, ay, cx, cy)
                    val w1 = edgeFn(ax, ay, sx0, sy0, cx, cy)
                    val w2 = edgeFn(sx0, sy0, bx, by, cx, cy)
                    // Inside if the pixel is on every edge's positive side, OR exactly on an
                    // edge we own under the top-left rule (w == 0 on a top/left edge).
                    val inside = (w0 > 0f || (w0 == 0f && tl0)) &&
                                 (w1 > 0f || (w1 == 0f && tl1)) &&
                                 (w2 > 0f || (w2 == 0f && tl2))
                    // w0+w1+w2 equals A, so multiplying by invA makes the weights sum to 1: w=(1,
                    // 0.5, 0.5) with A=2 gives 0.5, 0.25, 0.25. plot gets the block's top-left
                    // lattice pixel, not the sample point, and that block may reach up to step-1
                    // past maxX/maxY.
                    if (inside) {
                        // Barycentric blend of the vertex texel addresses, normalised by the area.
                        plot(px, py, (w0 * u0 + w1 * au + w2 * bu) * invA, (w0 * v0 + w1 * av + w2 * bv) * invA)
                    }
                    px += step
                }
                py += step
            }
        }
    }

    /** Signed area x2 of the 2D triangle (a,b,p): cross(b-a, p-a). */
    fun edgeFn(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Float =
        (bx - ax) * (py - ay) - (by - ay) * (px - ax)

    /**
     * True if the directed edge a->b (screen space, y down) is a top or left edge, so a pixel
     * lying exactly on it is owned by THIS triangle. A top edge is horizontal going right
     * (a.y==b.y, b.x>a.x), a left edge goes up (b.y<a.y). See [rasterize]'s inside test.
     */
    fun isTopLeftEdge(ax: Float, ay: Float, bx: Float, by: Float): Boolean =
        (ay == by && bx > ax) || (by < ay)

    /**
     * Nearest-neighbour fetch of a canonical-space [MakeupTexture] at (u,v) -> packed ARGB.
     */
    fun nearestFetchArgb(tex: MakeupTexture, u: Float, v: Float): Int {
        val tw = tex.width; val th = tex.height
        // Round to nearest texel: u=0.5 on a 5-wide texture gives 2.0+0.5 -> 2. Coordinates
        // outside [0,1] are clamped to the edge texel below.
        var tx = (u * (tw - 1) + 0.5f).toInt()
        if (tx < 0) tx = 0 else if (tx > tw - 1) tx = tw - 1
        var ty = (v * (th - 1) + 0.5f).toInt()
        if (ty < 0) ty = 0 else if (ty > th - 1) ty = th - 1
        // Row-major, one packed int per texel.
        return tex.argb[ty * tw + tx]
    }

    /**
     * Bilinear-filtered fetch of a canonical-space [MakeupTexture] at (u,v) -> packed ARGB.
     * Like GL_LINEAR + CLAMP_TO_EDGE: blends the four surrounding texels per ARGB
     * channel, rounded to nearest. Texel centers sit on integer lattice coords, matching
     * nearest-neighbour's (u,v)=texel/(size-1) contract.
     */
    fun bilinearFetchArgb(tex: MakeupTexture, u: Float, v: Float): Int {
        val tw = tex.width; val th = tex.height
        var fx = u * (tw - 1)
        var fy = v * (th - 1)
        // Clamp sample coords to the texel-centre rectangle (CLAMP_TO_EDGE).
        if (fx < 0f) fx = 0f; if (fx > tw - 1f) fx = tw - 1f
        if (fy < 0f) fy = 0f; if (fy > th - 1f) fy = th - 1f
        // toInt floors here because fx and fy are non-negative after the clamp: fx=2.25 -> x0=2,
        // x1=3, dx=0.25.
        val x0 = fx.toInt(); val y0 = fy.toInt()
        // On the last column or row the neighbour repeats the same texel; dx or dy is 0 there
        // anyway.
        val x1 = if (x0 + 1 < tw) x0 + 1 else tw - 1
        val y1 = if (y0 + 1 < th) y0 + 1 else th - 1
        val dx = fx - x0; val dy = fy - y0
        val argb = tex.argb
        val row0 = y0 * tw; val row1 = y1 * tw
        val c00 = argb[row0 + x0]; val c10 = argb[row0 + x1]
        val c01 = argb[row1 + x0]; val c11 = argb[row1 + x1]
        var out = 0
        // Interpolate each 8-bit channel A,R,G,B independently.
        var shift = 0
        // Shifts 0, 8, 16, 24 cover B, G, R, A.
        while (shift <= 24) {
            // ushr keeps the alpha byte from sign-extending.
            val t00 = (c00 ushr shift) and 0xFF; val t10 = (c10 ushr shift) and 0xFF
            val t01 = (c01 ushr shift) and 0xFF; val t11 = (c11 ushr shift) and 0xFF
            val top = t00 + (t10 - t00) * dx
            val bot = t01 + (t11 - t01) * dx
            // Adding 0.5 before toInt rounds to nearest; coerceIn keeps float error inside one
            // byte.
            val v8 = (top + (bot - top) * dy + 0.5f).toInt().coerceIn(0, 255)
            out = out or (v8 shl shift)
            shift += 8
        }
        return out
    }

    /**
     * Bilinear fetch (GL_LINEAR + CLAMP_TO_EDGE) of only the alpha and red channels: returns
     * alpha at shift 24 and red at shift 16 (G and B are 0), or 0 when the filtered alpha is
     * not positive.
     */
    fun bilinearFetchAR(tex: MakeupTexture, u: Float, v: Float): Int {
        val tw = tex.width; val th = tex.height
        var fx = u * (tw - 1)
        var fy = v * (th - 1)
        if (fx < 0f) fx = 0f; if (fx > tw - 1f) fx = tw - 1f
        if (fy < 0f) fy = 0f; if (fy > th - 1f) fy = th - 1f
        val x0 = fx.toInt(); val y0 = fy.toInt()
        val x1 = if (x0 + 1 < tw) x0 + 1 else tw - 1
        val y1 = if (y0 + 1 < th) y0 + 1 else th - 1
        val dx = fx - x0; val dy = fy - y0
        val argb = tex.argb
        val row0 = y0 * tw; val row1 = y1 * tw
        val c00 = argb[row0 + x0]; val c10 = argb[row0 + x1]
        val c01 = argb[row1 + x0]; val c11 = argb[row1 + x1]

        // Alpha path: plain bilinear interpolation; a fully transparent sample returns 0.
        val a00 = (c00 ushr 24) and 0xFF; val a10 = (c10 ushr 24) and 0xFF
        val a01 = (c01 ushr 24) and 0xFF; val a11 = (c11 ushr 24) and 0xFF
        val aTop = a00 + (a10 - a00) * dx
        val aBot = a01 + (a11 - a01) * dx
        val a = (aTop + (aBot - aTop) * dy + 0.5f).toInt()
        // A filtered alpha below 0.5 rounds to 0 and returns 0, discarding red as well.
        if (a <= 0) return 0

        var out = (a.coerceAtMost(255)) shl 24
        // Red channel (G/B omitted => 0): interpolate and place in the R byte (shift 16) so it
        // combines directly with the A at shift 24.
        val r00 = (c00 ushr 16) and 0xFF; val r10 = (c10 ushr 16) and 0xFF
        val r01 = (c01 ushr 16) and 0xFF; val r11 = (c11 ushr 16) and 0xFF
        val rTop = r00 + (r10 - r00) * dx
        val rBot = r01 + (r11 - r01) * dx
        val r = (rTop + (rBot - rTop) * dy + 0.5f).toInt().coerceIn(0, 255)
        out = out or (r shl 16)
        return out
    }
}
