package com.torsarel.video_effects

import android.graphics.Bitmap
import android.util.Log
import java.util.Locale
import kotlin.math.abs

class FaceEffects {

    private var frameCounter = 0

    @Volatile private var eyeColor: Int? = null
    @Volatile private var lipstick: Int? = null
    @Volatile private var eyeshadow: Int? = null
    // Second eyeshadow tone; when non-null the shadow renders as a two-tone blend.
    @Volatile private var eyeshadowColor2: Int? = null
    @Volatile private var blush: Int? = null
    @Volatile private var brows: Int? = null
    @Volatile private var eyeliner: Int? = null
    @Volatile private var contour = 0f
    @Volatile private var highlight = 0f
    @Volatile private var teethWhitening = 0f   // 0 off, 1 full; additionally gated by jaw-open
    @Volatile private var eyeBrightening = 0f    // 0 off, 1 full; sclera brighten

    @Volatile private var underEyeBrightening = 0f // 0 off, 1 full; under-eye band brighten
    @Volatile private var glasses = false
    @Volatile private var crown = false
    @Volatile private var catEars = false
    @Volatile private var glassesBmp: Bitmap? = null
    @Volatile private var crownBmp: Bitmap? = null
    @Volatile private var catEarsBmp: Bitmap? = null
    @Volatile private var sunglasses = false
    @Volatile private var flowerCrown = false
    @Volatile private var partyHat = false
    @Volatile private var bunnyEars = false
    @Volatile private var mustache = false
    @Volatile private var halo = false
    @Volatile private var sunglassesBmp: Bitmap? = null
    @Volatile private var flowerCrownBmp: Bitmap? = null
    @Volatile private var partyHatBmp: Bitmap? = null
    @Volatile var bunnyEarsBmp: Bitmap? = null
    @Volatile var mustacheBmp: Bitmap? = null
    @Volatile var haloBmp: Bitmap? = null
    private var bitmap: Bitmap? = null

    // Frame geometry of the last processed frame.
    private var fw = 0f
    private var fh = 0f
    private var faceWpx = 0f
    private var linerGate = 0f
    private var skinLumaEma = 0f

    // Opacity per effect (0 to 1). Makes colors blend with skin
    @Volatile private var eyeColorOpacity = 0.50f
    @Volatile private var lipstickOpacity = 0.60f
    @Volatile private var eyeshadowOpacity = 0.45f
    @Volatile private var blushOpacity = 0.40f
    @Volatile private var browOpacity = 0.60f
    @Volatile private var eyelinerOpacity = 0.70f

    // Lip finish key; "matte" and "gloss" change the lip blend factors in fillGlParams, never the color.
    @Volatile private var lipFinish = "satin"

    @Volatile var makeupMesh: MakeupMesh? = null

    @Volatile var makeupDebugTex: MakeupTexture? = null

    // Lip textures, one per lip style.
    @Volatile var lipTexFull: MakeupTexture? = null
    @Volatile var lipTexOmbre: MakeupTexture? = null
    @Volatile var lipTexBlurred: MakeupTexture? = null
    // The active lip texture key: "full", "ombre" or "blurred".
    @Volatile private var lipStyle = "full"

    @Volatile var eyeshadowTex: MakeupTexture? = null
    @Volatile var blushTex: MakeupTexture? = null
    @Volatile var browTex: MakeupTexture? = null
    @Volatile var contourTex: MakeupTexture? = null
    @Volatile var highlightTex: MakeupTexture? = null

    @Volatile var softStep = 1

    @Volatile var meshLowFx = false

    private fun lipTexForStyle(): MakeupTexture? {
        val lipStyle = this.lipStyle
        if (lipStyle == "ombre") return lipTexOmbre
        if (lipStyle == "blurred") return lipTexBlurred
        return lipTexFull
    }

    fun hasActiveEffect(): Boolean {
        // An accessory counts only when its flag is on and its bitmap is loaded.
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
    private fun mark(slot: Int, t0: Long): Long {
        val t = System.nanoTime(); val ms = (t - t0) / 1_000_000.0
        // EMA with weight 0.1: a previous 2.0 ms and a new 4.0 ms sample give 2.2 ms.
        effectMs[slot] += (ms - effectMs[slot]) * 0.1; return t
    }
    fun effectReport(): String =
        "contour/hl %.1f shadow %.1f liner %.1f brows %.1f blush %.1f lips %.1f lens %.1f teeth %.1f eyes %.1f".format(
            Locale.ROOT, effectMs[0], effectMs[1], effectMs[2], effectMs[3], effectMs[4],
            effectMs[5], effectMs[6], effectMs[7], effectMs[8])

    // Effects written into the RGB buffer.
    fun draw(rgb: IntArray, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot) {
        // Wrapped to keep the counter bounded. Since 100000 is not a multiple of 15, the 15-frame
        // log cadence shifts once at each wrap.
        frameCounter = (frameCounter + 1) % 100000
        // Landmark indices used below go up to 477, so a snapshot with fewer than 478 points is
        // skipped before any pixel is touched.
        if (snap.count < 478) return

        // Snapshot the accessory bitmaps once so the call below passes stable refs.
        val acc = AccessorySnap(if (glasses) glassesBmp else null, if (crown) crownBmp else null,
            if (catEars) catEarsBmp else null, if (sunglasses) sunglassesBmp else null,
            if (flowerCrown) flowerCrownBmp else null, if (partyHat) partyHatBmp else null,
            if (bunnyEars) bunnyEarsBmp else null, if (mustache) mustacheBmp else null,
            if (halo) haloBmp else null)
        ensure(w, h)
        fw = w.toFloat()
        fh = h.toFloat()
        val cheekLeft = pt(snap, 234)
        val cheekRight = pt(snap, 454)
        // Face width in pixels, the distance between landmarks 234 and 454.
        faceWpx = Math.hypot((cheekRight.x - cheekLeft.x).toDouble(), (cheekRight.y - cheekLeft.y).toDouble()).toFloat()
        // Strength scale: face confidence, faded out under strong head yaw/pitch.
        val cf = if (snap.hasPose) snap.confidence * ((1.0f - smoothstep(50.0f, 75.0f, abs(snap.headYaw))) * (1.0f - smoothstep(40.0f, 65.0f, abs(snap.headPitch)))) else snap.confidence
        // A zero strength returns before accessories are drawn or the scratch bitmap is released.
        if (cf <= 0.0f) return

        if (MAKEUP_DEBUG_GATES && frameCounter % 15 == 0) {
            Log.i("FaceEffects", "gates yaw=%.1f jawGeo=%.4f eyeVis0=%.2f eyeVis1=%.2f cf=%.2f".format(
                Locale.ROOT, snap.headYaw, jawOpenGeo(snap), eyeVisibleGate(snap, EAR_0, EAR_1),
                eyeVisibleGate(snap, EAR_1, EAR_0), cf))
        }
        // Runs before any effect writes into rgb, so it sees the unmodified frame.
        updateSkinLuma(rgb, w, h, snap)
        // Each mark() returns its end time, which becomes the start of the next slot, so each slot
        // times only its own block.
        var t = System.nanoTime()
        if (contour > 0.0f) drawContour(rgb, w, h, snap, contour * cf)
        if (highlight > 0.0f) drawHighlight(rgb, w, h, snap, highlight * cf)
        t = mark(0, t)
        // Volatile fields are copied to locals so the null check and the use see the same value if
        // a setter runs mid-frame.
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
        // Slot 8 covers both eye brightening and the under-eye band.
        mark(8, t)
        if (MAKEUP_DEBUG_GRID) drawDebugGrid(rgb, w, h, snap)
        // With accessories on, the scratch bitmap is kept; it is released only on a frame that
        // draws none.
        if (acc.any) { drawAccessories(rgb, w, h, snap, acc, cf); return }
        if (bitmap != null) releaseAccScratch()
    }

    // Fills the GL makeup parameters for this frame; returns true when any effect is active.
    fun fillGlParams(out: GlMakeup.Params, w: Int, h: Int, snap: FaceLandmarks.FaceSnapshot, probe: IntArray?,
                     probeCount: Int = 0): Boolean {
        if (snap.count < 478) return false
        fw = w.toFloat()
        fh = h.toFloat()
        val cf = if (snap.hasPose) snap.confidence * ((1.0f - smoothstep(50.0f, 75.0f, abs(snap.headYaw))) * (1.0f - smoothstep(40.0f, 65.0f, abs(snap.headPitch)))) else snap.confidence
        if (cf <= 0.0f) return false

        // A probe counts only with at least 90 entries; the skin loop reads just the first
        // SKIN_SAMPLE.size (16) of them.
        val hasProbe = probe != null && probeCount >= 90
        if (hasProbe) {
            // Skin luma EMA from the probe's skin samples, ignoring near-black and near-white values.
            var n = 0
            var sum = 0.0f
            for (i in 0 until SKIN_SAMPLE.size) {
                val lum = lumOfPacked(probe!![i])
                if (!(lum <= 0.04f) && !(lum >= 0.99f)) {
                    sum += lum
                    n++
                }
            }
            // Fewer than 3 usable samples leaves the previous EMA untouched.
            if (n >= 3) {
                val mean = sum / n
                val prev = skinLumaEma
                // A non-positive EMA is seeded directly. Otherwise the weight is 0.15: previous
                // 0.50 and mean 0.60 give 0.515.
                skinLumaEma = if (!(prev <= 0.0f)) mean * 0.15f + prev * 0.85f else mean
            }
        }
        out.skinRef = skinRef()
        out.contour = contour * cf
        out.highlight = highlight * cf
        out.contourTex = contourTex
        out.highlightTex = highlightTex
        val eyeshadow = this.eyeshadow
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
        out.lipMatteK = if (this.lipFinish == "matte") 0.7f else 1.0f
        val lipFinish = this.lipFinish
        // Finish factors (matte, gloss): "matte" 0.7, 0.0; "gloss" 1.0, 1.0; any other key 1.0,
        // 0.35.
        out.lipGlossK = if (lipFinish == "gloss") 1.0f else if (lipFinish == "matte") 0.0f else 0.35f
        // Counts are reset every call, so a frame with no liner never reuses the previous frame's
        // centerlines.
        out.linerCount0 = 0
        out.linerCount1 = 0
        if (out.linerOp > 0.0f) {
            val linerOp = out.linerOp
            out.linerCount0 = copyLiner(out.linerX0, out.linerY0, out.linerW0,
                buildLinerCenterline(snap, eyeVisibleGate(snap, EAR_0, EAR_1) * linerOp, LASH_UP_0, EYE_RING_0, EAR_0,
                    snap.blinkRight))
            // linerGate is read straight after each eye's build and before the other eye's build,
            // so these two pairs must stay in this order.
            out.linerGate0 = linerGate
            out.linerCount1 = copyLiner(out.linerX1, out.linerY1, out.linerW1,
                buildLinerCenterline(snap, eyeVisibleGate(snap, EAR_1, EAR_0) * linerOp, LASH_UP_1, EYE_RING_1, EAR_1,
                    snap.blinkLeft))
            out.linerGate1 = linerGate
        }
        // Eye 0 pairs with blinkRight and eye 1 with blinkLeft; keep each ring, EAR set and blink
        // flag together when editing.
        fillIris(out, snap, 0, 468, IRIS0_RING, EAR_0, EAR_1, snap.blinkRight)
        fillIris(out, snap, 1, 473, IRIS1_RING, EAR_1, EAR_0, snap.blinkLeft)
        val eyeColor = this.eyeColor
        out.eyeColorTint = if (eyeColor != null) gradedTint(eyeColor) else 0
        val eyeColorOp = if (eyeColor != null) eyeColorOpacity * cf else 0.0f
        // These multiply the values fillIris left in out, so they must run after both fillIris
        // calls.
        out.eyeColorOp0 = out.eyeColorOp0 * eyeColorOp
        out.eyeColorOp1 = out.eyeColorOp1 * eyeColorOp
        out.scleraAmt0 = out.scleraAmt0 * (eyeBrightening * cf)
        out.scleraAmt1 = out.scleraAmt1 * (eyeBrightening * cf)
        // Teeth whitening fades in as the mouth opens, using the jawOpen blendshape when present,
        // else the geometric estimate with its own thresholds.
        out.teethAmt = teethWhitening * cf * (if (snap.hasBlend) smoothstep(0.06f, 0.22f, snap.jawOpen)
            else smoothstep(0.014f, 0.035f, jawOpenGeo(snap)))
        out.underEyeAmt = underEyeBrightening * cf
        // The under-eye geometry is filled only when the effect has a strength this frame.
        if (out.underEyeAmt > 0.0f) {
            fillUnderEye(out, snap, 0, EYE_RING_0)
            fillUnderEye(out, snap, 1, EYE_RING_1)
        }
        // Lip and brow stats read the probe only when those effects are visible.
        if (hasProbe) {
            if (out.lipOp > 0.0f) lipStatsFromProbe(out, probe!!)
            if (out.browOp > 0.0f) browBandFromProbe(out, probe!!)
        }
        // Tested after cf scaling and gating, so a face turned too far or closed eyes can report
        // nothing to draw.
        return out.contour > 0.0f || out.highlight > 0.0f || out.shadowOp > 0.0f
                || out.blushOp > 0.0f || out.browOp > 0.0f || out.linerOp > 0.0f || out.lipOp > 0.0f
                || out.teethAmt > 0.0f || out.eyeColorOp0 > 0.0f || out.eyeColorOp1 > 0.0f
                || out.scleraAmt0 > 0.0f || out.scleraAmt1 > 0.0f || out.underEyeAmt > 0.0f
    }

    companion object {
        // Debug-only: logs the eye/jaw gates every 15 frames.
        @Volatile private var MAKEUP_DEBUG_GATES = false
        // Developer makeup diagnostic grid overlay.
        @Volatile var MAKEUP_DEBUG_GRID = false

        private val SKIN_SAMPLE = intArrayOf(50, 280, 101, 330, 205, 425, 36, 266, 4, 195, 5, 1, 197, 151, 9, 8)
        private val LASH_UP_0 = intArrayOf(133, 173, 157, 158, 159, 160, 161, 246, 33)
        private val LASH_UP_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263)
        private val IRIS0_RING = intArrayOf(469, 470, 471, 472)
        private val IRIS1_RING = intArrayOf(474, 475, 476, 477)
        private val EYE_RING_0 = intArrayOf(33, 246, 161, 160, 159, 158, 157, 173, 133, 155, 154, 153, 145, 144, 163, 7)
        private val EYE_RING_1 = intArrayOf(362, 398, 384, 385, 386, 387, 388, 466, 263, 249, 390, 373, 374, 380, 381, 382)
        private val EAR_0 = intArrayOf(33, 160, 158, 133, 153, 144)
        private val EAR_1 = intArrayOf(362, 385, 387, 263, 373, 380)
    }
}
