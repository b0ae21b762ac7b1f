package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class FaceEffects {

    // Pixel box in frame coordinates: origin (x0, y0), size w x h.
    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)
    // Bounding box of [pts] padded by [pad] pixels and clamped to a w x h frame (upper edges
    // exclusive); null when the clamped box is empty.
    private fun bboxOf(pts: List<PointF>, pad: Float, w: Int, h: Int): Bbox? {
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (p in pts) {
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
        /**
         * With empty pts the min stays at MAX_VALUE and the max at -MAX_VALUE, so x0 clamps to w-1
         * and x1 to 1, and the box is null unless the frame is 1 pixel wide.
         */
        val x0 = (minX - pad).toInt().coerceIn(0, w - 1)
        val y0 = (minY - pad).toInt().coerceIn(0, h - 1)
        /**
         * The +1 makes the upper edge exclusive while still covering the max pixel: maxX 10.4 with
         * pad 2 gives 13, covering pixels up to 12.
         */
        val x1 = (maxX + pad + 1f).toInt().coerceIn(1, w)
        val y1 = (maxY + pad + 1f).toInt().coerceIn(1, h)
        return if (x1 - x0 > 0 && y1 - y0 > 0) Bbox(x0, y0, x1 - x0, y1 - y0) else null
    }


    // 32-bin luma histogram reused by [maskP85].
    private val regionHist = IntArray(32)

    // Per-face-slot state for temporal mask stabilization (see [stabilizeMask]): emaAlpha holds the
    // alpha of each slot's last mask, emaX0/emaY0/emaW/emaH its box.
    private val emaAlpha = arrayOfNulls<ByteArray>(FaceAnalyzer.MAX_FACES)
    private val emaX0 = IntArray(FaceAnalyzer.MAX_FACES)
    private val emaY0 = IntArray(FaceAnalyzer.MAX_FACES)
    private val emaW = IntArray(FaceAnalyzer.MAX_FACES)
    private val emaH = IntArray(FaceAnalyzer.MAX_FACES)
    private val emaValid = BooleanArray(FaceAnalyzer.MAX_FACES)

    // Luminance of the frame pixel at (x, y), with the coordinates clamped to the frame.
    private fun lumAt(rgb: IntArray, w: Int, h: Int, x: Int, y: Int): Float {
        val px = rgb[y.coerceIn(0, h - 1) * w + x.coerceIn(0, w - 1)]
        return lum((px ushr 16 and 0xFF) / 255f, (px ushr 8 and 0xFF) / 255f, (px and 0xFF) / 255f)
    }

    // Shared mask bitmap, canvas and paints, reused across effects and frames: only the face's bbox
    // is cleared with [clearPaint], and [maskPaint] is reconfigured for each mask.
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    private var maskPx = IntArray(0)
    // Blur filters cached per integer radius.
    private val blurCache = HashMap<Int, BlurMaskFilter>()
    companion object {
        // When false, masks are used as rasterised, without temporal smoothing.
        @Volatile private var MASK_EMA = true
    }
    // When true, masks are not smoothed against previous frames.
    @Volatile private var trackingSync = false
    // Path reused by [pathOf].
    private val scratchPath = Path()

    // Rasterize a mask into the member bitmap: clear the face's bbox, then fill ([strokeWidth] = 0)
    // or stroke [path] with the given shader and feather blur. With [slot] >= 0 the alpha is
    // stabilized against that slot's previous mask — see [stabilizeMask]. Callers read
    // [maskPx] and [bb] once this returns.
    private fun rasterMask(
        path: Path, feather: Float, bb: Bbox,
        shader: Shader?, slot: Int = -1, strokeWidth: Float = 0f,
    ) {
        val bmp = maskBmp ?: return
        val cv = maskCanvas ?: return
        // The bitmap is shared by all masks, so the box must be cleared before drawing. Pixels
        // outside the box may still hold older masks and are never read.
        cv.drawRect(bb.x0.toFloat(), bb.y0.toFloat(), (bb.x0 + bb.w).toFloat(),
            (bb.y0 + bb.h).toFloat(), clearPaint)
        maskPaint.run {
            if (strokeWidth > 0f) { style = Paint.Style.STROKE; this.strokeWidth = strokeWidth }
            else style = Paint.Style.FILL
            color = Color.WHITE
            this.shader = shader
            // The paint is shared, so the filter and shader are set on every call to avoid
            // carrying over the previous mask's settings.
            maskFilter = if (feather > 0f) blurFor(feather) else null
        }
        cv.drawPath(path, maskPaint)
        // The buffer only grows, so it can be longer than the box; readers index it with bb.w as
        // the row stride.
        if (maskPx.size < bb.w * bb.h) maskPx = IntArray(bb.w * bb.h)
        bmp.getPixels(maskPx, 0, bb.w, bb.x0, bb.y0, bb.w, bb.h)
        if (slot >= 0) stabilizeMask(slot, bb)
    }

    // Temporal smoothing of a slot's mask alpha: each pixel is mixed with the slot's previous mask,
    // keeping only 30% of the new coverage while the box barely moved and taking the new coverage
    // fully once the box moved by more than ~1.2% of the face width. The result becomes the new
    // history for the slot.
    private fun stabilizeMask(slot: Int, bb: Bbox) {
        // While disabled the slot history is not updated, so it keeps the box and alpha of the
        // last smoothed frame.
        if (!MASK_EMA || trackingSync) return
        val n = bb.w * bb.h
        val prev = emaAlpha[slot]
        // Without history or a known face width the new mask is taken as is, but it still becomes
        // the slot's history below.
        val mix = if (emaValid[slot] && faceWpx > 1f) {
            val cx = emaX0[slot] + emaW[slot] * 0.5f
            val cy = emaY0[slot] + emaH[slot] * 0.5f
            // Movement adds centre displacement to the change in width and height. With faceWpx =
            // 200, a move of 0.6 px gives mix 0.3, 1.5 px gives 0.65, and 2.4 px or more gives 1.
            val move = hypot(bb.x0 + bb.w * 0.5f - cx, bb.y0 + bb.h * 0.5f - cy) +
                (abs(bb.w - emaW[slot]) + abs(bb.h - emaH[slot]))
            // Movement between 0.3% and 1.2% of the face width eases from heavy smoothing to none.
            0.3f + 0.7f * smoothstep(0.003f, 0.012f, move / faceWpx)
        } else 1f
        if (mix < 0.999f && prev != null) {
            val ax0 = emaX0[slot]; val ay0 = emaY0[slot]; val aw = emaW[slot]; val ah = emaH[slot]
            val keep = 1f - mix
            for (y in 0 until bb.h) {
                val py = bb.y0 + y - ay0
                for (x in 0 until bb.w) {
                    val i = y * bb.w + x
                    val cur = maskPx[i] ushr 24 and 0xFF
                    val px = bb.x0 + x - ax0
                    // Maps the pixel into the previous box, whose row stride is aw, not bb.w.
                    val p = if (py in 0 until ah && px in 0 until aw) prev[py * aw + px].toInt() and 0xFF
                            else cur // outside the previous box the new alpha is taken as is
                    // Adding 0.5 rounds to the nearest alpha instead of truncating.
                    val a = (cur * mix + p * keep + 0.5f).toInt().coerceIn(0, 255)
                    maskPx[i] = (maskPx[i] and 0x00FFFFFF) or (a shl 24)
                }
            }
        }
        // buf may be the same array as prev, so it is overwritten only after the blend loop above
        // has finished reading it; a larger box gets a new array.
        val buf = prev?.takeIf { it.size >= n } ?: ByteArray(n).also { emaAlpha[slot] = it }
        // The history keeps the blended alpha, not the raw one, so each frame's smoothing builds
        // on the last smoothed result.
        for (i in 0 until n) buf[i] = (maskPx[i] ushr 24 and 0xFF).toByte()
        emaX0[slot] = bb.x0; emaY0[slot] = bb.y0; emaW[slot] = bb.w; emaH[slot] = bb.h
        emaValid[slot] = true
    }

    private fun blurFor(feather: Float): BlurMaskFilter {
        // The radius is rounded and at least 1, so one cache entry serves nearby feathers: 0.3 and
        // 1.4 both use radius 1.
        val r = max(1, Math.round(feather))
        return blurCache.getOrPut(r) { BlurMaskFilter(r.toFloat(), BlurMaskFilter.Blur.NORMAL) }
    }

    // 85th percentile of the luma of the frame pixels covered by the current mask in [bb];
    // -1 when the mask covers nothing.
    private fun maskP85(rgb: IntArray, w: Int, bb: Bbox): Float {
        regionHist.fill(0)
        var n = 0
        for (y in 0 until bb.h) {
            val maskRow = bb.w * y
            val frameRow = (bb.y0 + y) * w + bb.x0
            for (x in 0 until bb.w) {
                // Any non-zero alpha counts, so faint feathered edges weigh as much as the mask's
                // interior.
                if ((maskPx[maskRow + x] ushr 24 and 0xFF) != 0) {
                    val px = rgb[frameRow + x]
                    val l = lum((px ushr 16 and 0xFF) / 255f, (px ushr 8 and 0xFF) / 255f, (px and 0xFF) / 255f)
                    // Luma 0..1 maps onto bins 0..31. Luma 1 lands in bin 31.
                    regionHist[(l * 31).toInt().coerceIn(0, 31)]++
                    n++
                }
            }
        }
        return if (n > 0) percentile(regionHist, n, 0.85f) else -1f
    }

    // Lit-skin reference luminance; 0.68 until a positive estimate is available.
    private var skinLumaEma = -1f    // smoothed lit-skin reference (0..1), <= 0 = uncalibrated
    private fun skinRef(): Float = if (skinLumaEma > 0f) skinLumaEma else 0.68f
    // Weight that falls from 1 to 0.7 as luma [y] rises above a highlight threshold: 1.15x the
    // lit-skin reference, or [lo] if higher, over a band of 0.4x the reference.
    private fun lightThin(y: Float, lo: Float = -1f): Float {
        val ref = skinRef()
        // Example with ref 0.68: the fade starts at 0.782 and would end at 1.054, so luma 1 only
        // reaches a weight of about 0.73.
        val e0 = max(ref * 1.15f, lo)
        return 1f - smoothstep(e0, e0 + ref * 0.4f, y) * 0.30f
    }
    // Fallback scale base for [faceScale] while [faceWpx] is unset.
    private var fw = 1f
    // Face width in pixels; when set (> 0), [faceScale] scales by it instead of [fw].
    private var faceWpx = -1f
    private fun faceScale(kFace: Float, kFrame: Float): Float =
        if (faceWpx > 0f) faceWpx * kFace else fw * kFrame

    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        // Equal edges make a hard step.
        if (e0 == e1) return if (x < e0) 0f else 1f
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
    // Soft-light blend of [base] by [blend] (both 0..1).
    private fun softLight(base: Float, blend: Float): Float =
        if (blend < 0.5f) base * 2f * blend + base * base * (1f - blend * 2f)
        else sqrt(base) * (blend * 2f - 1f) + base * 2f * (1f - blend)
    // Luminance of one pixel, Rec. 709 weights when [linear], the default weights otherwise.
    private fun lumOf(r: Float, g: Float, b: Float, linear: Boolean): Float =
        if (linear) lum709(r, g, b) else lum(r, g, b)

    private fun s2lExact(v: Float): Float {
        val c = clamp01(v)
        return if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }
    private fun l2sExact(v: Float): Float {
        val c = clamp01(v)
        return if (c <= 0.0031308f) c * 12.92f else c.toDouble().pow(1.0 / 2.4).toFloat() * 1.055f - 0.055f
    }

    // 4097-entry sRGB<->linear lookup tables, indexed by the clamped value rounded to 1/4096.
    private val s2lTab = FloatArray(4097) { s2lExact(it / 4096f) }
    private val l2sTab = FloatArray(4097) { l2sExact(it / 4096f) }
    private fun s2l(v: Float): Float = s2lTab[(clamp01(v) * 4096f + 0.5f).toInt()]
    private fun l2s(v: Float): Float = l2sTab[(clamp01(v) * 4096f + 0.5f).toInt()]

    // Blends done in linear light: decode the sRGB [base] channel, blend, re-encode sRGB,
    // mixed by [amt].
    private fun cSoftLight(base: Float, pix: Float, amt: Float): Float {
        val L = s2l(base)
        val S = s2l(pix)
        return l2s(L + (softLight(L, S) - L) * amt)
    }
    private fun cMultiply(base: Float, pix: Float, amt: Float): Float {
        val L = s2l(base); val S = s2l(pix)
        return l2s(L + (L * S - L) * amt)
    }
    private fun cMultiplyLin(base: Float, pix: Float, amt: Float): Float {
        val L = s2l(base)
        // pix is already linear and is used without decoding.
        return l2s(L + (L * pix - L) * amt)
    }
    private fun cScreenAdd(base: Float, glow: Float): Float {
        val L = s2l(base)
        return l2s(L + glow * (1f - L))
    }

    // 2D value noise: hashed lattice values in [0,1], interpolated with smoothstep weights.
    private fun valNoise(x: Float, y: Float): Float {
        // floor rather than toInt, so negative coordinates pick the lattice cell below instead of
        // truncating toward zero.
        val xi = floor(x).toInt(); val yi = floor(y).toInt()
        val fx = x - xi; val fy = y - yi
        val ux = fx * fx * (3f - 2f * fx); val uy = fy * fy * (3f - 2f * fy)
        val a = hash01(xi, yi, 7); val b = hash01(xi + 1, yi, 7)
        val c = hash01(xi, yi + 1, 7); val d = hash01(xi + 1, yi + 1, 7)
        val top = a + (b - a) * ux
        return top + (c + (d - c) * ux - top) * uy
    }
    // Brightness multiplier around 1 from two octaves of value noise at (u, v).
    private fun sampleEyeMaterial(u: Float, v: Float): Float {
        // two noise octaves sampled at different frequency/offset, blended 65/35
        val x = u * 6f; val y = v * 6f
        val a = valNoise(x, y)
        val b = valNoise(x * 2.7f + 11.3f, y * 2.7f + 7.1f)
        // centred at 0.5, gain 0.22 * 2, never below 0
        return (1f + ((0.65f * a + 0.35f * b) - 0.5f) * 0.22f * 2f).coerceAtLeast(0f)
    }

    // Percentile of a luma histogram (total count [total]): the centre of the first bin whose
    // cumulative count reaches fraction [frac] of the total, in 0..1.
    private fun percentile(hist: IntArray, total: Int, frac: Float): Float {
        val target = frac * total; var cum = 0
        // Example: with 32 bins the target reached in bin 26 returns 26.5 / 32 = 0.828.
        for (b in hist.indices) { cum += hist[b]; if (cum >= target) return (b + 0.5f) / hist.size }
        return 1f
    }
    // Tone-even remap: linearly map luma [y] from the source band [pLo,pHi] to the target band
    // [tLo,tHi], clamping out-of-range values to the band edges.
    private fun toneEvenMap(y: Float, pLo: Float, pHi: Float, tLo: Float, tHi: Float): Float {
        val tgt = tHi - tLo
        val span = pHi - pLo
        // A source band narrower than 0.001 leaves y unchanged instead of dividing by a near-zero
        // span.
        if (span < 0.001f) return y
        val t = ((y - pLo) / span).coerceIn(0f, 1f)
        return tLo + t * tgt
    }
    private fun toneEvenScale(y: Float, pLo: Float, pHi: Float, tLo: Float, tHi: Float, w: Float): Float {
        if (y < 0.001f) return 1f
        // Example: y = 0.5 mapped to 0.6 with w = 0.5 gives a scale of 1.1.
        return 1f + (toneEvenMap(y, pLo, pHi, tLo, tHi) / y - 1f) * w
    }

    // Set the luminance of colour [c] to [l], pulling out-of-gamut channels back toward the
    // luminance so hue is kept.
    private fun setLum(c: FloatArray, l: Float, linear: Boolean = false) {
        val d = l - lumOf(c[0], c[1], c[2], linear); c[0] += d; c[1] += d; c[2] += d
        val ll = lumOf(c[0], c[1], c[2], linear)
        val n = min(c[0], min(c[1], c[2])); val x = max(c[0], max(c[1], c[2]))
        // Negative channels are pulled toward the luminance until the smallest is 0, and channels
        // above 1 until the largest is 1. Both keep the luminance ll.
        if (n < 0f) { val s = ll - n; if (s > 1e-6f) { c[0]=ll+(c[0]-ll)*ll/s; c[1]=ll+(c[1]-ll)*ll/s; c[2]=ll+(c[2]-ll)*ll/s } }
        if (x > 1f) { val s = x - ll; if (s > 1e-6f) { val k=1f-ll; c[0]=ll+(c[0]-ll)*k/s; c[1]=ll+(c[1]-ll)*k/s; c[2]=ll+(c[2]-ll)*k/s } }
    }

    // Raise the saturation of [c] around luma [y] toward that of the target colour (tr, tg, tb);
    // never lowers it, and the gain is capped at 1.6 and at the gamut edges.
    private fun reanchorSat(c: FloatArray, tr: Float, tg: Float, tb: Float, y: Float, linear: Boolean = false) {
        val ty = lumOf(tr, tg, tb, linear)
        val dr = tr - ty
        val dg = tg - ty
        val db = tb - ty
        val targetSat = sqrt(dr * dr + dg * dg + db * db)
        if (targetSat < 0.0001f) return
        val cr = c[0] - y
        val cg = c[1] - y
        val cb = c[2] - y
        val curSat = sqrt(cr * cr + cg * cg + cb * cb)
        if (curSat < 1e-5f) return
        val ratio = targetSat / curSat
        if (ratio < 1f) return
        var k = min(ratio, 1.6f)
        val hi = max(c[0], max(c[1], c[2]))
        val lo = min(c[0], min(c[1], c[2]))
        // These caps keep the largest channel at or below 1 and the smallest at or above 0 after
        // scaling.
        if (hi > y) k = min(k, (1f - y) / (hi - y))
        if (lo < y) k = min(k, y / (y - lo))
        // The gain never drops below 1, so a colour already out of gamut is not desaturated.
        k = max(1f, k)
        c[0] = cr * k + y
        c[1] = cg * k + y
        c[2] = y + cb * k
    }

    // Closed, smoothed outline through the landmarks [idx] of [snap], built in [scratchPath].
    private fun pathOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): Path {
        // The returned path is the shared scratchPath, so the next call overwrites it; draw it
        // before calling again.
        val ring = smoothRing(idx.map { pt(snap, it) })
        scratchPath.rewind()
        scratchPath.fillType = Path.FillType.WINDING
        ring.forEachIndexed { i, p ->
            if (i == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y)
        }
        scratchPath.close()
        return scratchPath
    }

    // Closed centripetal Catmull-Rom spline through [pts], [seg] samples per edge; rings of fewer
    // than 4 points are returned unchanged.
    private fun smoothRing(pts: List<PointF>, seg: Int = 6): List<PointF> {
        val size = pts.size
        if (size < 4) return pts
        val out = ArrayList<PointF>(size * seg)
        for (i in 0 until size) {
            val p0 = pts[(i - 1 + size) % size]
            val p1 = pts[i]
            val p2 = pts[(i + 1) % size]
            val p3 = pts[(i + 2) % size]
            // Knot values are relative to p0 at 0, so t1 is the first knot distance.
            val t1 = knot(p0, p1) + 0f
            val t2 = t1 + knot(p1, p2)
            val t3 = t2 + knot(p2, p3)
            val span = t2 - t1
            if (span < 0.0001f) {
                out.add(p1)
            } else {
                // Samples run from t1 up to, but not including, t2, so p2 is emitted only as the
                // first sample of the next edge.
                for (s in 0 until seg) {
                    val t = s.toFloat() / seg * span + t1
                    val a1 = bary(p0, p1, 0f, t1, t)
                    val a2 = bary(p1, p2, t1, t2, t)
                    val a3 = bary(p2, p3, t2, t3, t)
                    // The outer interpolations use the spans t2-0 and t3-t1, as the spline's
                    // pyramid of linear blends requires.
                    out.add(bary(bary(a1, a2, 0f, t2, t), bary(a2, a3, t1, t3, t), t1, t2, t))
                }
            }
        }
        return out
    }

    // Centripetal knot spacing: square root of the distance, at least 0.001.
    private fun knot(a: PointF, b: PointF): Float =
        sqrt(hypot(b.x - a.x, b.y - a.y)).coerceAtLeast(0.001f)

    // Linear interpolation between [a] at [ta] and [b] at [tb], evaluated at [t].
    private fun bary(a: PointF, b: PointF, ta: Float, tb: Float, t: Float): PointF {
        val span = tb - ta
        // A zero-length knot span returns b instead of dividing by zero.
        if (span < 1e-6f) return b
        val f = (t - ta) / span
        return PointF(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
    }

    // Percentile [q] of a histogram of 8-wide byte bins, returned as the bin centre (0..255).
    private fun histPercentileByte(hist: FloatArray, total: Float, q: Float): Float {
        val target = total * q
        var cum = 0f
        for (i in hist.indices) {
            cum += hist[i]
            // Bins are 8 wide, so bin i is centred at i * 8 + 4. 252 is the last bin's centre,
            // returned when the target is never reached.
            if (cum >= target) return i * 8f + 4f
        }
        return 252f
    }
}
