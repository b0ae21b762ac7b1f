package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan2

class FaceEffects {

    /** Reused per-frame bitmap + canvas. */
    private var bitmap: Bitmap? = null
    private var accCanvas: Canvas? = null
    private var bw = 0
    private var bh = 0
    private var argb = IntArray(0)

    /** Mask bitmap, its canvas and pixels. */
    private var maskBmp: Bitmap? = null
    private var maskCanvas: Canvas? = null
    private var maskPx = IntArray(0)

    /** When set, drawAccessory only grows accUnion instead of drawing. */
    private var accMeasuring = false
    private val accUnion = RectF()

    /** Per-accessory bitmaps and enable flags. */
    @Volatile private var glassesBmp: Bitmap? = null
    @Volatile private var crownBmp: Bitmap? = null
    @Volatile private var catEarsBmp: Bitmap? = null
    @Volatile private var glasses = false
    @Volatile private var crown = false
    @Volatile private var catEars = false
    @Volatile private var sunglassesBmp: Bitmap? = null
    @Volatile private var flowerCrownBmp: Bitmap? = null
    @Volatile private var partyHatBmp: Bitmap? = null
    @Volatile private var bunnyEarsBmp: Bitmap? = null
    @Volatile private var mustacheBmp: Bitmap? = null
    @Volatile private var haloBmp: Bitmap? = null
    @Volatile private var sunglasses = false
    @Volatile private var flowerCrown = false
    @Volatile private var partyHat = false
    @Volatile private var bunnyEars = false
    @Volatile private var mustache = false
    @Volatile private var halo = false
    /** Paint for drawing accessory bitmaps. */
    private val accPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Each volatile bitmap reference is read once, so a frame draws one fixed set even if another
     * thread swaps the fields mid-frame.
     */
    private class AccessorySnap(
        val glasses: Bitmap?, val crown: Bitmap?, val catEars: Bitmap?,
        val sunglasses: Bitmap?, val flowerCrown: Bitmap?, val partyHat: Bitmap?,
        val bunnyEars: Bitmap?, val mustache: Bitmap?, val halo: Bitmap?
    ) {
        val any get() = glasses != null || crown != null || catEars != null ||
            sunglasses != null || flowerCrown != null || partyHat != null ||
            bunnyEars != null || mustache != null || halo != null
    }

    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    /**
     * Later calls paint over earlier ones, so the halo lands on top of everything else.
     */
    private fun drawEnabledAccessories(
        cv: Canvas, snap: FaceLandmarks.FaceSnapshot, acc: AccessorySnap) {
        acc.glasses?.let { drawGlasses(cv, snap, it) }
        acc.crown?.let { drawCrown(cv, snap, it) }
        acc.catEars?.let { drawCatEars(cv, snap, it) }
        acc.sunglasses?.let { drawSunglasses(cv, snap, it) }
        acc.flowerCrown?.let { drawFlowerCrown(cv, snap, it) }
        acc.partyHat?.let { drawPartyHat(cv, snap, it) }
        acc.bunnyEars?.let { drawBunnyEars(cv, snap, it) }
        acc.mustache?.let { drawMustache(cv, snap, it) }
        acc.halo?.let { drawHalo(cv, snap, it) }
    }

    /**
     * Draws one accessory at [anchor], scaled to faceW * widthScale and
     * rotated by angleDeg; topFrac is the fraction of the art height above the
     * anchor. In measuring mode it folds the art bounds into accUnion instead
     * of drawing.
     */
    private fun drawAccessory(
        c: Canvas, img: Bitmap, anchor: PointF, faceW: Float, angleDeg: Float,
        widthScale: Float, topFrac: Float) {
        // A zero width would divide by zero in the aspect-preserving height below.
        if (img.width <= 0) return
        val w = faceW * widthScale
        val h = w * img.height / img.width
        if (accMeasuring) {
            // radius that covers the art for any rotation.
            val half = Math.hypot(w / 2.0,
                (h * Math.max(topFrac, abs(1f - topFrac))).toDouble()).toFloat() + 2f
            // The farthest art corner sits w/2 across and h*max(topFrac, 1-topFrac) along from the
            // anchor, so this circle holds it at any angle. Example: w=100, h=50, topFrac=1 gives
            // hypot(50, 50)+2 ≈ 72.7 on each side.
            accUnion.union(anchor.x - half, anchor.y - half,
                anchor.x + half, anchor.y + half)
            return
        }
        // The rectangle is relative to the anchor, with topFrac of the height above it. Example:
        // h=40, topFrac=0.35 spans y -14..26. A topFrac of 4 spans -4h..-3h.
        val dst = RectF(-w / 2f, -h * topFrac, w / 2f, h * (1f - topFrac))
        // Translate, then rotate, so the art turns about the anchor. Restore undoes both before
        // the next accessory is drawn.
        c.save()
        c.translate(anchor.x, anchor.y)
        c.rotate(angleDeg)
        c.drawBitmap(img, null, dst, accPaint)
        c.restore()
    }

    /** Length of the line from left to right and its roll angle in degrees. */
    private fun faceWidthAngle(left: PointF, right: PointF): Pair<Float, Float> {
        val dx = (right.x - left.x).toDouble()
        val dy = (right.y - left.y).toDouble()
        // The angle is in degrees, as Canvas.rotate takes. Example: dx=100, dy=10 gives about 5.7.
        return Pair(Math.hypot(dx, dy).toFloat(),
            Math.toDegrees(atan2(dy, dx)).toFloat())
    }

    /** Head width from mesh points 127/356, scaled by HEAD_W_K. */
    private fun headWidth(snap: FaceLandmarks.FaceSnapshot): Float {
        val l = pt(snap, 127)
        val r = pt(snap, 356)
        // This distance is multiplied by HEAD_W_K. Example: 100 px gives 122 px.
        return Math.hypot((r.x - l.x).toDouble(), (r.y - l.y).toDouble()).toFloat() * HEAD_W_K
    }

    /** Projects [top] onto the normal of the left-right line through its midpoint. */
    private fun headTopAnchor(left: PointF, right: PointF, top: PointF): PointF {
        val mx = (left.x + right.x) / 2f
        val my = (left.y + right.y) / 2f
        val dx = right.x - left.x
        val dy = right.y - left.y
        val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Near-coincident points give no usable normal, so the midpoint x and top's own y are
        // used.
        if (len < 0.001f) return PointF(mx, top.y) // degenerate line guard
        // unit normal + signed projection onto it
        val nx = -dy / len
        val ny = dx / len
        // t is the signed distance of top from the midpoint along the unit normal. Example: left
        // (0,0), right (100,0), top (40,-80) gives (50,-80).
        val t = (top.x - mx) * nx + (top.y - my) * ny
        return PointF(mx + nx * t, my + ny * t)
    }

    private fun drawGlasses(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (w, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        drawAccessory(c, img, pt(snap, 6), w, a, 1.1f, 0.35f)
    }

    private fun drawCrown(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (_, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        drawAccessory(c, img, pt(snap, 10), headWidth(snap), a, 1.04f, 1.0f)
    }

    private fun drawCatEars(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val l = pt(snap, 234)
        val r = pt(snap, 454)
        val crownPt = pt(snap, 10)
        val a = faceWidthAngle(l, r).second
        drawAccessory(c, img, headTopAnchor(l, r, crownPt), headWidth(snap), a, 1.08f, 0.85f)
    }

    private fun drawSunglasses(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (w, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        drawAccessory(c, img, pt(snap, 6), w, a, 1.1f, 0.35f)
    }

    private fun drawFlowerCrown(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (_, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        drawAccessory(c, img, pt(snap, 10), headWidth(snap), a, 1.04f, 1.0f)
    }

    private fun drawPartyHat(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (_, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        drawAccessory(c, img, pt(snap, 10), headWidth(snap), a, 0.92f, 1.0f)
    }

    private fun drawBunnyEars(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val l = pt(snap, 234)
        val r = pt(snap, 454)
        val crownPt = pt(snap, 10)
        val a = faceWidthAngle(l, r).second
        drawAccessory(c, img, headTopAnchor(l, r, crownPt), headWidth(snap), a, 1.02f, 0.85f)
    }

    private fun drawMustache(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (w, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        drawAccessory(c, img, pt(snap, 164), w,
            a, 0.62f, 0.30f)
    }

    private fun drawHalo(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (_, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        // topFrac > 1 lifts the art entirely above the anchor
        drawAccessory(c, img, pt(snap, 10), headWidth(snap),
            a, 1.06f, 4.0f)
    }

    /**
     * The accessory bitmaps are gone until set again. The enable flags keep their values.
     */
    fun dispose() {
        bitmap?.recycle(); bitmap = null; accCanvas = null
        maskBmp?.recycle(); maskBmp = null; maskCanvas = null
        // Recycle the accessory bitmaps too.
        glassesBmp?.recycle(); glassesBmp = null
        crownBmp?.recycle(); crownBmp = null
        catEarsBmp?.recycle(); catEarsBmp = null
        sunglassesBmp?.recycle(); sunglassesBmp = null
        flowerCrownBmp?.recycle(); flowerCrownBmp = null
        partyHatBmp?.recycle(); partyHatBmp = null
        bunnyEarsBmp?.recycle(); bunnyEarsBmp = null
        mustacheBmp?.recycle(); mustacheBmp = null
        haloBmp?.recycle(); haloBmp = null
        argb = IntArray(0); maskPx = IntArray(0)
        bw = 0; bh = 0
    }

    private fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v

    private fun hash01(cx: Int, cy: Int, salt: Int): Float {
        // Clearing the sign bit keeps the shifts below on non-negative values. Int products wrap
        // on overflow.
        var h = (cx * 1973 + cy * 9277 + salt * 26699) and 0x7fffffff
        h = ((h xor (h ushr 13)) * 1274126177).let { it xor (it ushr 16) }
        // The top 16 bits give a value in [0, 1) that is fixed for each cx, cy and salt.
        return ((h ushr 8) and 0xffff) / 65536f
    }

    /**
     * These weights sum to 1, so a gray input returns its own value.
     */
    private fun lum(r: Float, g: Float, b: Float) = 0.30f * r + 0.59f * g + 0.11f * b

    /**
     * These are the Rec. 709 luma weights, which also sum to 1.
     */
    private fun lum709(r: Float, g: Float, b: Float) =
        0.2126f * r + 0.7152f * g + 0.0722f * b

    /**
     * Rounds half up, then clamps to 0..255. Example: 0.5 gives 128, and 1.2 gives 255.
     */
    private fun to8(v: Float): Int = (v * 255f + 0.5f).toInt().let {
        if (it < 0) 0 else if (it > 255) 255 else
            it
    }

    companion object {
        /** Exponential moving average on mask geometry. */
        @Volatile var MASK_EMA = true
        /** Scale from the 127/356 landmark distance to the visual head width. */
        @Volatile var HEAD_W_K = 1.22f
        @Volatile var MESH_MAKEUP = true
        @Volatile var MAKEUP_DEBUG_GRID = false
        @Volatile var MAKEUP_DEBUG_GATES = false

        /** sRGB to linear conversion. */
        private fun s2lExactStatic(v: Float): Float {
            // Piecewise sRGB decode. The linear segment runs up to 0.04045 and gives about 0.00313
            // there. 1 maps to 1.
            if (v <= 0.04045f) return v / 12.92f
            return Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
        }
    }
}
