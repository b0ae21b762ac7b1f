package com.torsarel.video_effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class FaceEffects {

    companion object {
        /** When set, effects with a sculpt-mesh feature render through the mesh instead of brushes. */
        @Volatile private var MESH_MAKEUP = true

        private val INNER_LIPS = intArrayOf(78,95,88,178,87,14,317,402,318,324,308,415,310,311,312,13,82,81,80,191)
        private val LEFT_CHEEK = intArrayOf(116,111,117,118,119,120,121,126,142)
        private val RIGHT_CHEEK = intArrayOf(345,340,346,347,348,349,350,355,371)
        private val IRIS0_RING = intArrayOf(469, 470, 471, 472)
        private val IRIS1_RING = intArrayOf(474, 475, 476, 477)
        // Eyelid loops (edges along both lids).
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)
        // 6-point eye-aperture rings (outer, upper x2, inner, lower x2).
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
    }

    /** Pixel-space bounding box: origin and size. */
    private class Bbox(val x0: Int, val y0: Int, val w: Int, val h: Int)

    private var accCanvas: Canvas? = null
    private var accMeasuring = false
    private var bitmap: Bitmap? = null
    private var fw = 0f
    @Volatile private var highlightTex: MakeupTexture? = null
    @Volatile private var makeupMesh: MakeupMesh? = null
    private var argb = IntArray(0)
    private val accUnion = RectF()
    private val accPaint = Paint()
    private var maskPx = IntArray(0)

    private fun drawHighlight(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        if (MESH_MAKEUP) {
            val mesh = makeupMesh
            val tex = highlightTex
            // Each volatile field is read once into a local, so the null checks and the draw see
            // the same mesh and texture. When either is missing, the brushes below are used
            // instead.
            if (mesh?.feature(8) != null && tex != null) {
                drawSculptMesh(rgb, w, h, snap, mesh, tex, 8, amt)
                return
            }
        }
        val faceLeft = pt(snap, 234)
        val faceRight = pt(snap, 454)
        val faceW = hypot(faceRight.x - faceLeft.x, faceRight.y - faceLeft.y)
        // Below 8 px across, the radii derived from faceW shrink under a pixel. For example, 0.026
        // * 8 is about 0.2 px.
        if (faceW < 8f) return
        val faceAngle = atan2(faceRight.y - faceLeft.y, faceRight.x - faceLeft.x)
        val noseTop = pt(snap, 6)
        val noseTip = pt(snap, 4)
        val noseAngle = atan2(noseTip.y - noseTop.y, noseTip.x - noseTop.x)
        val underNose = pt(snap, 164)
        val chin = pt(snap, 152)
        val browMid = pt(snap, 151)
        val foreheadTop = pt(snap, 10)
        // Nose bridge streak along the nose axis.
        val bridge = mid(noseTop, noseTip, 0.45f)
        val wideR = faceW * 0.1f
        softBrush(rgb, w, h, bridge.x, bridge.y, faceW * 0.026f, wideR, noseAngle, amt * 0.28f, false)
        val cosA = cos(faceAngle)
        val sinA = sin(faceAngle)
        // Small shift perpendicular to the face's horizontal axis.
        val lift = 0.02f * faceW
        val liftX = lift * sinA
        val liftY = -lift * cosA
        val leftCheek = centroidOf(snap, LEFT_CHEEK)
        val rightCheek = centroidOf(snap, RIGHT_CHEEK)
        val cheekRy = faceW * 0.05f
        val cheekCap = amt * 0.22f
        softBrush(rgb, w, h, leftCheek.x + liftX, leftCheek.y + liftY, wideR, cheekRy, faceAngle, cheekCap, false)
        softBrush(rgb, w, h, rightCheek.x + liftX, rightCheek.y + liftY, wideR, cheekRy, faceAngle, cheekCap, false)
        softBrush(rgb, w, h, underNose.x, underNose.y, faceW * 0.045f, faceW * 0.025f, faceAngle, amt * 0.2f, false)
        softBrush(rgb, w, h, chin.x + liftX, chin.y + liftY, cheekRy, faceW * 0.035f, faceAngle, amt * 0.16f, false)
        val forehead = mid(browMid, foreheadTop, 0.5f)
        softBrush(rgb, w, h, forehead.x, forehead.y, faceW * 0.07f, faceW * 0.06f, faceAngle, amt * 0.14f, false)
    }

    private fun drawTeethWhiten(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        // The blendshape jawOpen is used when present. Otherwise a geometric opening measure is
        // used, with its own smaller thresholds.
        val gate = amt * (if (snap.hasBlend) smoothstep(0.06f, 0.22f, snap.jawOpen)
                          else smoothstep(0.014f, 0.035f, jawOpenGeo(snap)))
        // A closed mouth gives a zero gate, so the mask is never built.
        if (gate <= 0f) return
        val lipPts = INNER_LIPS.map { pt(snap, it) }
        val feather = fw * 0.004f + 1.5f
        val box = bboxOf(lipPts, 2f + feather, w, h) ?: return
        rasterMask(pathOf(snap, INNER_LIPS), feather, box, null, 9)

        // Luminance histogram of the bright, low-saturation (tooth) pixels.
        val hist = IntArray(32)
        var count = 0
        for (y in 0 until box.h) {
            val maskRow = box.w * y
            val rgbRow = (box.y0 + y) * w + box.x0
            for (x in 0 until box.w) {
                if ((maskPx[maskRow + x] ushr 24 and 0xff) == 0) continue
                val px = rgb[rgbRow + x]
                val r = (px ushr 16 and 0xff) / 255f
                val g = (px ushr 8 and 0xff) / 255f
                val b = (px and 0xff) / 255f
                val l = lum(r, g, b)
                if (smoothstep(0.25f, 0.5f, l) <= 0f) continue
                val mx = max(r, max(g, b))
                val mn = min(r, min(g, b))
                val sat = if (mx > 0.001f) (mx - mn) / mx else 0f
                if (1f - smoothstep(0.35f, 0.6f, sat) <= 0f) continue
                // l * 31 puts pure white in bin 31. The clamp absorbs float rounding.
                hist[(l * 31).toInt().coerceIn(0, 31)]++
                count++
            }
        }
        val lo: Float
        val hi: Float
        val even: Boolean
        // Fewer than 24 tooth pixels are too few for stable percentiles, so tone evening is off.
        // It is also off when the spread between the 20th and 80th percentiles is 0.02 or less.
        if (count >= 24) {
            lo = percentile(hist, count, 0.2f)
            hi = percentile(hist, count, 0.8f)
            even = hi - lo > 0.02f
        } else {
            hi = 1f
            lo = 0f
            even = false
        }

        for (y in 0 until box.h) {
            val maskRow = y * box.w
            val rgbRow = (box.y0 + y) * w + box.x0
            for (x in 0 until box.w) {
                val a = maskPx[maskRow + x] ushr 24 and 0xff
                if (a == 0) continue
                val idx = rgbRow + x
                val px = rgb[idx]
                val r = (px ushr 16 and 0xff) / 255f
                val g = (px ushr 8 and 0xff) / 255f
                val b = (px and 0xff) / 255f
                val l = lum(r, g, b)
                val bright = smoothstep(0.25f, 0.5f, l)
                if (bright <= 0f) continue
                val mx = max(r, max(g, b))
                val mn = min(r, min(g, b))
                // The brightness and saturation weights match the histogram pass, so only pixels
                // of the kind counted there are changed.
                val k = a / 255f * gate * bright *
                        (1f - smoothstep(0.35f, 0.6f, if (mx > 0.001f) (mx - mn) / mx else 0f))
                if (k <= 0f) continue
                // Pull the yellow cast out of blue, then lift toward white.
                val yellow = (r + g) * 0.5f - b
                val bNeutral = b + 0.75f * yellow * smoothstep(0.02f, 0.12f, yellow.coerceAtLeast(0f))
                var tr = r + (1f - r) * 0.18f
                var tg = g + (1f - g) * 0.18f
                var tb = bNeutral + (1f - bNeutral) * 0.18f
                if (even) {
                    val scale = toneEvenScale(l, lo, hi, 0.55f, 0.92f, 0.3f)
                    tr *= scale
                    tg *= scale
                    tb *= scale
                }
                // Written without an alpha byte, matching how rgb is read.
                rgb[idx] = (to8(r + (tr - r) * k) shl 16) or
                        (to8(g + (tg - g) * k) shl 8) or
                        to8(b + (tb - b) * k)
            }
        }
    }

    private fun drawEyeBrighten(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        brightenOneSclera(rgb, w, h, snap, amt * eyeVisibleGate(snap, EAR_0, EAR_1), 468, IRIS0_RING, EYE_RING_0, EAR_0,
            snap.blinkRight, 10)
        brightenOneSclera(rgb, w, h, snap, amt * eyeVisibleGate(snap, EAR_1, EAR_0), 473, IRIS1_RING, EYE_RING_1, EAR_1,
            snap.blinkLeft, 11)
    }

    private fun brightenOneSclera(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float,
                                  center: Int, ring: IntArray, eyeRing: IntArray, ear: IntArray, blink: Float, slot: Int) {
        val open = eyeOpenGate(snap, ear, blink)
        if (open <= 0f) return
        val c = pt(snap, center)
        var sum = 0f
        for (i in ring) {
            val p = pt(snap, i)
            sum += hypot(p.x - c.x, p.y - c.y)
        }
        // irisR is the mean distance from the iris center to its four ring points. A tenth of it
        // feathers the eyelid mask.
        val irisR = sum / ring.size
        // An iris under 2 px radius gives no usable inner boundary for the sclera.
        if (irisR < 2f) return
        val box = bboxOf(eyeRing.map { pt(snap, it) }, 2f, w, h) ?: return
        rasterMask(pathOf(snap, eyeRing), 0.1f * irisR, box, null, slot)
        for (y in 0 until box.h) {
            val maskRow = box.w * y
            val py = box.y0 + y
            val rgbRow = py * w + box.x0
            for (x in 0 until box.w) {
                val m = (maskPx[maskRow + x] ushr 24 and 0xff) / 255f
                if (m <= 0f) continue
                // Only the white outside the iris.
                val outside = smoothstep(0.95f * irisR, 1.05f * irisR, hypot(box.x0 + x - c.x, py - c.y))
                if (outside <= 0f) continue
                val idx = rgbRow + x
                val px = rgb[idx]
                val r = (px ushr 16 and 0xff) / 255f
                val g = (px ushr 8 and 0xff) / 255f
                val b = (px and 0xff) / 255f
                val k = m * amt * open * outside * smoothstep(0.35f, 0.6f, lum(r, g, b))
                if (k <= 0f) continue
                // Reduce redness before lifting toward white.
                val rClean = r - (r - (g + b) * 0.5f).coerceAtLeast(0f) * 0.55f
                rgb[idx] = (to8(r + (rClean + (1f - rClean) * 0.3f - r) * k) shl 16) or
                        (to8(g + (g + (1f - g) * 0.3f - g) * k) shl 8) or
                        to8(b + (b + (1f - b) * 0.3f - b) * k)
            }
        }
    }

    private fun drawUnderEye(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        underEyeOne(rgb, w, h, snap, amt, EYE_RING_0)
        underEyeOne(rgb, w, h, snap, amt, EYE_RING_1)
    }

    private fun underEyeOne(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float, eyeRing: IntArray) {
        val pts = eyeRing.map { pt(snap, it) }
        val cx = pts.map { it.x }.average().toFloat()
        val cy = pts.map { it.y }.average().toFloat()
        val faceLeft = pt(snap, 234)
        val faceRight = pt(snap, 454)
        val angle = atan2(faceRight.y - faceLeft.y, faceRight.x - faceLeft.x)
        val cosA = cos(angle)
        val sinA = sin(angle)
        // Eye extent in the face-aligned frame.
        var uMax = -Float.MAX_VALUE
        var uMin = Float.MAX_VALUE
        var vMin = Float.MAX_VALUE
        var vMax = -Float.MAX_VALUE
        for (p in pts) {
            val dx = p.x - cx
            val dy = p.y - cy
            val u = dx * cosA + dy * sinA
            // v is the face-frame vertical, perpendicular to u. Positive v is image-down for a
            // level face.
            val v = dy * cosA + -dx * sinA
            if (u < uMin) uMin = u
            if (u > uMax) uMax = u
            if (v < vMin) vMin = v
            if (v > vMax) vMax = v
        }
        val eyeW = uMax - uMin
        // Eyes under 4 px wide are skipped.
        if (eyeW < 4f) return
        // Offset below the eye, flipped so it points toward the chin.
        var offset = (vMax - vMin) * 0.5f + 0.3f * eyeW
        val chin = pt(snap, 152)
        // If the chin lies on the negative-v side, the offset is negated, so the patch always sits
        // between the eye and the chin. For example, eye height 10 and width 40 give an offset of
        // 5 + 12 = 17 px.
        if (-(chin.x - cx) * sinA + (chin.y - cy) * cosA < 0f) offset = -offset
        val ex = cx - sinA * offset
        val ey = cy + offset * cosA
        val rx = 0.55f * eyeW
        val ry = eyeW * 0.38f
        val reach = max(rx, ry)
        // A square of half-side max(rx, ry) contains the ellipse at any rotation.
        val box = bboxOf(listOf(PointF(ex - reach, ey - reach), PointF(ex + reach, reach + ey)), 0f, w, h) ?: return
        for (y in 0 until box.h) {
            val py = box.y0 + y
            val rgbRow = py * w + box.x0
            for (x in 0 until box.w) {
                val dx = box.x0 + x - ex
                val dy = py - ey
                val u = (dx * cosA + dy * sinA) / rx
                val v = (-dx * sinA + dy * cosA) / ry
                val d = sqrt(u * u + v * v)
                if (d >= 1f) continue
                val fall = smoothstep(1f, 0f, d)
                val idx = rgbRow + x
                val px = rgb[idx]
                val r = (px ushr 16 and 0xff) / 255f
                val g = (px ushr 8 and 0xff) / 255f
                val b = (px and 0xff) / 255f
                val l = lum(r, g, b)
                // The squared falloff softens the edge. The luminance gate is relative to skinRef,
                // so pixels darker than 0.22 of it are left unchanged.
                val k = fall * fall * amt * smoothstep(skinRef() * 0.22f, skinRef() * 0.59f, l) * 0.7f
                if (k <= 0f) continue
                // Red is lifted most and blue least, which warms the result.
                rgb[idx] = (to8(r + (r + (1f - r) * 0.12f - r) * k) shl 16) or
                        (to8(g + (g + (1f - g) * 0.1f - g) * k) shl 8) or
                        to8(b + (b + (1f - b) * 0.07f - b) * k)
            }
        }
    }

    private fun drawAccessories(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, acc: AccessorySnap,
                                cf: Float) {
        ensureAccScratch(w, h)
        val bitmap = this.bitmap ?: return
        val accCanvas = this.accCanvas ?: return
        val argb = this.argb
        // First pass only measures the union of the accessory bounds.
        accUnion.setEmpty()
        // This pass only gathers the union of the accessory bounds in accUnion, which then limits
        // the region copied to and from the bitmap.
        accMeasuring = true
        drawEnabledAccessories(accCanvas, snap, acc)
        accMeasuring = false
        val x0 = floor(accUnion.left).toInt().coerceIn(0, w)
        val y0 = floor(accUnion.top).toInt().coerceIn(0, h)
        val x1 = ceil(accUnion.right).toInt().coerceIn(0, w)
        val y1 = ceil(accUnion.bottom).toInt().coerceIn(0, h)
        val bw = x1 - x0
        val bh = y1 - y0
        // An empty union, or one lying fully off-frame, leaves rgb untouched.
        if (bw <= 0 || bh <= 0) return
        // Opacity is full from cf of about 0.67 upward. cf 0.4 gives 1.5 * 0.4 = 0.6, so alpha is
        // 153.
        accPaint.alpha = ((1.5f * cf).coerceAtMost(1f) * 255f).toInt().coerceIn(0, 255)
        var k = 0
        for (y in y0 until y1) {
            val row = y * w + x0
            for (i in row until row + bw) {
                // rgb carries no alpha, so each pixel is forced opaque before it reaches the
                // bitmap. argb is packed with stride bw to match setPixels and getPixels.
                argb[k] = rgb[i] or 0xff000000.toInt()
                k++
            }
        }
        bitmap.setPixels(argb, 0, bw, x0, y0, bw, bh)
        drawEnabledAccessories(accCanvas, snap, acc)
        bitmap.getPixels(argb, 0, bw, x0, y0, bw, bh)
        k = 0
        for (y in y0 until y1) {
            val row = y * w + x0
            for (i in row until row + bw) {
                // The alpha byte is stripped again so rgb keeps its alpha-free layout.
                rgb[i] = argb[k] and 0xffffff
                k++
            }
        }
    }
}
