/*
 * Applies makeup and accessory overlays to one face per call, driven by a 478-point landmark
 * snapshot in normalized coordinates. It works in one of two ways: draw writes straight into a
 * packed RGB IntArray, while fillGlParams only fills a GlMakeup.Params block and never touches
 * pixels. Settings are volatile fields that both entry points read into locals once per frame, and
 * every strength is scaled by a confidence factor that fades out under strong head yaw or pitch.
 * Mask-based effects share one frame-sized mask bitmap, canvas and maskPx buffer through
 * rasterMask, and stabilizeMask smooths each mask slot across frames. Mesh paths project the
 * landmarks with MeshRaster and rasterize textured triangles from makeupMesh, falling back to
 * landmark-driven brushes when a feature or texture is missing. Accessories are composited last
 * through a second full-frame bitmap, in a measuring pass followed by a drawing pass.
 */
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
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

class FaceEffects {

    /**
     * Incremented once per draw call and wrapped at 100000. It sets the cadence of the debug gate
     * log (every 15th call) and the phase of the eyeshadow shimmer twinkle. fillGlParams leaves it
     * unchanged.
     */
    private var frameCounter = 0

    /**
     * Makeup colours are packed RGB ints; only the low 24 bits are ever read, and null turns that
     * effect off. Every colour passes through gradedTint before it is blended.
     */
    @Volatile var eyeColor: Int? = null
    @Volatile var lipstick: Int? = null
    @Volatile var eyeshadow: Int? = null
    // Second eyeshadow tone; when non-null the shadow renders as a two-tone blend.
    @Volatile var eyeshadowColor2: Int? = null
    @Volatile var blush: Int? = null
    @Volatile var brows: Int? = null
    @Volatile var eyeliner: Int? = null
    /**
     * Sculpt and brightening amounts count as on for any value above 0; zero or negative values
     * are off. Each is multiplied by the frame's confidence factor before use.
     */
    @Volatile var contour = 0f
    @Volatile var highlight = 0f
    @Volatile var teethWhitening = 0f   // 0 off, 1 full; additionally gated by jaw-open
    @Volatile var eyeBrightening = 0f    // 0 off, 1 full; sclera brighten

    @Volatile var underEyeBrightening = 0f // 0 off, 1 full; under-eye band brighten
    /**
     * An accessory flag takes effect only together with a non-null bitmap of the same name;
     * hasActiveEffect, hasAccessory and the AccessorySnap built in draw all apply this pairing.
     */
    @Volatile var glasses = false
    @Volatile var crown = false
    @Volatile var catEars = false
    @Volatile var glassesBmp: Bitmap? = null
    @Volatile var crownBmp: Bitmap? = null
    @Volatile var catEarsBmp: Bitmap? = null
    @Volatile var sunglasses = false
    @Volatile var flowerCrown = false
    @Volatile var partyHat = false
    @Volatile var bunnyEars = false
    @Volatile var mustache = false
    @Volatile var halo = false
    @Volatile var sunglassesBmp: Bitmap? = null
    @Volatile var flowerCrownBmp: Bitmap? = null
    @Volatile var partyHatBmp: Bitmap? = null
    @Volatile var bunnyEarsBmp: Bitmap? = null
    @Volatile var mustacheBmp: Bitmap? = null
    @Volatile var haloBmp: Bitmap? = null

    // Frame geometry of the last processed frame.
    private var fw = 0f
    /**
     * pt scales normalized landmark coordinates by fw and fh, so both must hold the current frame
     * size before any pt call; draw and fillGlParams set them first.
     */
    private var fh = 0f
    /**
     * Pixel distance between landmarks 234 and 454, set only by draw. faceScale and stabilizeMask
     * measure sizes and movement relative to it, and while it is 0 faceScale falls back to the
     * frame width.
     */
    private var faceWpx = 0f

    // Opacity per effect (0 to 1). Makes colors blend with skin
    @Volatile var eyeColorOpacity = 0.50f
    /**
     * Each opacity is multiplied by the confidence factor; eye colour and eyeliner are further
     * scaled per eye by visibility and openness gates.
     */
    @Volatile var lipstickOpacity = 0.60f
    @Volatile var eyeshadowOpacity = 0.45f
    @Volatile var blushOpacity = 0.40f
    @Volatile var browOpacity = 0.60f
    @Volatile var eyelinerOpacity = 0.70f

    // Lip finish key; "matte" and "gloss" change the lip blend factors in fillGlParams, never the color.
    @Volatile var lipFinish = "satin"

    /**
     * Feature ids read by this class: 0 lips, 1 and 2 eyeshadow, 3 and 4 blush, 5 and 6 brows, 7
     * contour, 8 highlight. On the CPU path a missing feature or texture sends lips, blush,
     * contour and highlight to their landmark fallbacks, while eyeshadow and brows are skipped.
     */
    @Volatile var makeupMesh: MakeupMesh? = null

    /**
     * Sampled by drawDebugGrid; the grid draws only when both this texture and makeupMesh are set.
     */
    @Volatile var makeupDebugTex: MakeupTexture? = null

    // Lip textures, one per lip style.
    @Volatile var lipTexFull: MakeupTexture? = null
    @Volatile var lipTexOmbre: MakeupTexture? = null
    @Volatile var lipTexBlurred: MakeupTexture? = null
    // The active lip texture key: "full", "ombre" or "blurred".
    @Volatile var lipStyle = "full"

    @Volatile var eyeshadowTex: MakeupTexture? = null
    @Volatile var blushTex: MakeupTexture? = null
    @Volatile var browTex: MakeupTexture? = null
    @Volatile var contourTex: MakeupTexture? = null
    @Volatile var highlightTex: MakeupTexture? = null

    /**
     * Block size in pixels for the mesh eyeshadow, blush, sculpt and lip rasterizers: one texture
     * sample paints a softStep x softStep block. A value of 2 takes about a quarter as many
     * samples but gives blockier edges. The brow rasterizer always samples every pixel.
     */
    @Volatile var softStep = 1

    /**
     * When true, the eyeshadow, blush, sculpt and lip mesh paths fetch the nearest texel instead
     * of a bilinear blend; brows always use bilinear.
     */
    @Volatile var meshLowFx = false

    // Maps a makeup colour through the camera grade so makeup drawn over graded pixels matches them
    // (the frame processor sets GradeTintRef(cpuEffects) on graded frames); unset, colours pass through.
    @Volatile var gradeTint: ((Int) -> Int)? = null
    /**
     * Applied to every makeup colour in both draw and fillGlParams before any blending, including
     * the second eyeshadow tone.
     */
    private fun gradedTint(color: Int): Int = gradeTint?.invoke(color) ?: color

    /**
     * Any key other than "ombre" or "blurred" selects the full texture. The result may be null,
     * which sends drawLips to its contour path.
     */
    private fun lipTexForStyle(): MakeupTexture? {
        val lipStyle = this.lipStyle
        if (lipStyle == "ombre") return lipTexOmbre
        if (lipStyle == "blurred") return lipTexBlurred
        return lipTexFull
    }

    /**
     * True when any effect is configured to draw. It ignores confidence and pose, so it can be
     * true on a frame where draw paints nothing.
     */
    fun hasActiveEffect(): Boolean {
        return eyeColor != null || lipstick != null || eyeshadow != null
                || blush != null || brows != null || eyeliner != null
                || contour > 0f || highlight > 0f || teethWhitening > 0f
                || eyeBrightening > 0f || underEyeBrightening > 0f || glasses && glassesBmp != null
                || crown && crownBmp != null || catEars && catEarsBmp != null
                || sunglasses && sunglassesBmp != null || flowerCrown && flowerCrownBmp != null
                || partyHat && partyHatBmp != null || bunnyEars && bunnyEarsBmp != null
                || mustache && mustacheBmp != null || halo && haloBmp != null || MAKEUP_DEBUG_GRID
    }

    // True if any accessory is worn (or the debug grid is on).
    fun hasAccessory(): Boolean {
        return glasses && glassesBmp != null || crown && crownBmp != null
                || catEars && catEarsBmp != null || sunglasses && sunglassesBmp != null
                || flowerCrown && flowerCrownBmp != null || partyHat && partyHatBmp != null
                || bunnyEars && bunnyEarsBmp != null || mustache && mustacheBmp != null
                || halo && haloBmp != null || MAKEUP_DEBUG_GRID
    }

    // Per-effect draw time EMA in ms, indices in mark() order (contour/hl, shadow, liner, brows, blush, lips, lens, teeth, eyes).
    private val effectMs = DoubleArray(9)
    /**
     * Exponential moving average that gives the new sample a weight of 0.1. It returns the current
     * time so the next effect's timing starts where this one ended. Example: a slot at 0 ms with a
     * 5 ms sample moves to 0.5 ms.
     */
    private fun mark(slot: Int, t0: Long): Long {
        val t = System.nanoTime(); val ms = (t - t0) / 1_000_000.0
        effectMs[slot] += (ms - effectMs[slot]) * 0.1; return t
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale. The order of
     * the values matches the mark slots used in draw.
     */
    fun effectReport(): String =
        "contour/hl %.1f shadow %.1f liner %.1f brows %.1f blush %.1f lips %.1f lens %.1f teeth %.1f eyes %.1f".format(
            Locale.ROOT, effectMs[0], effectMs[1], effectMs[2], effectMs[3], effectMs[4],
            effectMs[5], effectMs[6], effectMs[7], effectMs[8])

    // Effects written into the RGB buffer.
    fun draw(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        // Counted even for frames rejected just below, so shimmer and log cadence follow calls
        // rather than drawn frames.
        frameCounter = (frameCounter + 1) % 100000
        // The iris landmarks read later lie in 468..477, so a snapshot without all 478 points
        // draws nothing.
        if (snap.count < 478) return

        // Snapshot the accessory bitmaps once so the call below passes stable refs.
        val acc = AccessorySnap(if (glasses) glassesBmp else null, if (crown) crownBmp else null,
            if (catEars) catEarsBmp else null, if (sunglasses) sunglassesBmp else null,
            if (flowerCrown) flowerCrownBmp else null, if (partyHat) partyHatBmp else null,
            if (bunnyEars) bunnyEarsBmp else null, if (mustache) mustacheBmp else null,
            if (halo) haloBmp else null)
        // Sizes the mask bitmap to this frame before any effect rasterizes into it. On a size
        // change it also drops the accessory scratch and invalidates all mask history.
        ensure(w, h)
        // fw and fh must be current before the pt calls just below.
        fw = w.toFloat()
        fh = h.toFloat()
        val cheekLeft = pt(snap, 234)
        val cheekRight = pt(snap, 454)
        // faceWpx becomes the size reference for faceScale and for stabilizeMask's movement
        // threshold.
        faceWpx = Math.hypot((cheekRight.x - cheekLeft.x).toDouble(), (cheekRight.y - cheekLeft.y).toDouble()).toFloat()
        // Strength scale: face confidence, faded out under strong head yaw/pitch.
        val cf = if (snap.hasPose) snap.confidence * ((1.0f - smoothstep(50.0f, 75.0f, abs(snap.headYaw))) * (1.0f - smoothstep(40.0f, 65.0f, abs(snap.headPitch)))) else snap.confidence
        // Worked example: confidence 0.9, yaw 62.5 degrees (halfway through the 50 to 75 ramp, so
        // smoothstep gives 0.5) and pitch 0 give cf = 0.45. Yaw of 75 or more, or pitch of 65 or
        // more, gives 0, and the frame is returned unchanged.
        if (cf <= 0.0f) return

        if (MAKEUP_DEBUG_GATES && frameCounter % 15 == 0) {
            Log.i("FaceEffects", "gates yaw=%.1f jawGeo=%.4f eyeVis0=%.2f eyeVis1=%.2f cf=%.2f".format(
                Locale.ROOT, snap.headYaw, jawOpenGeo(snap), eyeVisibleGate(snap, EAR_0, EAR_1),
                eyeVisibleGate(snap, EAR_1, EAR_0), cf))
        }
        // Samples skin luminance from this frame before any effect writes to it, so every skinRef
        // read below sees an estimate that includes bare skin from this frame.
        updateSkinLuma(rgb, w, h, snap)
        // Effects run in a fixed order, each on top of the previous ones: sculpt, eyeshadow,
        // eyeliner, brows, blush, lips, iris colour, teeth, then sclera and under-eye. The mark
        // slot numbers follow this order.
        var t = System.nanoTime()
        if (contour > 0.0f) drawContour(rgb, w, h, snap, contour * cf)
        if (highlight > 0.0f) drawHighlight(rgb, w, h, snap, highlight * cf)
        t = mark(0, t)
        // Each nullable colour is read once into a local, so a concurrent change between the null
        // test and the call cannot pass null.
        val eyeshadow = this.eyeshadow
        if (eyeshadow != null) drawEyeshadow(rgb, w, h, snap, gradedTint(eyeshadow), eyeshadowOpacity * cf)
        t = mark(1, t)
        val eyeliner = this.eyeliner
        if (eyeliner != null) drawEyeliner(rgb, w, h, snap, gradedTint(eyeliner), eyelinerOpacity * cf)
        t = mark(2, t)
        val brows = this.brows
        if (brows != null) drawBrows(rgb, w, h, snap, gradedTint(brows), browOpacity * cf)
        t = mark(3, t)
        val blush = this.blush
        if (blush != null) drawBlush(rgb, w, h, snap, gradedTint(blush), blushOpacity * cf)
        t = mark(4, t)
        val lipstick = this.lipstick
        if (lipstick != null) drawLips(rgb, w, h, snap, gradedTint(lipstick), lipstickOpacity * cf)
        t = mark(5, t)
        val eyeColor = this.eyeColor
        if (eyeColor != null) drawEyeColor(rgb, w, h, snap, gradedTint(eyeColor), eyeColorOpacity * cf)
        t = mark(6, t)
        if (teethWhitening > 0.0f) drawTeethWhiten(rgb, w, h, snap, teethWhitening * cf)
        t = mark(7, t)
        if (eyeBrightening > 0.0f) drawEyeBrighten(rgb, w, h, snap, eyeBrightening * cf)
        if (underEyeBrightening > 0.0f) drawUnderEye(rgb, w, h, snap, underEyeBrightening * cf)
        mark(8, t)
        // Painted after all makeup so it overlays it.
        if (MAKEUP_DEBUG_GRID) drawDebugGrid(rgb, w, h, snap)
        // Accessories are composited after all makeup so they cover it.
        if (acc.any) { drawAccessories(rgb, w, h, snap, acc, cf); return }
        // Reached only when no accessory is worn; it frees the full-frame accessory bitmap left
        // over from earlier frames.
        if (bitmap != null) releaseAccScratch()
    }

    // Fills the GL makeup parameters for this frame; returns true when any effect is active.
    fun fillGlParams(out: GlMakeup.Params, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, probe: IntArray?,
                     probeCount: Int = 0): Boolean {
        // Same 478-point requirement and confidence factor as draw; false tells the caller nothing
        // needs rendering. faceWpx is not updated here.
        if (snap.count < 478) return false
        fw = w.toFloat()
        fh = h.toFloat()
        val cf = if (snap.hasPose) snap.confidence * ((1.0f - smoothstep(50.0f, 75.0f, abs(snap.headYaw))) * (1.0f - smoothstep(40.0f, 65.0f, abs(snap.headPitch)))) else snap.confidence
        if (cf <= 0.0f) return false

        // The probe must hold at least the 90 taps laid out by glProbePoints: 16 skin, 54 lip, 10
        // brow hair and 10 brow skin. With fewer, the skin luma estimate keeps its last value and
        // the lip and brow stats stay as the caller left them in out.
        val hasProbe = probe != null && probeCount >= 90
        if (hasProbe) {
            // Skin luma EMA from the probe's skin samples, ignoring near-black and near-white values.
            var n = 0
            var sum = 0.0f
            // Only the first 16 taps, the skin group, feed this estimate.
            for (i in 0 until SKIN_SAMPLE.size) {
                val lum = lumOfPacked(probe!![i])
                if (!(lum <= 0.04f) && !(lum >= 0.99f)) {
                    sum += lum
                    n++
                }
            }
            // At least 3 usable taps are needed. The average keeps 85% of the previous value:
            // previous 0.60 and mean 0.70 give 0.615. The first estimate replaces the uncalibrated
            // value as is.
            if (n >= 3) {
                val mean = sum / n
                val prev = skinLumaEma
                skinLumaEma = if (!(prev <= 0.0f)) mean * 0.15f + prev * 0.85f else mean
            }
        }
        // skinRef falls back to 0.68 until a positive estimate exists.
        out.skinRef = skinRef()
        out.contour = contour * cf
        out.highlight = highlight * cf
        out.contourTex = contourTex
        out.highlightTex = highlightTex
        val eyeshadow = this.eyeshadow
        // A colour that is off gives opacity 0 and tint 0 here; the same pattern holds for blush,
        // brows, liner and lips.
        out.shadowOp = if (eyeshadow != null) eyeshadowOpacity * cf else 0.0f
        out.shadow1 = if (eyeshadow != null) gradedTint(eyeshadow) else 0
        val eyeshadowColor2 = this.eyeshadowColor2
        out.shadow2 = if (eyeshadowColor2 != null) gradedTint(eyeshadowColor2) else 0
        out.shadowTex = eyeshadowTex
        val blush = this.blush
        out.blushOp = if (blush != null) blushOpacity * cf else 0.0f
        out.blushTint = if (blush != null) gradedTint(blush) else 0
        out.blushTex = blushTex
        val brows = this.brows
        out.browOp = if (brows != null) browOpacity * cf else 0.0f
        out.browTint = if (brows != null) gradedTint(brows) else 0
        out.browTex = browTex
        val eyeliner = this.eyeliner
        out.linerOp = if (eyeliner != null) eyelinerOpacity * cf else 0.0f
        out.linerTint = if (eyeliner != null) gradedTint(eyeliner) else 0
        val lipstick = this.lipstick
        out.lipOp = if (lipstick != null) lipstickOpacity * cf else 0.0f
        out.lipTint = if (lipstick != null) gradedTint(lipstick) else 0
        out.lipTex = lipTexForStyle()
        // Finish factors: "matte" gives lipMatteK 0.7 and lipGlossK 0; "gloss" gives 1.0 and 1.0;
        // any other key, including the default "satin", gives 1.0 and 0.35.
        out.lipMatteK = if (this.lipFinish == "matte") 0.7f else 1.0f
        val lipFinish = this.lipFinish
        out.lipGlossK = if (lipFinish == "gloss") 1.0f else if (lipFinish == "matte") 0.0f else 0.35f
        // The counts are reset on every call, so a disabled liner leaves no centreline from an
        // earlier frame.
        out.linerCount0 = 0
        out.linerCount1 = 0
        if (out.linerOp > 0.0f) {
            // buildLinerCenterline writes into the shared sdfX/sdfY/sdfW scratch. Each eye's
            // samples must therefore be copied out, and linerGate read, before the other eye is
            // built.
            val linerOp = out.linerOp
            out.linerCount0 = copyLiner(out.linerX0, out.linerY0, out.linerW0,
                buildLinerCenterline(snap, eyeVisibleGate(snap, EAR_0, EAR_1) * linerOp, LASH_UP_0, EYE_RING_0, EAR_0,
                    snap.blinkRight))
            out.linerGate0 = linerGate
            out.linerCount1 = copyLiner(out.linerX1, out.linerY1, out.linerW1,
                buildLinerCenterline(snap, eyeVisibleGate(snap, EAR_1, EAR_0) * linerOp, LASH_UP_1, EYE_RING_1, EAR_1,
                    snap.blinkLeft))
            out.linerGate1 = linerGate
        }
        // fillIris stores each eye's combined open and visible gate in eyeColorOp and scleraAmt.
        // The lines below then scale those gates by the user amounts, so these calls must come
        // first.
        fillIris(out, snap, 0, IRIS0_C, IRIS0_RING, EAR_0, EAR_1, snap.blinkRight)
        fillIris(out, snap, 1, IRIS1_C, IRIS1_RING, EAR_1, EAR_0, snap.blinkLeft)
        val eyeColor = this.eyeColor
        out.eyeColorTint = if (eyeColor != null) gradedTint(eyeColor) else 0
        val eyeColorOp = if (eyeColor != null) eyeColorOpacity * cf else 0.0f
        out.eyeColorOp0 = out.eyeColorOp0 * eyeColorOp
        out.eyeColorOp1 = out.eyeColorOp1 * eyeColorOp
        out.scleraAmt0 = out.scleraAmt0 * (eyeBrightening * cf)
        out.scleraAmt1 = out.scleraAmt1 * (eyeBrightening * cf)
        // Mouth opening gates teeth whitening. With blend shapes, jawOpen ramps from 0.06 to 0.22;
        // without them, the geometric gap ratio ramps from 0.014 to 0.035.
        out.teethAmt = teethWhitening * cf * (if (snap.hasBlend) smoothstep(0.06f, 0.22f, snap.jawOpen)
            else smoothstep(0.014f, 0.035f, jawOpenGeo(snap)))
        out.underEyeAmt = underEyeBrightening * cf
        // Patch geometry is computed only when the effect is on; otherwise the underEye array
        // keeps earlier values, and only underEyeAmt = 0 marks the effect as off.
        if (out.underEyeAmt > 0.0f) {
            fillUnderEye(out, snap, 0, EYE_RING_0)
            fillUnderEye(out, snap, 1, EYE_RING_1)
        }
        // browBandFromProbe reads out.browTint, so it must run after the tint is set above.
        if (hasProbe) {
            if (out.lipOp > 0.0f) lipStatsFromProbe(out, probe!!)
            if (out.browOp > 0.0f) browBandFromProbe(out, probe!!)
        }
        // True if any output strength is positive. The iris and sclera amounts count only after
        // they are scaled by the user amounts, so open eyes alone do not make this true.
        return out.contour > 0.0f || out.highlight > 0.0f || out.shadowOp > 0.0f
                || out.blushOp > 0.0f || out.browOp > 0.0f || out.linerOp > 0.0f || out.lipOp > 0.0f
                || out.teethAmt > 0.0f || out.eyeColorOp0 > 0.0f || out.eyeColorOp1 > 0.0f
                || out.scleraAmt0 > 0.0f || out.scleraAmt1 > 0.0f || out.underEyeAmt > 0.0f
    }

    /**
     * Size the mask bitmap was last allocated for; ensure compares the incoming frame against it.
     */
    private var bitmapWidth = 0
    private var bitmapHeight = 0

    /**
     * Room for 468 x,y pairs. Every mesh path reprojects into it before rasterizing, so its
     * contents belong to the most recent project call.
     */
    private val meshXy = FloatArray(936)  // Scratch: mesh points projected to pixels (MeshRaster.project)
    // Scratch for the liner copy and the lip stats, reused across calls.
    private val lipR = FloatArray(64); private val lipG = FloatArray(64); private val lipB = FloatArray(64); private val lipY = FloatArray(64)

    /**
     * Writes one eye's iris centre and radius into out.iris at slot*3, and that eye's
     * open-and-visible gate into its eye colour and sclera amounts. The radius is the mean
     * distance from the centre landmark to the four ring landmarks; a radius under 2 px or a zero
     * gate writes radius 0.
     */
    private fun fillIris(
        out: GlMakeup.Params, snap: FaceLandmarks.FaceSnapshot, slot: Int, center: Int, ring: IntArray,
        ear: IntArray, otherEar: IntArray, blink: Float,
    ) {
        val c = pt(snap, center)
        var sum = 0f
        for (i in ring) { val p = pt(snap, i); sum += Math.hypot((p.x - c.x).toDouble(), (p.y - c.y).toDouble()).toFloat() }
        val r = sum / ring.size
        // Radius 0 hides the iris when the eye is closed or not visible.
        val gate = eyeOpenGate(snap, ear, blink) * eyeVisibleGate(snap, ear, otherEar)
        val rEff = if (r >= 2.0f && gate > 0f) r else 0f
        out.iris[slot * 3 + 0] = c.x; out.iris[slot * 3 + 1] = c.y; out.iris[slot * 3 + 2] = rEff
        // Eye color and sclera use the same gate as the iris.
        if (slot == 0) { out.eyeColorOp0 = gate; out.scleraAmt0 = gate }
        else { out.eyeColorOp1 = gate; out.scleraAmt1 = gate }
    }

    /**
     * Places an elliptical under-eye patch for one eye, using the same geometry as underEyeOne on
     * the CPU path. Each slot gets six floats: centre x and y, half extents along and across the
     * face axis, and the axis cosine and sine.
     */
    private fun fillUnderEye(out: GlMakeup.Params, snap: FaceLandmarks.FaceSnapshot, slot: Int, eyeRing: IntArray) {
        val c = centroidOf(snap, eyeRing)
        // Face horizontal axis from landmark 234 to landmark 454.
        val l = pt(snap, 234); val r = pt(snap, 454)
        val ang = Math.atan2((r.y - l.y).toDouble(), (r.x - l.x).toDouble())
        val cs = Math.cos(ang).toFloat(); val sn = Math.sin(ang).toFloat()
        var ux0 = Float.MAX_VALUE; var ux1 = -Float.MAX_VALUE; var uy0 = Float.MAX_VALUE; var uy1 = -Float.MAX_VALUE
        for (i in eyeRing) {
            val p = pt(snap, i); val dx = p.x - c.x; val dy = p.y - c.y
            // ux is the offset along the face axis and uy the offset across it; their ranges give
            // the eye's width and height in that rotated frame.
            val ux = dx * cs + dy * sn; val uy = -dx * sn + dy * cs
            if (ux < ux0) ux0 = ux; if (ux > ux1) ux1 = ux
            if (uy < uy0) uy0 = uy; if (uy > uy1) uy1 = uy
        }
        val width = ux1 - ux0
        val base = slot * 6
        if (width < 4.0f) { out.underEye[base + 2] = 0f; return }  // eye too narrow to place the patch
        // Offset below the eye, flipped so it points toward landmark 152.
        var offset = (uy1 - uy0) * 0.5f + width * 0.3f
        val chin = pt(snap, 152)
        if (-(chin.x - c.x) * sn + (chin.y - c.y) * cs < 0f) offset = -offset
        // The centre moves along the axis normal (-sin, cos). Example: a level face (cos 1, sin 0)
        // with eye height 10 and width 40 gives offset 5 + 12 = 17, so the patch sits 17 px below
        // the centroid with half extents 22 and 15.2.
        out.underEye[base + 0] = c.x - sn * offset
        out.underEye[base + 1] = c.y + offset * cs
        out.underEye[base + 2] = width * 0.55f   // extent along the face axis
        out.underEye[base + 3] = width * 0.38f   // extent across it
        out.underEye[base + 4] = cs
        out.underEye[base + 5] = sn
    }

    // Copies the liner scratch into the caller's x/y/hw out-arrays; returns count.
    private fun copyLiner(x: FloatArray, y: FloatArray, hw: FloatArray, n: Int): Int {
        // A non-positive count leaves the destination arrays untouched.
        if (n <= 0) return 0
        sdfX.copyInto(x, 0, 0, n); sdfY.copyInto(y, 0, 0, n); sdfW.copyInto(hw, 0, 0, n)
        return n
    }

    // Probe points in order: 16 skin taps, 3 taps per lip pair (54), 10 brow-hair, 10 brow-skin.
    // Coordinates stay normalized; writes at most dst.size / 2 points and returns the count.
    fun glProbePoints(snap: FaceLandmarks.FaceSnapshot, dst: FloatArray): Int {
        var n = 0
        fun put(fx: Float, fy: Float) {
            // Points past the capacity of dst are dropped silently, so a short dst loses the later
            // groups first.
            if (n >= dst.size / 2) return
            dst[n * 2] = fx; dst[n * 2 + 1] = fy; n++
        }
        // The tap order fixes the offsets read later: skin at 0..15, lip taps at 16..69 (18 pairs
        // times 3 fractions), brow hair at 70..79 and brow skin at 80..89.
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
        // Reads the 54 lip taps at probe offsets 16..69 into the reusable channel arrays.
        var n = 0
        for (s in 0 until 54) {
            val c = probe[16 + s]
            lipR[n] = ((c ushr 16) and 0xFF) / 255f; lipG[n] = ((c ushr 8) and 0xFF) / 255f
            lipB[n] = (c and 0xFF) / 255f; lipY[n] = lum(lipR[n], lipG[n], lipB[n]); n++
        }
        if (n < 6) return
        // Sorts tap indices by luma and drops the darkest quarter; the means come from the rest.
        // With 54 taps, trim is 13, so ranks 13..53 (41 taps) are averaged. T0 is the luma at rank
        // 13 + 41*70/100 = 41 and T1 the luma at rank 13 + 41*95/100 = 51.
        val idx = (0 until n).sortedBy { lipY[it] }
        val trim = n / 4
        var mr = 0f; var mg = 0f; var mb = 0f
        for (r in trim until n) { mr += lipR[idx[r]]; mg += lipG[idx[r]]; mb += lipB[idx[r]] }
        val m = (n - trim).toFloat(); out.lipMuR = mr / m; out.lipMuG = mg / m; out.lipMuB = mb / m
        out.lipGlossT0 = lipY[idx[trim + ((n - trim) * 70) / 100]]
        // T1 is held at least 0.03 above T0 so the gloss band cannot collapse.
        out.lipGlossT1 = max(lipY[idx[min(n - 1, trim + (n - trim) * 95 / 100)]], out.lipGlossT0 + 0.03f)
    }

    // Brow band thresholds from the brow-hair and brow-skin probe taps.
    private fun browBandFromProbe(out: GlMakeup.Params, probe: IntArray) {
        var hairSum = 0f; var hairN = 0; var skinSum = 0f; var skinN = 0
        for (s in 0 until BROW_HAIR_SAMPLE.size) {
            hairSum += lumOfPacked(probe[70 + s]); hairN++
        }
        for (s in 0 until BROW_SKIN_SAMPLE.size) {
            skinSum += lumOfPacked(probe[80 + s]); skinN++
        }
        if (hairN < 2 || skinN < 2) return
        // Example: hair mean 0.30 and skin mean 0.60 give delta 0.30, browP40 0.405 and browP70
        // 0.54. browMultiply is then set when the brow tint's luma is under 0.405.
        val hairDensity = hairSum / hairN
        val delta = skinSum / skinN - hairDensity
        // When the brow hair is not at least 0.02 darker than the nearby skin, fixed thresholds
        // 0.25 and 0.45 are used together with multiply mode.
        if (delta < 0.02f) {
            out.browP40 = 0.25f; out.browP70 = 0.45f; out.browMultiply = true
            return
        }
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
            var area = MeshRaster.edgeFn(x0,y0, x1,y1, x2,y2); val uvArea = MeshRaster.edgeFn(u0,v0, u1,v1, u2,v2)
            // A triangle is dropped when its screen-times-UV sign opposes the mesh total; a total
            // of exactly 0 disables this test.
            if (refOs != 0f && area * uvArea * refOs < 0f) continue
            // Swapping vertices 1 and 2 makes the screen area positive, so the edge tests below
            // can require non-negative values.
            if (area < 0f) {
                val nu=u1; val nv=v1; val nx=x1; val ny=y1
                u1=u2; v1=v2; x1=x2; y1=y2; u2=nu; v2=nv; x2=nx; y2=ny
                area=-area
            }
            // Slivers with area under 1e-6 are skipped to avoid dividing by a near-zero area.
            if (area < 1e-6f) continue
            val invA = 1f / area
            // Top-left fill rule for pixels exactly on an edge.
            val b2tl = MeshRaster.isTopLeftEdge(x0, y0, x1, y1)
            val b0tl = MeshRaster.isTopLeftEdge(x1, y1, x2, y2)
            val b1tl = MeshRaster.isTopLeftEdge(x2, y2, x0, y0)
            // Bounding box of the triangle, clamped to the frame; triangles entirely off screen
            // are skipped.
            val minX = floor(minOf(x0,x1,x2).toDouble()).toInt()
            val maxX = ceil(maxOf(x0,x1,x2).toDouble()).toInt()
            val minY = floor(minOf(y0,y1,y2).toDouble()).toInt()
            val maxY = ceil(maxOf(y0,y1,y2).toDouble()).toInt()
            val x0s = max(0, minX); val y0s = max(0, minY)
            val x1s = min(w-1, maxX); val y1s = min(h-1, maxY)
            if (x0s > x1s || y0s > y1s) continue
            for (py in y0s..y1s) {
                val cy = py + PIXEL_CENTER
                for (pxl in x0s..x1s) {
                    val cx = pxl + PIXEL_CENTER
                    val w2 = MeshRaster.edgeFn(x0, y0, x1, y1, cx, cy)
                    val w0 = MeshRaster.edgeFn(x1, y1, x2, y2, cx, cy)
                    val w1 = MeshRaster.edgeFn(x2, y2, x0, y0, cx, cy)
                    if (!(w2 > 0f || (w2 == 0f && b2tl)) ||
                        !(w0 > 0f || (w0 == 0f && b0tl)) ||
                        !(w1 > 0f || (w1 == 0f && b1tl))) continue
                    // Barycentric interpolation: each edge function over the area is the weight of
                    // the opposite vertex, so u and v blend the three vertex UVs.
                    val u = (w0 * u0 + w1 * u1 + w2 * u2) * invA
                    val v = (w0 * v0 + w1 * v1 + w2 * v2) * invA
                    val argb = MeshRaster.bilinearFetchArgb(tex, u, v)
                    // Fully transparent texels leave the frame pixel as it is.
                    val ta = (argb ushr 24) and 0xFF; if (ta <= 0) continue
                    val idx = py * w + pxl
                    val bd = rgb[idx]
                    val oR = (bd ushr 16) and 0xFF; val oG = (bd ushr 8) and 0xFF; val oB = bd and 0xFF
                    val tr = (argb ushr 16) and 0xFF; val tg = (argb ushr 8) and 0xFF; val tb = argb and 0xFF
                    // Integer alpha blend. Example: texel alpha 128, frame channel 0 and texel
                    // channel 255 give 0 + 255*128/255 = 128.
                    val nR = oR + (tr - oR) * ta / 255
                    val nG = oG + (tg - oG) * ta / 255
                    val nB = oB + (tb - oB) * ta / 255
                    rgb[idx] = (nR shl 16) or (nG shl 8) or nB
                }
            }
        }
    }

    /**
     * Allocates the full-frame mask bitmap and its canvas on first use or whenever the frame size
     * changes.
     */
    private fun ensure(w: Int, h: Int) {
        if (bitmapWidth != w || bitmapHeight != h || maskBmp == null) {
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
    private fun ensureAccScratch(w: Int, h: Int) {
        // argb covers the whole frame, so any clamped accessory region fits in it.
        val b = bitmap
        if (b == null || b.width != w || b.height != h) {
            b?.recycle()
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            accCanvas = Canvas(bitmap!!)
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
     * Converts normalized landmark idx to pixels using the fw and fh of the current frame;
     * allocates a new PointF on each call.
     */
    private fun pt(snap: FaceLandmarks.FaceSnapshot, idx: Int): PointF =
        PointF(snap.xy[idx * 2] * fw, snap.xy[idx * 2 + 1] * fh)

    // Updates the skin luminance EMA from bilinear luminance samples at the SKIN_SAMPLE landmarks;
    // needs at least 3 usable samples.
    private fun updateSkinLuma(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        var sum = 0f; var n = 0
        for (i in SKIN_SAMPLE) {
            // Landmarks beyond the snapshot's coordinate array are skipped.
            if (i * 2 + 1 >= snap.xy.size) continue
            // The -0.5 shift puts pixel centres on integer coordinates before bilinear sampling.
            // Points more than a pixel outside the frame are skipped, and lumAt clamps the rest.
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
        if (n < 3) return
        val m = sum / n
        // The first estimate replaces the -1 sentinel directly; later ones keep 85% of the old
        // value.
        skinLumaEma = if (skinLumaEma < 0f) m else 0.85f * skinLumaEma + 0.15f * m
    }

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
         * Example: points with x from 10.0 to 20.0, pad 2 and w 100 give x0 = 8 and exclusive x1 =
         * 23, a 15-pixel-wide box. An empty point list yields null on frames at least 2 px wide.
         */
        val x0 = (minX - pad).toInt().coerceIn(0, w - 1)
        val y0 = (minY - pad).toInt().coerceIn(0, h - 1)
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
    /**
     * Cleared by ensure on a size change; a false flag makes the next stabilizeMask take the new
     * mask unmixed.
     */
    private val emaValid = BooleanArray(FaceAnalyzer.MAX_FACES)

    // Luminance of the frame pixel at (x, y), with the coordinates clamped to the frame.
    private fun lumAt(rgb: IntArray, w: Int, h: Int, x: Int, y: Int): Float {
        val px = rgb[y.coerceIn(0, h - 1) * w + x.coerceIn(0, w - 1)]
        return lum((px ushr 16 and 0xFF) / 255f, (px ushr 8 and 0xFF) / 255f, (px and 0xFF) / 255f)
    }

    // Shared mask bitmap, canvas and paints, reused across effects and frames: only the face's bbox
    // is cleared with [clearPaint], and [maskPaint] is reconfigured for each mask.
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    /**
     * rasterMask resets this paint's style, colour, shader and blur filter on every call, so none
     * of them leaks from one mask to the next.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    // Blur filters cached per integer radius.
    private val blurCache = HashMap<Int, BlurMaskFilter>()
    // When true, masks are not smoothed against previous frames.
    @Volatile var trackingSync = false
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
        // Only the box is cleared, which suffices because every reader reads maskPx only inside
        // the box it just rasterized; pixels outside it may still hold older masks.
        cv.drawRect(bb.x0.toFloat(), bb.y0.toFloat(), (bb.x0 + bb.w).toFloat(),
            (bb.y0 + bb.h).toFloat(), clearPaint)
        maskPaint.run {
            if (strokeWidth > 0f) { style = Paint.Style.STROKE; this.strokeWidth = strokeWidth }
            else style = Paint.Style.FILL
            color = Color.WHITE
            this.shader = shader
            maskFilter = if (feather > 0f) blurFor(feather) else null
        }
        cv.drawPath(path, maskPaint)
        // maskPx only ever grows. For this call its row stride is bb.w, so readers index it as
        // y*bb.w + x.
        if (maskPx.size < bb.w * bb.h) maskPx = IntArray(bb.w * bb.h)
        // Copies just the box into maskPx; coverage lives in the alpha byte of each pixel.
        bmp.getPixels(maskPx, 0, bb.w, bb.x0, bb.y0, bb.w, bb.h)
        if (slot >= 0) stabilizeMask(slot, bb)
    }

    // Temporal smoothing of a slot's mask alpha: each pixel is mixed with the slot's previous mask,
    // keeping only 30% of the new coverage while the box barely moved and taking the new coverage
    // fully once the box moved by more than ~1.2% of the face width. The result becomes the new
    // history for the slot.
    private fun stabilizeMask(slot: Int, bb: Bbox) {
        // Turned off globally by MASK_EMA or per instance by trackingSync; while off, history is
        // neither read nor updated.
        if (!MASK_EMA || trackingSync) return
        val n = bb.w * bb.h
        val prev = emaAlpha[slot]
        // move is the shift of the box centre plus the change in box width and height, in pixels.
        // Example with faceWpx 200: a 1 px move gives ratio 0.005, smoothstep about 0.126 and mix
        // about 0.39. Moves of 0.6 px or less give mix 0.3, and 2.4 px or more give 1.
        val mix = if (emaValid[slot] && faceWpx > 1f) {
            val cx = emaX0[slot] + emaW[slot] * 0.5f
            val cy = emaY0[slot] + emaH[slot] * 0.5f
            val move = hypot(bb.x0 + bb.w * 0.5f - cx, bb.y0 + bb.h * 0.5f - cy) +
                (abs(bb.w - emaW[slot]) + abs(bb.h - emaH[slot]))
            // Movement between 0.3% and 1.2% of the face width eases from heavy smoothing to none.
            0.3f + 0.7f * smoothstep(0.003f, 0.012f, move / faceWpx)
        } else 1f
        // A mix of 1 (no valid history, no face width, or a large move) leaves the new mask as it
        // is, but it is still recorded as history below.
        if (mix < 0.999f && prev != null) {
            val ax0 = emaX0[slot]; val ay0 = emaY0[slot]; val aw = emaW[slot]; val ah = emaH[slot]
            val keep = 1f - mix
            for (y in 0 until bb.h) {
                // The old mask is looked up at the same frame pixel through its own box origin,
                // since the old and new boxes can differ in position and size.
                val py = bb.y0 + y - ay0
                for (x in 0 until bb.w) {
                    val i = y * bb.w + x
                    val cur = maskPx[i] ushr 24 and 0xFF
                    val px = bb.x0 + x - ax0
                    val p = if (py in 0 until ah && px in 0 until aw) prev[py * aw + px].toInt() and 0xFF
                            else cur // outside the previous box the new alpha is taken as is
                    val a = (cur * mix + p * keep + 0.5f).toInt().coerceIn(0, 255)
                    maskPx[i] = (maskPx[i] and 0x00FFFFFF) or (a shl 24)
                }
            }
        }
        // Reuses the slot's buffer when it is big enough. The stored alpha is the mixed result, so
        // smoothing carries over from frame to frame.
        val buf = prev?.takeIf { it.size >= n } ?: ByteArray(n).also { emaAlpha[slot] = it }
        for (i in 0 until n) buf[i] = (maskPx[i] ushr 24 and 0xFF).toByte()
        emaX0[slot] = bb.x0; emaY0[slot] = bb.y0; emaW[slot] = bb.w; emaH[slot] = bb.h
        emaValid[slot] = true
    }

    /**
     * Rounds the feather to a whole radius of at least 1, so 2.4 gives 2 and 0.3 gives 1. One
     * filter per radius is kept for reuse.
     */
    private fun blurFor(feather: Float): BlurMaskFilter {
        val r = max(1, Math.round(feather))
        return blurCache.getOrPut(r) { BlurMaskFilter(r.toFloat(), BlurMaskFilter.Blur.NORMAL) }
    }

    // 85th percentile of the luma of the frame pixels covered by the current mask in [bb];
    // -1 when the mask covers nothing.
    private fun maskP85(rgb: IntArray, w: Int, bb: Bbox): Float {
        // Shares regionHist with drawBlush. Any mask alpha above 0 counts the pixel once, with no
        // weighting by coverage.
        regionHist.fill(0)
        var n = 0
        for (y in 0 until bb.h) {
            val maskRow = bb.w * y
            val frameRow = (bb.y0 + y) * w + bb.x0
            for (x in 0 until bb.w) {
                if ((maskPx[maskRow + x] ushr 24 and 0xFF) != 0) {
                    val px = rgb[frameRow + x]
                    val l = lum((px ushr 16 and 0xFF) / 255f, (px ushr 8 and 0xFF) / 255f, (px and 0xFF) / 255f)
                    // Luma 0..1 maps to 32 bins through l*31; percentile returns a bin centre, so
                    // bin 25 gives 25.5/32, about 0.797.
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
        // Example with reference 0.68 and lo below it: the ramp runs from 0.782 to 1.054, so luma
        // 1.0 sits at t about 0.80, smoothstep about 0.897, and weight about 0.73. Passing a
        // region's 85th percentile as lo raises the start of the ramp in bright regions.
        val ref = skinRef()
        val e0 = max(ref * 1.15f, lo)
        return 1f - smoothstep(e0, e0 + ref * 0.4f, y) * 0.30f
    }

    /**
     * A length proportional to the face width, or to the frame width while no face width is known.
     * Example: faceWpx 200 and kFace 0.008 give 1.6 px.
     */
    private fun faceScale(kFace: Float, kFrame: Float): Float =
        if (faceWpx > 0f) faceWpx * kFace else fw * kFrame

    /**
     * Equal edges give a hard step. Edges may be given in descending order to invert the ramp:
     * smoothstep(1, 0, 0.25) is 0.84375, and the effects use this for radial falloff.
     */
    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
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

    /**
     * Exact sRGB decode with the input clamped to 0..1; used only to fill the lookup table.
     */
    private fun s2lExact(v: Float): Float {
        val c = clamp01(v)
        return if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }

    /**
     * Exact sRGB encode, the inverse of s2lExact; used only to fill the lookup table.
     */
    private fun l2sExact(v: Float): Float {
        val c = clamp01(v)
        return if (c <= 0.0031308f) c * 12.92f else c.toDouble().pow(1.0 / 2.4).toFloat() * 1.055f - 0.055f
    }

    // 4097-entry sRGB<->linear lookup tables, indexed by the clamped value rounded to 1/4096.
    private val s2lTab = FloatArray(4097) { s2lExact(it / 4096f) }
    private val l2sTab = FloatArray(4097) { l2sExact(it / 4096f) }
    /**
     * Lookups round to the nearest 1/4096 step, and clamping keeps the index within 0..4096.
     */
    private fun s2l(v: Float): Float = s2lTab[(clamp01(v) * 4096f + 0.5f).toInt()]
    private fun l2s(v: Float): Float = l2sTab[(clamp01(v) * 4096f + 0.5f).toInt()]

    // Blends done in linear light: decode the sRGB [base] channel, blend, re-encode sRGB,
    // mixed by [amt].
    private fun cSoftLight(base: Float, pix: Float, amt: Float): Float {
        // pix is an sRGB value decoded here, unlike cMultiplyLin, which takes its colour already
        // in linear light.
        val L = s2l(base)
        val S = s2l(pix)
        return l2s(L + (softLight(L, S) - L) * amt)
    }

    /**
     * Multiply blend in linear light: amt 0 returns base, and amt 1 returns base times pix, both
     * decoded from sRGB.
     */
    private fun cMultiply(base: Float, pix: Float, amt: Float): Float {
        val L = s2l(base); val S = s2l(pix)
        return l2s(L + (L * S - L) * amt)
    }

    /**
     * pix must already be linear; callers pass the pre-decoded liner colour or the contour
     * constants.
     */
    private fun cMultiplyLin(base: Float, pix: Float, amt: Float): Float {
        val L = s2l(base)
        return l2s(L + (L * pix - L) * amt)
    }

    /**
     * Screen-style lift in linear light: glow 0.2 on linear 0.5 gives 0.6, and glow 1 gives white.
     */
    private fun cScreenAdd(base: Float, glow: Float): Float {
        val L = s2l(base)
        return l2s(L + glow * (1f - L))
    }

    // 2D value noise: hashed lattice values in [0,1], interpolated with smoothstep weights.
    private fun valNoise(x: Float, y: Float): Float {
        // Lattice values come from hash01 with salt 7, and smoothstep weights keep the noise
        // continuous across cell borders.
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
        // Example: 10 samples with frac 0.85 give target 8.5, so the first bin whose cumulative
        // count reaches 9 returns its centre. The function returns 1 only if the target is never
        // reached.
        val target = frac * total; var cum = 0
        for (b in hist.indices) { cum += hist[b]; if (cum >= target) return (b + 0.5f) / hist.size }
        return 1f
    }

    // Tone-even remap: linearly map luma [y] from the source band [pLo,pHi] to the target band
    // [tLo,tHi], clamping out-of-range values to the band edges.
    private fun toneEvenMap(y: Float, pLo: Float, pHi: Float, tLo: Float, tHi: Float): Float {
        // A source band narrower than 0.001 returns y unchanged. Example: y 0.6 in band 0.5..0.8
        // mapped to 0.55..0.92 gives t 0.333 and a result of 0.673.
        val tgt = tHi - tLo
        val span = pHi - pLo
        if (span < 0.001f) return y
        val t = ((y - pLo) / span).coerceIn(0f, 1f)
        return tLo + t * tgt
    }

    /**
     * Returns a multiplier, not a luma: the ratio of mapped to original luma, pulled toward 1 by
     * weight w. Continuing the example with w 0.3: 0.673/0.6 is about 1.122, giving about 1.037.
     * Luma under 0.001 returns 1 to avoid dividing by near zero.
     */
    private fun toneEvenScale(y: Float, pLo: Float, pHi: Float, tLo: Float, tHi: Float, w: Float): Float {
        if (y < 0.001f) return 1f
        return 1f + (toneEvenMap(y, pLo, pHi, tLo, tHi) / y - 1f) * w
    }

    // Set the luminance of colour [c] to [l], pulling out-of-gamut channels back toward the
    // luminance so hue is kept.
    private fun setLum(c: FloatArray, l: Float, linear: Boolean = false) {
        // First shifts all channels equally. If a channel then falls below 0 or above 1, all three
        // are scaled about the new luminance until the extreme channel just reaches the gamut
        // edge.
        val d = l - lumOf(c[0], c[1], c[2], linear); c[0] += d; c[1] += d; c[2] += d
        val ll = lumOf(c[0], c[1], c[2], linear)
        val n = min(c[0], min(c[1], c[2])); val x = max(c[0], max(c[1], c[2]))
        if (n < 0f) { val s = ll - n; if (s > 1e-6f) { c[0]=ll+(c[0]-ll)*ll/s; c[1]=ll+(c[1]-ll)*ll/s; c[2]=ll+(c[2]-ll)*ll/s } }
        if (x > 1f) { val s = x - ll; if (s > 1e-6f) { val k=1f-ll; c[0]=ll+(c[0]-ll)*k/s; c[1]=ll+(c[1]-ll)*k/s; c[2]=ll+(c[2]-ll)*k/s } }
    }

    // Raise the saturation of [c] around luma [y] toward that of the target colour (tr, tg, tb);
    // never lowers it, and the gain is capped at 1.6 and at the gamut edges.
    private fun reanchorSat(c: FloatArray, tr: Float, tg: Float, tb: Float, y: Float, linear: Boolean = false) {
        // Saturation here is the length of the colour's offset from its luma. Example: a target
        // offset of 0.4 against a current 0.2 gives ratio 2, capped to 1.6, then capped further so
        // no channel leaves 0..1, and never below 1.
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
        if (hi > y) k = min(k, (1f - y) / (hi - y))
        if (lo < y) k = min(k, y / (y - lo))
        k = max(1f, k)
        c[0] = cr * k + y
        c[1] = cg * k + y
        c[2] = y + cb * k
    }

    // Closed, smoothed outline through the landmarks [idx] of [snap], built in [scratchPath].
    private fun pathOf(snap: FaceLandmarks.FaceSnapshot, idx: IntArray): Path {
        // Returns the shared scratchPath, so the result is valid only until the next use of that
        // path; callers rasterize it at once.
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
        // Each edge from p1 to p2 is sampled seg times starting at p1, so the output holds
        // size*seg points, except that a degenerate edge contributes only p1. The nested bary
        // calls evaluate the spline with knots spaced by knot(), starting from 0 at p0.
        val size = pts.size
        if (size < 4) return pts
        val out = ArrayList<PointF>(size * seg)
        for (i in 0 until size) {
            val p0 = pts[(i - 1 + size) % size]
            val p1 = pts[i]
            val p2 = pts[(i + 1) % size]
            val p3 = pts[(i + 2) % size]
            val t1 = knot(p0, p1)
            val t2 = t1 + knot(p1, p2)
            val t3 = t2 + knot(p2, p3)
            val span = t2 - t1
            if (span < 0.0001f) {
                out.add(p1)
            } else {
                for (s in 0 until seg) {
                    val t = s.toFloat() / seg * span + t1
                    val a1 = bary(p0, p1, 0f, t1, t)
                    val a2 = bary(p1, p2, t1, t2, t)
                    val a3 = bary(p2, p3, t2, t3, t)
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
        // A near-zero span returns b to avoid dividing by zero.
        val span = tb - ta
        if (span < 1e-6f) return b
        val f = (t - ta) / span
        return PointF(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
    }

    // Percentile [q] of a histogram of 8-wide byte bins, returned as the bin centre (0..255).
    private fun histPercentileByte(hist: FloatArray, total: Float, q: Float): Float {
        // Example: if bin 12 is the first to reach the target, the result is 100, the centre of
        // byte values 96..103. If total*q is never reached, it returns 252, the top bin's centre.
        val target = total * q
        var cum = 0f
        for (i in hist.indices) {
            cum += hist[i]
            if (cum >= target) return i * 8f + 4f
        }
        return 252f
    }

    /**
     * Any value above 0 turns on glints in drawEyeshadowMesh, and their brightness scales linearly
     * with it.
     */
    @Volatile var eyeshadowShimmer  = 0f   // 0 = off
    @Volatile private var suppressShimmer   = false
    // ── Lip liner (simple SDF stroke) ─────────────────────────────────────
    private fun lipLinerMesh(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float
    ) {
        // The outline is treated as closed: spline indices wrap, and the last stamped segment
        // joins the final sample to the first.
        val outline = OUTER_LIPS           // closed: last→first connector
        val n = outline.size
        // The 20 outline points give 60 samples, which fit the 64-entry sdfX scratch; a longer
        // outline returns without drawing.
        val total = n * 3                  // 3 subdivisions per span
        if (total > sdfX.size) return
        // Catmull-Rom spline through the outline landmarks, 3 samples per span.
        var k = 0
        var v = 0
        while (k < n) {
            val p0 = outline[(k - 1 + n) % n]; val p1 = outline[k]
            val p2 = outline[(k + 1) % n];       val p3 = outline[(k + 2) % n]
            val ax = snap.xy[p0 * 2] * fw;  val ay = snap.xy[p0 * 2 + 1] * fh
            val bx = snap.xy[p1 * 2] * fw;  val by = snap.xy[p1 * 2 + 1] * fh
            val cx = snap.xy[p2 * 2] * fw;  val cy = snap.xy[p2 * 2 + 1] * fh
            val dx = snap.xy[p3 * 2] * fw;  val dy = snap.xy[p3 * 2 + 1] * fh
            for (i in 0 until 3) {
                // Uniform Catmull-Rom between p1 and p2 at t = 0, 1/3 and 2/3; t = 1 is the first
                // sample of the next span.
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
        // Box padding is the stroke radius plus the 0.75 px ramp plus one pixel.
        val pad = headScale + 0.75f + 1f
        val rx0 = max(0, floor(bx0 - pad).toInt());  val rx1 = min(w - 1, ceil(bx1 + pad).toInt())
        val ry0 = max(0, floor(by0 - pad).toInt());  val ry1 = min(h - 1, ceil(by1 + pad).toInt())
        if (rx0 > rx1 || ry0 > ry1) return
        val mw = rx1 - rx0 + 1; val mh = ry1 - ry0 + 1
        // maskPx is reused here as a plain 0..255 coverage array with row stride mw, not as the
        // ARGB pixels rasterMask writes. Keeping the maximum per pixel stops overlapping segments
        // from adding coverage twice.
        if (maskPx.size < mw * mh) maskPx = IntArray(mw * mh)
        val mask = maskPx
        java.util.Arrays.fill(mask, 0, mw * mh, 0)
        var s = 0
        while (s < total) {
            val ax = sdfX[s]; val ay = sdfY[s]
            val bx = sdfX[(s + 1) % total]; val by = sdfY[(s + 1) % total]
            val sx0 = max(rx0, floor(min(ax, bx) - pad).toInt())
            val sx1 = min(rx1, ceil(max(ax, bx) + pad).toInt())
            val sy0 = max(ry0, floor(min(ay, by) - pad).toInt())
            val sy1 = min(ry1, ceil(max(ay, by) + pad).toInt())
            val abx = bx - ax; val aby = by - ay
            val ab2 = abx * abx + aby * aby
            for (yy in sy0..sy1) {
                val pcy = yy + 0.5f
                val row = (yy - ry0) * mw - rx0
                for (xx in sx0..sx1) {
                    val pcx = xx + 0.5f
                    // Projects the pixel centre onto the segment, clamped to its ends, to get the
                    // distance to the nearest point on it.
                    var t = if (ab2 > 1e-6f) ((pcx - ax) * abx + (pcy - ay) * aby) / ab2 else 0f
                    t = t.coerceIn(0f, 1f)
                    val dx = (pcx - ax) - t * abx; val dy = (pcy - ay) - t * aby
                    val a = ((1f - smoothstep(headScale - 0.75f, headScale + 0.75f, sqrt(dx * dx + dy * dy))) * 255f).toInt()
                    val mi = row + xx
                    if (a > mask[mi]) mask[mi] = a
                }
            }
            s++
        }
        // The liner tint is the lipstick colour darkened to 55%, multiplied in at up to 0.45 of op
        // where coverage is full.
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
                val nr = cMultiply(((p shr 16) and 0xFF) / 255f, cr, a)
                val ng = cMultiply(((p shr 8) and 0xFF) / 255f, cg, a)
                val nb = cMultiply((p and 0xFF) / 255f, cb, a)
                rgb[i] = (to8(nr) shl 16) or (to8(ng) shl 8) or to8(nb)
            }
        }
    }

    // Mesh only: drawn when the eye feature and the eyeshadow texture are loaded.
    private fun drawEyeshadow(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        if (MESH_MAKEUP) {
            val md = makeupMesh
            val tex = eyeshadowTex
            if (md != null && md.feature(1) != null && tex != null) drawEyeshadowMesh(rgb, w, h, snap, md, tex, color, op)
        }
    }

    // ── Eyeshadow ─────────────────────────────────────────────────────────
    // The texture's red, green and blue channels weight the base, mid and
    // crease colors; alpha scales the overall coverage.
    private fun drawEyeshadowMesh(
        rgb: IntArray, w: Int, h: Int,
        snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh, tex: MakeupTexture, color: Int, op: Float
    ) {
        // Every pixel position read below comes from this projection into meshXy.
        MeshRaster.project(snap.xy, w, h, meshXy)
        val sR = ((color shr 16) and 0xFF) / 255f
        val sG = ((color shr 8)  and 0xFF) / 255f
        val sB = ( color         and 0xFF) / 255f
        // Optional two-tone gradient: the crease uses the graded second color,
        // or the base color at 65% brightness when none is set.
        val crease = eyeshadowColor2?.let {
            gradedTint(it)
        }
        // Example without a second tone: base (0.8, 0.4, 0.2) gives crease (0.52, 0.26, 0.13) and
        // mid (0.66, 0.33, 0.165).
        val cR = crease?.let { (it ushr 16 and 0xFF) / 255f } ?: (sR * 0.65f)
        val cG = crease?.let { (it ushr 8 and 0xFF) / 255f } ?: (sG * 0.65f)
        val cB = crease?.let { (it and 0xFF) / 255f } ?: (sB * 0.65f)
        // Mid color halfway between base and crease.
        val mR = (sR + cR) * 0.5f; val mG = (sG + cG) * 0.5f; val mB = (sB + cB) * 0.5f
        // Colors darker than the skin reference blend with multiply, lighter
        // ones with soft-light.
        val skinLum = skinRef()
        // Luma here uses 0.30/0.59/0.11 weights on sRGB values and is compared with the skin
        // reference, so the same colour can switch blend mode as skinRef changes.
        val srcDark = (0.3f * sR + 0.59f * sG + 0.11f * sB) < skinLum
        val midDark = (0.3f * mR + 0.59f * mG + 0.11f * mB) < skinLum
        val crDark  = (0.3f * cR + 0.59f * cG + 0.11f * cB) < skinLum
        val wantShim = eyeshadowShimmer > 0f && !suppressShimmer
        val shimAmt = eyeshadowShimmer                  // 0 = off
        val lowFx = meshLowFx; val st = softStep

        // Features 1 and 2 are the two eyes; a missing one is skipped.
        for (f in EYE_FEATURES) {
            val subr = mesh.feature(f) ?: continue
            // Head yaw shifts the shimmer highlight center along u.
            val yawK = if (snap.hasPose)
                (snap.headYaw / 45f).coerceIn(-1f, 1f) * 0.06f else 0f
            // Highlight centre in texture u: 0.29 for feature 1 and 0.71 for the other, shifted by
            // up to 0.06 with head yaw, reached at 45 degrees.
            val cxBase = (if (f == 1) 0.29f else 0.71f) + yawK
            val xy = meshXy
            val uv = mesh.uv
            val tris = mesh.tris
            val triCount = tris.size / 3
            // Signed sum of screen area times UV area over the whole mesh; its
            // sign tells whether the projection is mirrored against the texture.
            var orient = 0f
            // The orientation total is the same for both features but is recomputed for each.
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
                if (area < 1e-6f) continue
                val inv = 1f / area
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
                    // Example: softStep 2 with minX 7 gives 6, so block origins stay on even
                    // coordinates and neighbouring triangles share one grid.
                    minX = minX / st * st
                    minY = minY / st * st
                }
                var py0 = minY
                while (py0 <= maxY) {
                    val half = st * 0.5f
                    // Edge tests and the texture fetch use the block centre, and the whole block
                    // takes the result of that single sample.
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
                            if (ta > 0.004f) {
                                val tr = (texel ushr 16 and 0xFF) / 255f
                                val tg = (texel ushr 8 and 0xFF) / 255f
                                val tb = (texel and 0xFF) / 255f
                                val tSum = tr + tg + tb
                                if (tSum > 0.004f) {
                                    // Coverage is texture alpha times the summed RGB (capped at 1)
                                    // times op, and the three weights split it by each channel's
                                    // share. Example: texel (255, 0, 0, 255) with op 0.45 gives w1
                                    // 0.45 for the base colour and nothing for mid or crease.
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
                                        val gate = smoothstep(0.86f, 0.92f, hash01(gx, gy, 11))
                                        if (gate > 0f) {
                                            // The twinkle phase advances 0.35 rad per draw call
                                            // plus a fixed per-cell offset, so each glint cycles
                                            // about every 18 frames.
                                            val tw = sin(frameCounter * 0.35f + hash01(gx, gy, 13) * 6.2832f) * 0.5f + 0.5f
                                            val d = (u - cxBase) / 0.06f
                                            // Gaussian boost of up to 1.8 at the highlight centre,
                                            // falling to about 1.29 at 0.06 u away.
                                            val boost = exp(-d * d) * 0.8f + 1f
                                            sparkle = hash01(gx, gy, 17) * tw * 0.5f * shimAmt * a * boost * gate
                                            val hue = hash01(gx, gy, 19)
                                            warm = if (hue > 0.5f) (hue - 0.5f) * 2f * 0.4f else 0f
                                        }
                                    }
                                    val yEnd = min(py0 + st, h)
                                    val xEnd = min(px0 + st, w)
                                    for (yy in py0 until yEnd) {
                                        for (xx in px0 until xEnd) {
                                            val idx = yy * w + xx
                                            val p = rgb[idx]
                                            var r = (p ushr 16 and 0xFF) / 255f
                                            var g = (p ushr 8 and 0xFF) / 255f
                                            var b = (p and 0xFF) / 255f
                                            // The blends stack in the order base, mid, crease,
                                            // each reading the previous result.
                                            if (w1 > 0.002f) {
                                                r = if (srcDark) cMultiply(r, sR, w1) else cSoftLight(r, sR, w1)
                                                g = if (srcDark) cMultiply(g, sG, w1) else cSoftLight(g, sG, w1)
                                                b = if (srcDark) cMultiply(b, sB, w1) else cSoftLight(b, sB, w1)
                                            }
                                            if (w2 > 0.002f) {
                                                r = if (midDark) cMultiply(r, mR, w2) else cSoftLight(r, mR, w2)
                                                g = if (midDark) cMultiply(g, mG, w2) else cSoftLight(g, mG, w2)
                                                b = if (midDark) cMultiply(b, mB, w2) else cSoftLight(b, mB, w2)
                                            }
                                            if (w3 > 0.002f) {
                                                r = if (crDark) cMultiply(r, cR, w3) else cSoftLight(r, cR, w3)
                                                g = if (crDark) cMultiply(g, cG, w3) else cSoftLight(g, cG, w3)
                                                b = if (crDark) cMultiply(b, cB, w3) else cSoftLight(b, cB, w3)
                                            }
                                            // The glint is added last, after the shadow colours,
                                            // so it stays bright over dark shadow.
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

    /**
     * Alpha-weighted 32-bin luma histogram (8 byte values per bin) for drawBrowsMesh, cleared for
     * each brow.
     */
    private val meshHist = FloatArray(32)

    /**
     * Rasterizes blush features 3 and 4 through the texture and multiplies the blush colour into
     * the frame in linear light. Strength depends only on the texture's alpha and red channel.
     */
    private fun drawBlushMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
        tex: MakeupTexture, color: Int, op: Float
    ) {
        MeshRaster.project(snap.xy, w, h, meshXy)
        val cr = (color ushr 16 and 0xff) / 255f
        val cg = (color ushr 8 and 0xff) / 255f
        val cb = (color and 0xff) / 255f
        val lowFx = meshLowFx
        val step = softStep
        for (feature in BLUSH_FEATURES) {
            val triIdx = mesh.feature(feature) ?: continue
            val xy = meshXy
            val uv = mesh.uv
            val tris = mesh.tris

            // overall winding of screen space relative to uv space
            var orient = 0f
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

                // sample on a coarse grid of step x step blocks
                if (step > 1) {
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
                            val u = (e0 * au + e1 * bu + e2 * cu) * invArea
                            val v = (e0 * av + e1 * bv + e2 * cv) * invArea
                            val texel = if (lowFx) {
                                MeshRaster.nearestFetchArgb(tex, u, v)
                            } else {
                                MeshRaster.bilinearFetchArgb(tex, u, v)
                            }
                            val alpha = (texel ushr 24 and 0xff) / 255f
                            if (alpha > 0.004f) {
                                // tanh softens the ramp: alpha 1 with red 1 gives tanh(1.75),
                                // about 0.94, times op, while weak texels stay nearly linear.
                                val strength = tanh(alpha * ((texel ushr 16 and 0xff) / 255f) * 1.75f) * op
                                if (strength > 0.002f) {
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

    // Mesh only: drawn when the brow feature and the brow texture are loaded.
    private fun drawBrows(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        if (MESH_MAKEUP) {
            val md = makeupMesh
            val tex = browTex
            if (md != null && md.feature(5) != null && tex != null) drawBrowsMesh(rgb, w, h, snap, md, tex, color, op)
        }
    }

    /**
     * Makes two passes per brow feature. The first builds a histogram of frame luma under the brow
     * texture. The second tints with a weight that fades between that histogram's 40th and 70th
     * percentiles, so darker pixels take most of the colour and brighter skin little. Every pixel
     * is sampled, whatever softStep and meshLowFx say.
     */
    private fun drawBrowsMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
        tex: MakeupTexture, color: Int, op: Float
    ) {
        MeshRaster.project(snap.xy, w, h, meshXy)
        val cr = (color ushr 16 and 0xff) / 255f
        val cg = (color ushr 8 and 0xff) / 255f
        val cb = (color and 0xff) / 255f
        // Target luma on the 0..255 scale, compared with the histogram percentiles to choose
        // between multiply and soft light.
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
                    val half = 0.5f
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
                                val pix = rgb[py * w + px]
                                // Byte luma shifted right by 3 gives 32 bins of 8 values each.
                                val bin = ((
                                    (pix ushr 16 and 0xff) * 0.3f +
                                        (pix ushr 8 and 0xff) * 0.59f +
                                        (pix and 0xff) * 0.11f
                                    ).toInt() shr 3).coerceIn(0, 31)
                                meshHist[bin] += alpha
                                total += alpha
                            }
                        }
                    }
                }
            }
            // Less than 2 units of accumulated alpha means too little brow coverage for reliable
            // percentiles, so that brow is skipped.
            if (total < 2f) continue

            // pass 2: tint, fading out on skin brighter than the brow hairs
            val lo = histPercentileByte(meshHist, total, 0.4f)
            // hi is kept at least 8 byte levels above lo so the fade band cannot collapse.
            val hi = max(histPercentileByte(meshHist, total, 0.7f), 8f + lo)
            // A tint darker than the 40th percentile multiplies; otherwise soft light is used.
            val darker = targetLuma < lo
            xy = meshXy
            uv = mesh.uv
            tris = mesh.tris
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
                    val half = 0.5f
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
                                // Example: with lo 60 and hi 100, a pixel of luma 80 sits halfway
                                // (smoothstep 0.5), so its weight is half of alpha times op.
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
        // Box padding covers the feather plus 2 px; faceWpx 200 makes the feather 1.5 + 1.6 = 3.1
        // px.
        val bb = bboxOf(outer, lp + 2f, w, h) ?: return

        val inner = ArrayList<PointF>(INNER_LIPS.size); for (i in INNER_LIPS) inner.add(pt(snap, i))
        val op2 = smoothRing(outer); val ip2 = smoothRing(inner)
        scratchPath.rewind()
        // Even-odd fill leaves the inner mouth contour unpainted.
        scratchPath.fillType = Path.FillType.EVEN_ODD
        for ((k, p) in op2.withIndex()) { if (k == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y) }
        scratchPath.close()
        for ((k, p) in ip2.withIndex()) { if (k == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y) }
        // Slot 0 gives the lip mask its own history in stabilizeMask.
        scratchPath.close(); rasterMask(scratchPath, lp, bb, null, 0)

        // The 85th percentile of luma under the lip mask is passed to lightThin, so colour thins
        // only on pixels bright for this region.
        val p85l = maskP85(rgb, w, bb)

        // Pre-convert target to scene-linear (constant over the region).
        val tr = s2l(((color ushr 16) and 255) / 255f); val tg = s2l(((color ushr 8) and 255) / 255f)
        val tb = s2l((color and 255) / 255f); val style = lipStyle
        // gl packs the gloss gain, the centroid, the mean radius and the highlight direction; d
        // below is distance from the centroid in units of that mean radius.
        val gl = lipGloss(snap, outer); val cx = gl[1]; val cy = gl[2]; val rr = gl[3]

        for (y in 0 until bb.h) {
            val mi = bb.w * y; val row = (bb.y0 + y) * w + bb.x0
            for (x in 0 until bb.w) {
                val am = (maskPx[mi + x] ushr 24) and 0xFF; if (am == 0) continue
                val px = bb.x0 + x; val py = bb.y0 + y
                val d = Math.hypot((px - cx).toDouble(), (py - cy).toDouble()).toFloat() / rr
                // Style shaping by d: ombre runs from 0.6 at the centre to 1 at d 0.727 and
                // beyond; blurred is 1 up to d 0.45 and 0 from d 1.05; full is 1.15 inside d 0.55,
                // easing to 1 at d 1.
                val shape = if (style == "ombre") clamp01(0.6f + 0.55f * Math.min(d, 1.2f))
                    else if (style == "blurred") 1f - smoothstep(0.45f, 1.05f, d)
                    else { val eb = smoothstep(0.55f, 1.0f, d); 1f + 0.15f * (1f - eb) }
                val alphaN = (am / 255f) * op * shape; if (alphaN <= 0f) continue
                val s = rgb[row + x]
                val r = ((s ushr 16) and 255) / 255f; val g = ((s ushr 8) and 255) / 255f; val b = (s and 255) / 255f
                val lum = lum(r, g, b)
                // Coverage after lightThin is capped at 1, since the full style's shape of up to
                // 1.15 can push alphaN above op.
                val alphaMask = (alphaN * lightThin(lum, p85l)).coerceAtMost(1f)
                // Gloss coverage uses the mask alpha and op, but not the style shape.
                val gg = glossAt(gl, px, py, (am / 255f) * op)
                val lr2 = s2l(r); val lg2 = s2l(g); val lb2 = s2l(b)
                val Y = lum709(lr2, lg2, lb2)
                // The target chroma is set to the source pixel's own linear luminance and then
                // re-saturated toward the target, so the shading under the lipstick remains.
                val t0 = floatArrayOf(tr, tg, tb); setLum(t0, Y, true); reanchorSat(t0, tr, tg, tb, Y, true)
                rgb[row + x] = lipPixel(lr2, lg2, lb2, t0, alphaMask, gg)
            }
        }
        // Non-blurred styles add the liner on top of the finished lip colour.
        if (style != "blurred") drawLipLiner(rgb, w, h, outer, cx, cy, color, op)
    }

    /** The finish's gloss setup, shared by both lip paths: gain (0 for "matte" and the blurred
     *  style), the outer contour's centroid x and y, mean radius, and the highlight direction. */
    private fun lipGloss(snap: FaceLandmarks.FaceSnapshot, outer: List<PointF>): FloatArray {
        // Gloss gain is 0 for matte, 1.25 for gloss and 0.5 for any other finish; the blurred
        // style forces it to 0.
        val finish = lipFinish; val ggain = if (finish=="matte") 0f else if (finish=="gloss") 1.25f else 0.5f
        val fGl = if (lipStyle == "blurred") 0f else ggain
        val cx = outer.map { it.x }.average().toFloat(); val cy = outer.map { it.y }.average().toFloat()
        var radiusSum = 0f; for (p in outer) radiusSum += Math.hypot((p.x - cx).toDouble(), (p.y - cy).toDouble()).toFloat()
        val rr = Math.max(1f, radiusSum / outer.size)
        // Highlight direction, tilted by head yaw when the pose is known.
        var hdx = -0.4f; var hdy = -0.5f; var hdz = 0.78f
        if (snap.hasPose) hdx += (snap.headYaw * 0.010f).coerceIn(-0.5f, 0.5f)
        val hn = Math.sqrt((hdx * hdx + hdy * hdy + hdz * hdz).toDouble()).toFloat()
        // Example without pose: (-0.4, -0.5, 0.78) has length about 1.009, so normalizing changes
        // it little. A yaw of 30 degrees adds 0.3 to x before normalizing.
        hdx /= hn; hdy /= hn; hdz /= hn
        return floatArrayOf(fGl, cx, cy, rr, hdx, hdy, hdz)
    }

    /** The gloss highlight at pixel (px, py) under lip coverage cov (op included); 0 without gloss. */
    private fun glossAt(gl: FloatArray, px: Int, py: Int, cov: Float): Float {
        val fGl = gl[0]; val cx = gl[1]; val cy = gl[2]; val rr = gl[3]; val hdx = gl[4]; val hdy = gl[5]; val hdz = gl[6]
        var gg = 0f
        // Treats the lips as a dome: the normal at (ex, ey) is (ex, ey, 1.3) normalized. spec is
        // the sixth power of its dot product with the highlight direction, and fres grows toward
        // the rim. At the centre, ndh equals hdz (about 0.77 without pose), spec is about 0.21 and
        // fres 0; microN varies from 0.65 to 1.35.
        if (fGl > 0f) { val ex = (px - cx) / rr; val ey = (py - cy) / rr; val ez = Math.sqrt((ex * ex + ey * ey + 1.3f * 1.3f).toDouble()).toFloat(); val ndh = (ex/ez*hdx + ey/ez*hdy + 1.3f/ez*hdz).coerceAtLeast(0f); val ndh2 = ndh*ndh; val spec = ndh2*ndh2*ndh2; val rim = 1f - (1.3f/ez); val fres = rim*rim*rim
            val microN = 0.65f + 0.70f * valNoise(ex * 14f, ey * 3f); gg = fGl * (0.55f * spec * microN + 0.18f * fres) * cov }
        return gg
    }

    /** A lip pixel for both lip paths: linear (lR, lG, lB) moved toward the target t by a, then
     *  lifted by the gloss gg, packed to 0xRRGGBB. */
    private fun lipPixel(lR: Float, lG: Float, lB: Float, t: FloatArray, a: Float, gg: Float): Int {
        // Example: linear channel 0.2, target 0.5 and a 0.6 give 0.38; gloss 0.1 then lifts it to
        // 0.38 + 0.1*0.62 = 0.442 before sRGB encoding.
        var nr = lR + (t[0] - lR) * a; var ng = lG + (t[1] - lG) * a; var nb = lB + (t[2] - lB) * a
        if (gg > 0f) { nr += gg * (1f - nr); ng += gg * (1f - ng); nb += gg * (1f - nb) }
        return (to8(l2s(nr)) shl 16) or (to8(l2s(ng)) shl 8) or to8(l2s(nb))
    }

    /** Mesh lipstick: the lip feature is rasterised through the style's texture, whose alpha scales
     *  the coverage; each pixel takes the target chroma at its own luminance in scene-linear, as the
     *  contour path does, with the finish's gloss highlight, and non-blurred styles get the mesh lip liner. */
    private fun drawLipsMesh(
        rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, mesh: MakeupMesh,
        tex: MakeupTexture, color: Int, op: Float
    ) {
        val sel = mesh.feature(0) ?: return
        MeshRaster.project(snap.xy, w, h, meshXy)
        val tr = s2l(((color ushr 16) and 255) / 255f); val tg = s2l(((color ushr 8) and 255) / 255f)
        val tb = s2l((color and 255) / 255f)
        val lowFx = meshLowFx; val step = softStep; val t = FloatArray(3)
        val outer = ArrayList<PointF>(OUTER_LIPS.size); for (i in OUTER_LIPS) outer.add(pt(snap, i))
        val gl = lipGloss(snap, outer)
        // The callback paints a step x step block starting at (px, py), clipped to the frame,
        // using the colour computed from that cell's UV.
        MeshRaster.rasterize(meshXy, mesh.uv, mesh.tris, sel, w, h, step) { px, py, u, v ->
            val texel = if (lowFx) MeshRaster.nearestFetchArgb(tex, u, v) else MeshRaster.bilinearFetchArgb(tex, u, v)
            // Unlike the contour path there is no lightThin and no style shape here; the style
            // comes only from the chosen texture.
            val a = ((texel ushr 24) and 0xFF) / 255f * op
            if (a > 0.002f) for (yy in py until min(py + step, h)) for (xx in px until min(px + step, w)) {
                val idx = yy * w + xx; val s = rgb[idx]
                val lR = s2l(((s ushr 16) and 255) / 255f); val lG = s2l(((s ushr 8) and 255) / 255f); val lB = s2l((s and 255) / 255f)
                val y = lum709(lR, lG, lB)
                // t is reused for every pixel: it is reloaded with the linear target, set to the
                // pixel's luminance and re-saturated.
                t[0] = tr; t[1] = tg; t[2] = tb; setLum(t, y, true); reanchorSat(t, tr, tg, tb, y, true)
                rgb[idx] = lipPixel(lR, lG, lB, t, a, glossAt(gl, xx, yy, a))
            }
        }
        // lipLinerMesh overwrites the sdfX/sdfY scratch and maskPx; draw has already finished the
        // eyeliner that used them.
        if (lipStyle != "blurred") lipLinerMesh(rgb, w, h, snap, color, op)
    }

    /** Lip liner: strokes the outer lip ring, pulled toward the lip centre by half the stroke
     *  width, and multiplies a darkened tint (0.55 × color) into the pixels at 0.45 × op. */
    private fun drawLipLiner(rgb: IntArray, w: Int, h: Int, outer: List<PointF>, cx: Float, cy: Float, color: Int, op: Float) {
        // Stroke width is faceScale(0.012, 0.006) but at least 1.5 px, and the feather is 1 px
        // plus 0.3% of the frame width. faceWpx 200 on a 1000 px wide frame gives width 2.4 and
        // feather 4.
        val width = Math.max(1.5f, faceScale(0.012f, 0.006f))
        val lp = 1f + fw * 0.003f
        val mit = 0.5f * width
        val ring = ArrayList<PointF>(outer.size)
        for (p in outer) {
            val dx = cx - p.x; val dy = cy - p.y
            val nLen = Math.max(0.001f, Math.hypot(dx.toDouble(), dy.toDouble()).toFloat())
            ring.add(PointF(p.x + (dx / nLen) * mit, p.y + (dy / nLen) * mit))
        }
        val bbP = bboxOf(ring, width + lp + 2f, w, h) ?: return
        scratchPath.rewind(); scratchPath.fillType = Path.FillType.WINDING
        for ((k, p) in ring.withIndex()) { if (k == 0) scratchPath.moveTo(p.x, p.y) else scratchPath.lineTo(p.x, p.y) }
        // Slot -1: the liner mask is not smoothed across frames.
        scratchPath.close(); rasterMask(scratchPath, lp, bbP, null, -1, width)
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
        // EAR_0 goes with IRIS0 and blinkRight, EAR_1 with IRIS1 and blinkLeft; mask slots 1 and 2
        // keep each eye's history apart.
        val r0 = EAR_0; val r1 = EAR_1
        drawOneIris(rgb, w, h, snap, color, op * eyeVisibleGate(snap, r0, r1), IRIS0_C, IRIS0_RING, EYE_RING_0, r0, snap.blinkRight, 1)
        drawOneIris(rgb, w, h, snap, color, op * eyeVisibleGate(snap, r1, r0), IRIS1_C, IRIS1_RING, EYE_RING_1, r1, snap.blinkLeft, 2)
    }

    private fun drawOneIris(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float, center: Int, ring: IntArray, eyeRing: IntArray, ear: IntArray, blinkSide: Float, slot: Int) {
        val c = pt(snap, center); var ir = 0f
        for (i in ring) { val p = pt(snap, i); ir += Math.hypot((p.x - c.x).toDouble(), (p.y - c.y).toDouble()).toFloat() }
        // Mean iris radius from the centre to the four ring landmarks; under 2 px the iris is too
        // small to recolour.
        ir /= ring.size; if (ir < 2f) return
        val openG = eyeOpenGate(snap, ear, blinkSide) * op; if (openG <= 0f) return
        // Example with radius 10: the pupil radius is 4.2 and the box half-size 12.5. Colour fades
        // in from 3.36 to 4.2, stays full out to 9.2, and fades to 0 at 10.
        val pupilR = ir * 0.42f; val limbus = ir * 1.25f
        val bb = bboxOf(listOf(PointF(c.x - limbus, c.y - limbus), PointF(c.x + limbus, c.y + limbus)), 0f, w, h) ?: return
        // The mask is the eye-opening outline feathered by 0.12 of the iris radius, so iris pixels
        // under the lids stay untouched.
        rasterMask(pathOf(snap, eyeRing), ir * 0.12f, bb, null, slot)
        // Pre-linear target eye color (constant over the region — hoisted out of the loop).
        val tR = s2l(((color ushr 16) and 255) / 255f); val tG = s2l(((color ushr 8) and 255) / 255f); val tB = s2l((color and 255) / 255f)
        for (y in 0 until bb.h) {
            val mi = bb.w * y; val py = bb.y0 + y; val row = py * w + bb.x0
            for (x in 0 until bb.w) {
                val a = (maskPx[mi + x] ushr 24) and 0xFF; if (a == 0) continue
                val px = bb.x0 + x
                val d = Math.hypot((px - c.x).toDouble(), (py - c.y).toDouble()).toFloat()
                val cov = smoothstep(ir, ir * 0.92f, d); if (cov <= 0f) continue
                val inRing = smoothstep(pupilR * 0.8f, pupilR, d)
                val s = rgb[row + x]
                val r = ((s ushr 16) and 255) / 255f; val g = ((s ushr 8) and 255) / 255f; val b = (s and 255) / 255f
                // Pixels with luma of 0.92 or more get no colour, fading in from 0.80, so very
                // bright spots inside the iris stay as they are.
                val sclera = 1f - smoothstep(0.80f, 0.92f, lum(r, g, b))
                val coverage = cov * inRing * sclera * (a / 255f) * openG
                if (coverage <= 0f) continue
                // Recolor in scene-linear: target chroma at the source luminance, blended by coverage.
                val lR = s2l(r); val lG = s2l(g); val lB = s2l(b)
                val Y = lum709(lR, lG, lB)
                val t = floatArrayOf(tR, tG, tB); setLum(t, Y, true); reanchorSat(t, tR, tG, tB, Y, true)
                rgb[row + x] = (to8(l2s(lR + (t[0]-lR)*coverage)) shl 16) or (to8(l2s(lG + (t[1]-lG)*coverage)) shl 8) or to8(l2s(lB + (t[2]-lB)*coverage))
            }
        }
    }

    /** Eye aspect ratio: the two vertical apertures over twice the corner span; a collapsed eye width returns 0. */
    private fun earOf(snap: FaceLandmarks.FaceSnapshot, e: IntArray): Float {
        // e[0] and e[3] are the corners; (e[1], e[5]) and (e[2], e[4]) are the vertical pairs.
        // Example: apertures of 10 and 10 over a 40 px span give 20/80 = 0.25, which eyeOpenGate
        // treats as fully open.
        val p0 = pt(snap, e[0]); val p1 = pt(snap, e[1]); val p2 = pt(snap, e[2])
        val p3 = pt(snap, e[3]); val p4 = pt(snap, e[4]); val p5 = pt(snap, e[5])
        val v = Math.hypot((p1.x - p5.x).toDouble(), (p1.y - p5.y).toDouble()).toFloat() + Math.hypot((p2.x - p4.x).toDouble(), (p2.y - p4.y).toDouble()).toFloat()
        val hH = Math.hypot((p0.x - p3.x).toDouble(), (p0.y - p3.y).toDouble()).toFloat()
        if (hH < 0.001f) return 0f
        return v / (2f * hH)
    }

    /** Openness gate: from the blink blend shape when available, else from the eye aspect ratio. */
    private fun eyeOpenGate(snap: FaceLandmarks.FaceSnapshot, ear: IntArray, blink: Float): Float {
        // Blink blend 0.35 or less is fully open and 0.6 or more closed. Without blend shapes, an
        // aspect ratio of 0.20 or less is closed and 0.25 or more open.
        if (snap.hasBlend) return 1f - smoothstep(0.35f, 0.6f, blink)
        return smoothstep(0.20f, 0.25f, earOf(snap, ear))
    }

    /** Mouth opening (inner lip gap) relative to the forehead-to-chin distance; 0 for a degenerate face. */
    private fun jawOpenGeo(snap: FaceLandmarks.FaceSnapshot): Float {
        // Example: a 6 px lip gap on a 300 px forehead-to-chin distance gives 0.02, which the
        // teeth gate (0.014 to 0.035) maps to about 0.2.
        val upper = pt(snap, 13); val lower = pt(snap, 14)
        val top = pt(snap, 10); val chin = pt(snap, 152)
        val faceH = Math.hypot((chin.x - top.x).toDouble(), (chin.y - top.y).toDouble()).toFloat()
        if (faceH < 1f) return 0f
        return Math.hypot((lower.x - upper.x).toDouble(), (lower.y - upper.y).toDouble()).toFloat() / faceH
    }

    /** Fades an eye out as its corner span shrinks relative to the other eye's (head turned away). */
    private fun eyeVisibleGate(snap: FaceLandmarks.FaceSnapshot, mine: IntArray, other: IntArray): Float {
        // Example: spans of 30 and 60 give ratio 0.5 and a gate of about 0.26; a ratio of 0.4 or
        // less hides the eye, and 0.7 or more shows it fully. A collapsed other eye returns 1.
        val span = cornerSpan(snap, mine)
        val otherSpan = cornerSpan(snap, other)
        if (otherSpan < 1f) return 1f
        return smoothstep(0.4f, 0.7f, span / otherSpan)
    }

    private fun cornerSpan(snap: FaceLandmarks.FaceSnapshot, ear: IntArray): Float {
        val p0 = pt(snap, ear[0]); val p3 = pt(snap, ear[3])
        return Math.hypot((p3.x - p0.x).toDouble(), (p3.y - p0.y).toDouble()).toFloat()
    }

    /** Opacity of the centreline last built by buildLinerCenterline (0 when nothing is drawn). */
    private var linerGate = 0f

    /** Stroke shape: wing | classic | tightline. */
    @Volatile var eyelinerStyle = "classic"
    // signed-distance eyeliner: reused scratch (no per-frame allocation)
    private val sdfCx = FloatArray(12)
    /**
     * Centres and half-widths per lash point, plus one entry for the wing tip; 12 entries fit lash
     * arrays of up to 11 points.
     */
    private val sdfCy = FloatArray(12)
    private val sdfHw = FloatArray(12)
    /**
     * Flattened centreline samples, 4 per segment plus the end point: 9 lash points give 33
     * samples, or 37 with the wing. lipLinerMesh also fills sdfX and sdfY.
     */
    private val sdfX = FloatArray(64)
    private val sdfY = FloatArray(64)
    private val sdfW = FloatArray(64)
    /**
     * Per-segment y extents padded by the stroke reach, filled by eyelinerOneSdf for its per-row
     * culling.
     */
    private val sdfSegLo = FloatArray(64)
    private val sdfSegHi = FloatArray(64)
    /**
     * Indices of the segments that can reach the current row.
     */
    private val sdfActive = IntArray(64)
    // ====================================================================
    //  BLUSH
    // ====================================================================
    private fun drawBlush(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        // mesh path, used only when the blush feature and its texture are loaded
        if (MESH_MAKEUP) {
            val md = makeupMesh
            val tex = blushTex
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
            // A square with the larger semi-axis as half-side contains the ellipse at any roll.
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
                    if (u * u + v * v >= 1f) continue
                    val px = rgb[row + xx]
                    val pr = (px ushr 16 and 0xFF) / 255f
                    val pg = (px ushr 8 and 0xFF) / 255f
                    val pb = (px and 0xFF) / 255f
                    val l = lum(pr, pg, pb)
                    hist[(l * 31).toInt().coerceIn(0, 31)]++; hwTot++
                }
            }
            // Used as lightThin's lo threshold; -1 when the ellipse covers no pixel, which leaves
            // the skin reference in charge.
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
                    // The falloff is squared: at r 0.5, smoothstep gives 0.5, so alpha is 0.25 of
                    // op.
                    val a = alpha * alpha * op
                    val idx = row + xx
                    val src = rgb[idx]
                    val sr = (src ushr 16 and 0xFF) / 255f
                    val sg = (src ushr 8 and 0xFF) / 255f
                    val sb = (src and 0xFF) / 255f
                    val yb = lum(sr, sg, sb)
                    // Near-white pixels, from luma 0.85 up, get progressively less blush and none
                    // at 1.0.
                    val lt = smoothstep(0.85f, 1.0f, yb)         // 0 dark .. 1 near-white
                    val aOut = a * ((1f - lt) * lightThin(yb, p85Region))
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
        // Mean of the landmark positions, in pixels.
        var sx = 0f; var sy = 0f
        for (i in idx) { val p = pt(snap, i); sx += p.x; sy += p.y }
        return PointF(sx / idx.size, sy / idx.size)
    }

    private fun drawEyeliner(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, color: Int, op: Float) {
        // MESH_MAKEUP selects the signed-distance stroke; the ribbon path uses mask slots 7 and 8.
        if (MESH_MAKEUP) {
            // each eye is scaled by its own visibility gate
            val eAnchor = EAR_0; val eOther = EAR_1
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
        linerGate = 0f
        // per-eye open gate scales the opacity; nearly closed eyes draw nothing
        val openGate = eyeOpenGate(snap, ear, blink)
        val gOp = openGate * op
        if (gOp <= 0.01f) return 0

        val L = lash.map { pt(snap, it) }
        val n = L.size
        if (n < 3) return 0
        val center = centroidOf(snap, eyeRing)
        val chord = hypot(L[n - 1].x - L[0].x, L[n - 1].y - L[0].y)
        // Lash chords under 6 px are too short to stroke and produce no samples.
        if (chord < 6f) return 0

        // stroke-shape preset (wing | classic | tightline).
        val tight = eyelinerStyle == "tightline"
        // full stroke width, narrowing as the eye closes
        val tip = (if (tight) 0.05f else 0.11f) * chord * (openGate * 0.65f + 0.35f)
        // Tightline moves each centre inward toward the eye centroid by 1.8% of the chord.
        val capInset = if (tight) chord * 0.018f else 0f
        val nSeg = if (eyelinerStyle == "wing") n + 1 else n

        for (i in 0 until n) {
            val s = i.toFloat() / (n - 1)
            val off = (s * 0.7f + 0.3f) * tip   // thickens toward the last lash point
            val ddx = L[i].x - center.x
            val ddy = L[i].y - center.y
            val l0 = max(0.001f, hypot(ddx, ddy))
            val bx = L[i].x - (ddx / l0) * capInset
            val by = L[i].y - (ddy / l0) * capInset
            // Each centre sits half the local thickness outward from its lash point, so the inner
            // edge of the stroke follows the lash line.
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
            // Wing tip: from the last centre, 0.8 of the wing length along the last lash direction
            // plus 0.6 of it outward from the eye centroid, with the wing length 18% of the chord.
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
            // End control points clamp to the first and last centres instead of wrapping, since
            // the stroke is open.
            val y0x = sdfCx[max(0, i - 1)]; val y0y = sdfCy[max(0, i - 1)]
            val y1x = sdfCx[i]; val y1y = sdfCy[i]
            val y2x = sdfCx[i + 1]; val y2y = sdfCy[i + 1]
            val y3x = sdfCx[min(segN, i + 2)]; val y3y = sdfCy[min(segN, i + 2)]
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
                // The half-width is interpolated linearly in t, not along the spline.
                sdfW[q] = sdfHw[i] + t * (sdfHw[i + 1] - sdfHw[i])
                q++
            }
        }
        linerGate = gOp
        // SAMP equals segN*4 + 1, the number of samples written above.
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
        // The gate already includes op, the open gate and, through drawEyeliner, the visibility
        // gate.
        val gate = linerGate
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

        // reach covers the widest half-width plus the 0.75 px antialiasing ramp.
        val reach = maxW + 0.75f
        val pad = reach + 1f
        val bx0 = max(0, floor(minX - pad).toInt())
        val bx1 = min(w - 1, ceil(maxX + pad).toInt())
        val by0 = max(0, floor(minY - pad).toInt())
        val by1 = min(h - 1, ceil(maxY + pad).toInt())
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
            val srcY = qy + 0.5f
            var na = 0
            var rowMinX = Float.MAX_VALUE; var rowMaxX = -Float.MAX_VALUE
            for (ii in 0 until segN) {
                // Segments whose padded y range misses this row are skipped; the remaining ones
                // also bound the row's x range.
                if (srcY < sdfSegLo[ii] || srcY > sdfSegHi[ii]) continue
                sdfActive[na] = ii; na++
                val x1s = min(sdfX[ii], sdfX[ii + 1])
                val x2s = max(sdfX[ii], sdfX[ii + 1])
                if (x1s < rowMinX) rowMinX = x1s
                if (x2s > rowMaxX) rowMaxX = x2s
            }
            if (na == 0) continue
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
                    val tt = if (dot > 1e-6f) ((apx * abx + apy * aby) / dot).coerceIn(0f, 1f) else 0f
                    val ddx = apx - abx * tt
                    val ddy = apy - aby * tt
                    val ds = ddx * ddx + ddy * ddy
                    // The nearest segment wins, and its interpolated half-width sets the stroke
                    // edge at this pixel.
                    if (ds < mD) {
                        mD = ds
                        hwBest = sdfW[ii] + tt * (sdfW[ii + 1] - sdfW[ii]) // interpolated half-width
                    }
                }
                val dist = sqrt(mD)
                // Example: a half-width of 3 gives full coverage within 2.25 px and none beyond
                // 3.75 px, times the gate.
                val coverage = (1f - smoothstep(hwBest - 0.75f, hwBest + 0.75f, dist)) * gate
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
        if (n < 3) return
        val cen = centroidOf(snap, eyeRing)
        val lashLen = hypot(pts[n - 1].x - pts[0].x, pts[n - 1].y - pts[0].y)
        if (lashLen < 6f) return
        val tight = eyelinerStyle == "tightline"
        // Same thickness rule as buildLinerCenterline's tip, but here the outer band is offset by
        // the full depth rather than half of it.
        val depth = (if (tight) 0.05f else 0.11f) * lashLen * (g * 0.65f + 0.35f)
        val pull = if (tight) 0.018f * lashLen else 0f
        // Tightline pulls the line a notch in toward the eye centroid so it hugs the lash line.
        val lashPts: List<PointF> = if (tight) {
            pts.map { p ->
                val vx = p.x - cen.x; val vy = p.y - cen.y
                val m = kotlin.math.max(0.001f, hypot(vx.toDouble(), vy.toDouble()).toFloat())
                PointF(p.x - (vx / m) * pull, p.y - (vy / m) * pull)
            }
        } else pts
        // Outer band: each lash point pushed away from the eye centroid; ramps from 30% of the depth at
        // the first point to full depth at the last.
        val band = lashPts.mapIndexed { i, p ->
            val vx = p.x - cen.x; val vy = p.y - cen.y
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
            poly.add(PointF(tipLash.x + dx / m * flick * 0.8f + ox / mo * flick * 0.6f,
                            tipLash.y + dy / m * flick * 0.8f + oy / mo * flick * 0.6f))
        }
        // Appending the band in reverse closes the ribbon as one polygon, with the wing point, if
        // any, between the two edges.
        for (i in band.indices.reversed()) poly.add(band[i])
        // Feather is 1 + faceScale(0.006, 0.003), 2.2 px at faceWpx 200; the box adds a further 2
        // px.
        val scl = 1f + faceScale(0.006f, 0.003f)
        val bb = bboxOf(poly, 2f + scl, w, h) ?: return
        val path = scratchPath; path.rewind(); path.fillType = Path.FillType.WINDING
        path.moveTo(poly[0].x, poly[0].y)
        for (i in 1 until poly.size) path.lineTo(poly[i].x, poly[i].y)
        path.close()
        // Slots 7 and 8 keep each eye's liner history separate.
        rasterMask(path, scl, bb, null, slot)
        // The region's 85th percentile raises lightThin's threshold, so the liner thins only on
        // pixels bright for this area.
        val p = maskP85(rgb, w, bb)
        val cr = ((color ushr 16) and 0xFF) / 255f; val cg = ((color ushr 8) and 0xFF) / 255f; val cb = (color and 0xFF) / 255f
        var yy = 0
        while (yy < bb.h) {
            var ridx = yy * bb.w; var fidx = (bb.y0 + yy) * w + bb.x0
            for (x in 0 until bb.w) {
                val aI = (maskPx[ridx] ushr 24) and 0xFF
                if (aI != 0) {
                    val px = rgb[fidx]
                    val sr = ((px ushr 16) and 0xFF) / 255f; val sg = ((px ushr 8) and 0xFF) / 255f; val sb = (px and 0xFF) / 255f
                    val lt = lightThin(lum(sr, sg, sb), p)
                    val a = (aI / 255f) * ink
                    val dd = lt * a
                    if (dd > 0f) rgb[fidx] = (to8(cMultiply(sr, cr, dd)) shl 16) or (to8(cMultiply(sg, cg, dd)) shl 8) or to8(cMultiply(sb, cb, dd))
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
        // Nothing is drawn for a non-positive strength or a radius under 1 px.
        if (p <= 0f || rx < 1f || ry < 1f) return
        val maxR = max(rx, ry)
        val bb = bboxOf(listOf(PointF(cx - maxR, cy - maxR), PointF(cx + maxR, cy + maxR)), 0f, w, h) ?: return
        val cs = cos(theta.toDouble()).toFloat(); val sn = sin(theta.toDouble()).toFloat()
        for (yy in 0 until bb.h) {
            val py = bb.y0 + yy; var fidx = py * w + bb.x0
            for (xx in 0 until bb.w) {
                val dx = (bb.x0 + xx) - cx; val dy = py - cy
                // u and v are the pixel offset rotated by theta and divided by rx and ry, so d < 1
                // is inside the ellipse.
                val u = (dx * cs + dy * sn) / rx; val v = (-dx * sn + dy * cs) / ry
                val d = kotlin.math.sqrt((u * u + v * v).toDouble()).toFloat()
                if (d >= 1f) { fidx++; continue }
                val fall = smoothstep(1f, 0f, d)
                val px = rgb[fidx]
                val r = ((px ushr 16) and 0xFF) / 255f; val g = ((px ushr 8) and 0xFF) / 255f; val b = (px and 0xFF) / 255f
                val l = lum(r, g, b); val sk = skinRef()
                // The tone gate ramps from 0 at 0.18 x skinRef to 1 at 0.51 x skinRef and stays at
                // 1 above, so the darkest pixels are left alone.
                val eff = fall * fall * p * smoothstep(sk * 0.18f, sk * 0.51f, l)   // shadows+mids only
                if (eff <= 0f) { fidx++; continue }
                if (burn) {
                    // Burn is at full strength up to luma 0.85 x skinRef and drops to 0.65 of that
                    // from 1.15 x skinRef; red darkens most (0.95) and blue least (0.80).
                    val toneUp = ((1f - smoothstep(0.85f * sk, 1.15f * sk, l)) * 0.35000002f + 0.65f)
                    val dark = eff * toneUp
                    rgb[fidx] = (to8((1f - dark * 0.95f) * r) shl 16) or
                            (to8((1f - dark * 0.88f) * g) shl 8) or to8((1f - dark * 0.80f) * b)
                } else {
                    // Lightening fades out between luma 0.85 and 0.95 and moves red 0.9, green 0.8
                    // and blue 0.6 of the way toward white, times hi.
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
        // Feature 7 darkens; any other feature id lightens.
        val darken = featureId == 7
        val lowFx = meshLowFx
        val step = softStep
        val raster = MeshRaster
        val xy = meshXy
        val uv = mesh.uv
        val tris = mesh.tris
        val triCount = tris.size / 3
        // Overall orientation: screen-space area times UV-space area, summed over every triangle.
        var orient = 0f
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
            if (area < 1e-6f) continue
            val inv = 1f / area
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
                minX = minX / step * step
                minY = minY / step * step
            }
            var yy = minY
            while (yy <= maxY) {
                val half = step * 0.5f
                val sy = yy + half
                var xx = minX
                while (xx <= maxX) {
                    val sx = xx + half
                    val e0 = raster.edgeFn(bx, by, cx, cy, sx, sy)
                    val e1 = raster.edgeFn(cx, cy, ax, ay, sx, sy)
                    val e2 = raster.edgeFn(ax, ay, bx, by, sx, sy)
                    if ((e0 > 0f || e0 == 0f && tl0) && (e1 > 0f || e1 == 0f && tl1) && (e2 > 0f || e2 == 0f && tl2)) {
                        val u = (e0 * au + e1 * bu + e2 * cu) * inv
                        val v = (e0 * av + e1 * bv + e2 * cv) * inv
                        // Only the alpha and red bytes of the fetched texel are read below.
                        val texel = if (lowFx) MeshRaster.nearestFetchArgb(tex, u, v) else MeshRaster.bilinearFetchAR(tex, u, v)
                        val ta = ((texel ushr 24) and 0xFF) / 255f
                        if (ta > 0.004f) {
                            val strength = ta * (((texel ushr 16) and 0xFF) / 255f) * amt
                            // Darkening multiplies toward the fixed contour tint at 0.8 of
                            // strength; lightening is a screen lift at 0.3 of strength. Example:
                            // alpha 1, red 0.5 and amt 0.6 give strength 0.3, dark 0.24 and lift
                            // 0.09.
                            val dark = 0.8f * strength
                            val lift = strength * 0.3f
                            if (darken && dark > 0.002f || !darken && lift > 0.002f) {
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
    private fun drawContour(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        if (MESH_MAKEUP) {
            val cm = makeupMesh
            val ct = contourTex
            if (cm != null && cm.feature(7) != null && ct != null) {      // 7 = contour feature
                drawSculptMesh(rgb, w, h, snap, cm, ct, 7, amt)
                return
            }
        }

        // Fallback: brush strokes.
        val faceLeft = pt(snap, 234); val faceRight = pt(snap, 454)
        // Faces narrower than 8 px are skipped.
        val face = Math.hypot((faceRight.x - faceLeft.x).toDouble(), (faceRight.y - faceLeft.y).toDouble()).toFloat()
        if (face < 8f) return
        val nL = pt(snap, 61); val nR = pt(snap, 291)
        val noseTop = pt(snap, 6); val noseTip = pt(snap, 4)
        val angE = Math.atan2((noseTip.y - noseTop.y).toDouble(), (noseTip.x - noseTop.x).toDouble()).toFloat()
        val dark = amt * 0.20f
        val soft = amt * 0.14f
        // Cheek hollows: brushes placed 45% of the way from each face-edge landmark toward
        // landmarks 61 and 291, elongated along that line with radii of 0.20 and 0.055 of the face
        // width.
        val braL = mid(faceLeft, nL, 0.45f); val braR = mid(faceRight, nR, 0.45f)
        val angL = Math.atan2((nL.y - faceLeft.y).toDouble(), (nL.x - faceLeft.x).toDouble()).toFloat()
        val angR = Math.atan2((nR.y - faceRight.y).toDouble(), (nR.x - faceRight.x).toDouble()).toFloat()
        val ry = face * 0.055f; val rx = face * 0.20f
        softBrush(rgb, w, h, braL.x, braL.y, rx, ry, angL, dark, burn = true)
        softBrush(rgb, w, h, braR.x, braR.y, rx, ry, angR, dark, burn = true)
        val midB = mid(noseTop, noseTip, 0.50f)
        val cs = cos(angE.toDouble()).toFloat(); val sn = sin(angE.toDouble()).toFloat()
        val side = face * 0.038f; val bry = face * 0.022f; val brx = face * 0.08f
        // Offset perpendicular to the line from landmark 6 to landmark 4, on both sides.
        val ox = -sn * side; val oy = cs * side
        softBrush(rgb, w, h, midB.x - ox, midB.y - oy, bry, brx, angE, soft, burn = true)
        softBrush(rgb, w, h, midB.x + ox, midB.y + oy, bry, brx, angE, soft, burn = true)
    }

    private fun drawHighlight(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        if (MESH_MAKEUP) {
            val mesh = makeupMesh
            val tex = highlightTex
            if (mesh?.feature(8) != null && tex != null) {
                drawSculptMesh(rgb, w, h, snap, mesh, tex, 8, amt)
                return
            }
        }
        val faceLeft = pt(snap, 234)
        val faceRight = pt(snap, 454)
        // Same 8 px minimum face width as the contour fallback.
        val faceW = hypot(faceRight.x - faceLeft.x, faceRight.y - faceLeft.y)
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
        // Shift along (sin, -cos) of the face axis by 2% of the face width; for a level face that
        // is straight up.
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
        // Worked gate: a jawOpen blend of 0.14 sits halfway through 0.06..0.22 and gives 0.5 of
        // amt; geometric ratios follow jawOpenGeo's example.
        val gate = amt * (if (snap.hasBlend) smoothstep(0.06f, 0.22f, snap.jawOpen)
                          else smoothstep(0.014f, 0.035f, jawOpenGeo(snap)))
        if (gate <= 0f) return
        val lipPts = INNER_LIPS.map { pt(snap, it) }
        // Feather is 1.5 px plus 0.4% of the frame width; slot 9 keeps the teeth mask history.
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
                // Only bright, low-saturation pixels feed the histogram: luma above 0.25 and
                // saturation under 0.6.
                if (smoothstep(0.25f, 0.5f, l) <= 0f) continue
                val mx = max(r, max(g, b))
                val mn = min(r, min(g, b))
                val sat = if (mx > 0.001f) (mx - mn) / mx else 0f
                if (1f - smoothstep(0.35f, 0.6f, sat) <= 0f) continue
                hist[(l * 31).toInt().coerceIn(0, 31)]++
                count++
            }
        }
        val lo: Float
        val hi: Float
        val even: Boolean
        // At least 24 such pixels are needed for the percentiles; with fewer, no tone evening is
        // applied.
        if (count >= 24) {
            lo = percentile(hist, count, 0.2f)
            hi = percentile(hist, count, 0.8f)
            // Evening needs a spread of more than 0.02 between the 20th and 80th percentiles.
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
                // Weight is mask alpha times the gate times the brightness and low-saturation
                // ramps, so dark or strongly coloured pixels get little or none.
                val k = a / 255f * gate * bright *
                        (1f - smoothstep(0.35f, 0.6f, if (mx > 0.001f) (mx - mn) / mx else 0f))
                if (k <= 0f) continue
                // Pull the yellow cast out of blue, then lift toward white.
                val yellow = (r + g) * 0.5f - b
                // Example: r = g = 0.8 and b = 0.6 give yellow 0.2 and a full ramp, so blue rises
                // to 0.75 before the 18% lift toward white.
                val bNeutral = b + 0.75f * yellow * smoothstep(0.02f, 0.12f, yellow.coerceAtLeast(0f))
                var tr = r + (1f - r) * 0.18f
                var tg = g + (1f - g) * 0.18f
                var tb = bNeutral + (1f - bNeutral) * 0.18f
                if (even) {
                    // Maps the tooth pixel's luma from the measured 20th to 80th percentile band
                    // toward 0.55..0.92, applied at 30% strength as a multiplier.
                    val scale = toneEvenScale(l, lo, hi, 0.55f, 0.92f, 0.3f)
                    tr *= scale
                    tg *= scale
                    tb *= scale
                }
                rgb[idx] = (to8(r + (tr - r) * k) shl 16) or
                        (to8(g + (tg - g) * k) shl 8) or
                        to8(b + (tb - b) * k)
            }
        }
    }

    private fun drawEyeBrighten(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, amt: Float) {
        // Mask slots 10 and 11 keep each sclera's history apart.
        brightenOneSclera(rgb, w, h, snap, amt * eyeVisibleGate(snap, EAR_0, EAR_1), IRIS0_C, IRIS0_RING, EYE_RING_0, EAR_0,
            snap.blinkRight, 10)
        brightenOneSclera(rgb, w, h, snap, amt * eyeVisibleGate(snap, EAR_1, EAR_0), IRIS1_C, IRIS1_RING, EYE_RING_1, EAR_1,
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
        val irisR = sum / ring.size
        if (irisR < 2f) return
        // The box is the eye ring padded by 2 px, and the mask feather is 0.1 of the iris radius.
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
                // Only pixels with luma above 0.35, at full strength from 0.6, are brightened, so
                // darker pixels in the eye opening are left alone.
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
        // CPU counterpart of fillUnderEye: the same centre, offset and extents, followed by a
        // lightening brush.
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
            val v = dy * cosA + -dx * sinA
            if (u < uMin) uMin = u
            if (u > uMax) uMax = u
            if (v < vMin) vMin = v
            if (v > vMax) vMax = v
        }
        val eyeW = uMax - uMin
        // Eyes narrower than 4 px are skipped.
        if (eyeW < 4f) return
        // Offset below the eye, flipped so it points toward the chin.
        var offset = (vMax - vMin) * 0.5f + 0.3f * eyeW
        val chin = pt(snap, 152)
        if (-(chin.x - cx) * sinA + (chin.y - cy) * cosA < 0f) offset = -offset
        val ex = cx - sinA * offset
        val ey = cy + offset * cosA
        val rx = 0.55f * eyeW
        val ry = eyeW * 0.38f
        val reach = max(rx, ry)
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
                // Weight rises with luma from 0.22 to 0.59 of skinRef and is scaled by 0.7 and the
                // squared falloff; at full weight red lifts 12%, green 10% and blue 7% toward
                // white.
                val k = fall * fall * amt * smoothstep(skinRef() * 0.22f, skinRef() * 0.59f, l) * 0.7f
                if (k <= 0f) continue
                rgb[idx] = (to8(r + (r + (1f - r) * 0.12f - r) * k) shl 16) or
                        (to8(g + (g + (1f - g) * 0.1f - g) * k) shl 8) or
                        to8(b + (b + (1f - b) * 0.07f - b) * k)
            }
        }
    }

    private fun drawAccessories(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, acc: AccessorySnap,
                                cf: Float) {
        // Needs a full-frame bitmap because the accessories are drawn in frame coordinates.
        ensureAccScratch(w, h)
        val bitmap = this.bitmap ?: return
        val accCanvas = this.accCanvas ?: return
        val argb = this.argb
        // First pass only measures the union of the accessory bounds.
        accUnion.setEmpty()
        accMeasuring = true
        drawEnabledAccessories(accCanvas, snap, acc)
        accMeasuring = false
        // The union is clamped to the frame; nothing is drawn if it is empty.
        val x0 = floor(accUnion.left).toInt().coerceIn(0, w)
        val y0 = floor(accUnion.top).toInt().coerceIn(0, h)
        val x1 = ceil(accUnion.right).toInt().coerceIn(0, w)
        val y1 = ceil(accUnion.bottom).toInt().coerceIn(0, h)
        val bw = x1 - x0
        val bh = y1 - y0
        if (bw <= 0 || bh <= 0) return
        // Accessory opacity is full at cf 0.67 and above; cf 0.5 gives 0.75, alpha 191.
        accPaint.alpha = ((1.5f * cf).coerceAtMost(1f) * 255f).toInt().coerceIn(0, 255)
        var k = 0
        for (y in y0 until y1) {
            val row = y * w + x0
            for (i in row until row + bw) {
                // Copies only the union box into the bitmap, forcing opaque alpha so the canvas
                // draws over solid pixels.
                argb[k] = rgb[i] or 0xff000000.toInt()
                k++
            }
        }
        bitmap.setPixels(argb, 0, bw, x0, y0, bw, bh)
        // The second pass draws for real. Only pixels inside the union box are read back, so the
        // measuring radius must cover every pixel an accessory can paint.
        drawEnabledAccessories(accCanvas, snap, acc)
        bitmap.getPixels(argb, 0, bw, x0, y0, bw, bh)
        k = 0
        for (y in y0 until y1) {
            val row = y * w + x0
            for (i in row until row + bw) {
                // Strips alpha again to return to the frame's packed RGB format.
                rgb[i] = argb[k] and 0xffffff
                k++
            }
        }
    }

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
    /**
     * Union of the accessory bounds from the measuring pass, in frame pixels.
     */
    private val accUnion = RectF()
    /** Paint for drawing accessory bitmaps. */
    private val accPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Holds the bitmap of each worn accessory for one frame, null for the rest, so both accessory
     * passes see the same set even if the settings change in between.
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

    private fun drawEnabledAccessories(
        cv: Canvas, snap: FaceLandmarks.FaceSnapshot, acc: AccessorySnap) {
        // Call order sets stacking: later accessories paint over earlier ones, and the halo is
        // drawn last.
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
        // Art with zero width is ignored.
        if (img.width <= 0) return
        val w = faceW * widthScale
        // The height keeps the art's aspect ratio.
        val h = w * img.height / img.width
        if (accMeasuring) {
            // radius that covers the art for any rotation.
            val half = Math.hypot(w / 2.0,
                (h * Math.max(topFrac, abs(1f - topFrac))).toDouble()).toFloat() + 2f
            // Example: width 200 from a 400 x 200 bitmap gives height 100. topFrac 0.35 uses 0.65
            // of that height, so the radius is hypot(100, 65) + 2, about 121.
            accUnion.union(anchor.x - half, anchor.y - half,
                anchor.x + half, anchor.y + half)
            return
        }
        // topFrac of the height lies above the anchor and the rest below it, before rotation about
        // the anchor.
        val dst = RectF(-w / 2f, -h * topFrac, w / 2f, h * (1f - topFrac))
        c.save()
        c.translate(anchor.x, anchor.y)
        // save and restore keep this translate and rotate from carrying over to the next
        // accessory.
        c.rotate(angleDeg)
        c.drawBitmap(img, null, dst, accPaint)
        c.restore()
    }

    /** Length of the line from left to right and its roll angle in degrees. */
    private fun faceWidthAngle(left: PointF, right: PointF): Pair<Float, Float> {
        val dx = (right.x - left.x).toDouble()
        val dy = (right.y - left.y).toDouble()
        return Pair(Math.hypot(dx, dy).toFloat(),
            Math.toDegrees(atan2(dy, dx)).toFloat())
    }

    /** Head width from mesh points 127/356, scaled by HEAD_W_K. */
    private fun headWidth(snap: FaceLandmarks.FaceSnapshot): Float {
        // Example: 100 px between the two landmarks with HEAD_W_K 1.22 gives 122 px.
        val l = pt(snap, 127)
        val r = pt(snap, 356)
        return Math.hypot((r.x - l.x).toDouble(), (r.y - l.y).toDouble()).toFloat() * HEAD_W_K
    }

    /** Projects [top] onto the normal of the left-right line through its midpoint. */
    private fun headTopAnchor(left: PointF, right: PointF, top: PointF): PointF {
        // Example: left (0, 100), right (100, 100) and top (60, 20) give midpoint (50, 100),
        // normal (0, 1) and t = -80, so the anchor is (50, 20): centred between the sides at the
        // top's height.
        val mx = (left.x + right.x) / 2f
        val my = (left.y + right.y) / 2f
        val dx = right.x - left.x
        val dy = right.y - left.y
        val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (len < 0.001f) return PointF(mx, top.y) // degenerate line guard
        // unit normal + signed projection onto it
        val nx = -dy / len
        val ny = dx / len
        val t = (top.x - mx) * nx + (top.y - my) * ny
        return PointF(mx + nx * t, my + ny * t)
    }

    private fun drawGlasses(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (w, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        // 1.1 times the face width, anchored at landmark 6 with 35% of the art above it;
        // sunglasses use the same placement.
        drawAccessory(c, img, pt(snap, 6), w, a, 1.1f, 0.35f)
    }

    private fun drawCrown(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val (_, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        // topFrac 1 puts the whole art above landmark 10, its bottom edge on the anchor; the
        // flower crown uses the same placement.
        drawAccessory(c, img, pt(snap, 10), headWidth(snap), a, 1.04f, 1.0f)
    }

    private fun drawCatEars(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        val l = pt(snap, 234)
        val r = pt(snap, 454)
        val crownPt = pt(snap, 10)
        val a = faceWidthAngle(l, r).second
        // 85% of the art sits above the projected head-top anchor; bunny ears use the same anchor
        // at width 1.02.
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
        // 0.62 of the face width at landmark 164, with 30% of the art above it.
        drawAccessory(c, img, pt(snap, 164), w,
            a, 0.62f, 0.30f)
    }

    private fun drawHalo(c: Canvas, snap: FaceLandmarks.FaceSnapshot, img: Bitmap) {
        // With topFrac 4 the art spans from 4 to 3 art heights above landmark 10.
        val (_, a) = faceWidthAngle(pt(snap, 234), pt(snap, 454))
        // topFrac > 1 lifts the art entirely above the anchor
        drawAccessory(c, img, pt(snap, 10), headWidth(snap),
            a, 1.06f, 4.0f)
    }

    fun dispose() {
        // Also recycles the caller-supplied accessory bitmaps, which cannot be drawn after
        // recycling.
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
        // After this, the next draw reallocates the mask and accessory scratch through ensure and
        // ensureAccScratch.
        argb = IntArray(0); maskPx = IntArray(0)
        bw = 0; bh = 0
    }

    private fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v

    /**
     * Deterministic hash of a grid cell and a salt to 0..1 in steps of 1/65536; different salts
     * give unrelated values for the same cell.
     */
    private fun hash01(cx: Int, cy: Int, salt: Int): Float {
        var h = (cx * 1973 + cy * 9277 + salt * 26699) and 0x7fffffff
        h = ((h xor (h ushr 13)) * 1274126177).let { it xor (it ushr 16) }
        return ((h ushr 8) and 0xffff) / 65536f
    }

    /**
     * Weights 0.30/0.59/0.11 applied to the values as given, sRGB for most callers; used for
     * gating and histograms, while recolouring uses lum709 on linear values.
     */
    private fun lum(r: Float, g: Float, b: Float) = 0.30f * r + 0.59f * g + 0.11f * b

    private fun lum709(r: Float, g: Float, b: Float) =
        0.2126f * r + 0.7152f * g + 0.0722f * b

    /**
     * Rounds to the nearest integer and clamps to 0..255: 0.5 gives 128, 1.2 gives 255, and
     * negatives give 0.
     */
    private fun to8(v: Float): Int = (v * 255f + 0.5f).toInt().let {
        if (it < 0) 0 else if (it > 255) 255 else
            it
    }

    companion object {
        // Debug-only: logs the eye/jaw gates every 15 frames.
        @Volatile private var MAKEUP_DEBUG_GATES = false
        // Developer makeup diagnostic grid overlay.
        @Volatile var MAKEUP_DEBUG_GRID = false
        /**
         * Upper lash landmarks per eye; the first and last entries define the chord, the liner
         * thickens toward the last entry, and the wing extends past it.
         */
        private val LASH_UP_0 = intArrayOf(133, 173, 157, 158, 159, 160, 161, 246, 33)
        private val LASH_UP_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263)
        /**
         * Closed eye outlines used for masks, centroids and the under-eye extent.
         */
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)
        /**
         * Six-point sets for earOf; entries 0 and 3 are the corners that cornerSpan also measures.
         */
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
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
        private const val PIXEL_CENTER = 0.5f
        // Mesh feature ids painted with eyeshadow, one per eye.
        private val EYE_FEATURES = intArrayOf(1, 2)

        // Outer lip outline landmarks, traced as a closed loop for the liner.
        private val OUTER_LIPS = intArrayOf(
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409,
            270, 269, 267, 0, 37, 39, 40, 185
        )
        /**
         * Mesh feature ids for the two cheeks and the two brows.
         */
        private val BLUSH_FEATURES = intArrayOf(3, 4)
        private val BROW_FEATURES = intArrayOf(5, 6)
        // Landmark indices for the outer and inner lip contours.
        private val INNER_LIPS = intArrayOf(78,95,88,178,87,14,317,402,318,324,308,415,310,311,312,13,82,81,80,191)
        /**
         * Iris centre and four ring landmarks per eye, from the 468..477 range that requires a
         * 478-point snapshot.
         */
        private val IRIS0_RING = intArrayOf(469,470,471,472); private const val IRIS0_C = 468
        private val IRIS1_RING = intArrayOf(474,475,476,477); private const val IRIS1_C = 473
        /**
         * Cheek landmarks whose centroid and extent place the fallback blush and the highlight
         * brushes.
         */
        private val LEFT_CHEEK = intArrayOf(116, 111, 117, 118, 119, 120, 121, 126, 142)
        private val RIGHT_CHEEK = intArrayOf(345, 340, 346, 347, 348, 349, 350, 355, 371)
        // Contour tint, converted to linear.
        private val CONTOUR_R_LIN: Float = s2lExactStatic(0.545f)
        /**
         * Converted with the companion's own function because the instance lookup tables cannot be
         * used from the companion.
         */
        private val CONTOUR_G_LIN: Float = s2lExactStatic(0.439f)
        private val CONTOUR_B_LIN: Float = s2lExactStatic(0.376f)
        /** Exponential moving average on mask geometry. */
        @Volatile var MASK_EMA = true
        /** Scale from the 127/356 landmark distance to the visual head width. */
        @Volatile var HEAD_W_K = 1.22f
        /**
         * When false, draw uses only the landmark paths: eyeshadow and brows are skipped and
         * eyeliner uses the polygon ribbon. fillGlParams does not read it.
         */
        @Volatile var MESH_MAKEUP = true

        /** sRGB to linear conversion. */
        private fun s2lExactStatic(v: Float): Float {
            // Same decode as s2lExact, without clamping the input.
            if (v <= 0.04045f) return v / 12.92f
            return Math.pow(((v + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
        }
    }
}
