/*
 * Applies background blur, dim or image replacement in place to packed 0xRRGGBB frames, using a
 * SelfieSegmenter mask to keep the person intact. apply drives everything: it snapshots the
 * volatile settings and builds or reuses a cover-fitted replacement image. It then feathers the
 * raw mask and downsamples and box-blurs the frame by SCALE. Finally it walks every
 * full-resolution pixel, upsampling the mask (optionally guided by frame luma) to keep, blend or
 * replace that pixel. With a null mask the whole frame gets the effect only when noPersonBlurAll
 * is set, and a mask with too few person pixels is skipped unless it is set. Buffers and lookup
 * tables are instance fields cached by frame size, mask size, rotation, snapshot reference or
 * strength, so one instance serves a stream of frames through repeated apply calls.
 */
package com.torsarel.video_effects

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/** Portrait background blur, dim and replacement applied in place to packed RGB frames. */
class BackgroundBlur {

    /**
     * Read once at the top of apply so one frame uses a single value; boxRadii caps it at 1, and
     * featherMask clamps the width it derives from it.
     */
    @Volatile var amount: Float = 0f          // 0..1 background blur
    /**
     * Mirrors apply's first exit: with no blur, no dim and no replacement image apply returns
     * without touching the frame. dim is tested unclamped here, while apply clamps it to 0..1.
     */
    fun hasEffect(): Boolean = amount > 0f || dim > 0f || bgImage != null

    /**
     * @param w/h       frame size in pixels
     * @param mask      segmenter output — its own width/height define the TAP grid
     * @param frameRotation rotation used to cover-fit the replacement image onto the frame
     * @param lowCost   skips the luma-guided edge refinement and the normalized blur
     */
    fun apply(
        rgb: IntArray, w: Int, h: Int,
        mask: SelfieSegmenter.MaskSnapshot?,
        frameRotation: Int = 0,
        lowCost: Boolean = false,
    ) {
        // Nonpositive sizes would make the coerceIn ranges below empty, such as 0..(dh - 1) with
        // dh = 0, so they exit first.
        if (w <= 0 || h <= 0) return
        // Snapshot of the volatile amount so the feather cache, the radii and the blend all see
        // the same value.
        val amt = amount
        val dm = dim.coerceIn(0f, 1f)
        // Built before the exit test because a replacement image alone is enough work; the cached
        // buffer is returned when image, size and rotation are unchanged.
        val bgImg = prepareBgImage(rgb.size, w, h, frameRotation)
        if (amt <= 0f && dm <= 0f && bgImg == null) return

        // Without a mask the whole frame is treated as background (when enabled).
        if (mask == null) {
            // No mask at all: with fill-all on the entire frame gets the effect, otherwise the
            // frame is left as is.
            if (noPersonBlurAll) fullBackground(rgb, w, h, bgImg, amt, dm)
            return
        }
        if (!(noPersonBlurAll || maskHasPerson(mask))) return  // no person in the mask and fill-all is off

        // Small-grid size is the ceiling of w / SCALE, e.g. w = 1282 gives dw = 321, whose last
        // column block covers only 2 pixels.
        val dw = (w + SCALE - 1) / SCALE
        val dh = (h + SCALE - 1) / SCALE

        val mw = mask.width
        val mh = mask.height
        // The soft person map is used only when its length matches the mask grid; otherwise the
        // binary-mask branch below runs.
        val mraw = if (mask.person.size == mw * mh) mask.person else null
        val mm = mask.mask
        // Any rotation other than 90, 180 or 270 is treated as 0 by every tap builder.
        val mrot = if (mask.rotationDegrees == 90 || mask.rotationDegrees == 180 || mask.rotationDegrees == 270) mask.rotationDegrees else 0

        // Feathering is redone only for a different snapshot object or a changed strength;
        // snapshots are compared by reference, not by content.
        if (mask !== featherSnapshot || amt != featherStrength) {
            // featherMask returns a reused internal buffer, or the raw array itself for tiny
            // masks, so featheredMask stays valid only until the next recompute.
            featheredMask = if (mraw != null) featherMask(mraw, mw, mh, amt) else null
            featherSnapshot = mask
            featherStrength = amt
        }
        val soft = featheredMask

        // Portrait separation blur only — image replacement has no blurry background.
        val radii = if (bgImg == null && amt > 0f) boxRadii(amt, SCALE) else null
        // Reached, for example, with amount 0.1 (boxRadii gives no radius) and neither image nor
        // dim: nothing would change.
        if (radii == null && bgImg == null && dm <= 0f) return

        val doBlur = radii != null
        // True only when a soft mask exists and lowCost is off, so the normalized buffers were
        // filled; ensure and ensureUpscale must run first because the blur and the upsampling read
        // small, tmp and the up* taps.
        val haveSoftSmall = if (radii != null) {
            ensure(dw, dh)
            ensureUpscale(w, dw, SCALE)
            // softMask enables the normalized (color-correct) feather blur.
            fillAndBlurSmall(rgb, w, h, dw, dh, SCALE, radii, if (lowCost) null else soft, mw, mh, mrot)
        } else false
        val sm = small

        // Soft path: mask values 0..255 are upsampled per pixel; 230 and above stay person, 5 and
        // below are fully replaced, values between are blended.
        if (soft != null) {
            // Taps depend only on sizes and rotation and are cached; maskLuma samples the current
            // frame, so it is rebuilt each frame and must be built before this loop overwrites
            // rgb.
            ensureMaskTaps(w, h, mw, mh, mrot)
            if (!lowCost) buildMaskLuma(rgb, w, h, mw, mh, mrot)
            val maskLuma = this.maskLuma
            val JW = JOINT_W

            // For 90 and 270 degrees the A arrays hold row offsets and the B arrays column
            // indices, so base + tap is a valid mask index for every rotation.
            val a0 = mtA0; val a1 = mtA1; val aw = mtAw
            val b0 = mtB0; val b1 = mtB1; val bw = mtBw
            var i = 0
            for (y in 0 until h) {
                // small-grid row taps for the blurred background
                val sykBase: Int; val skBase: Int; val ay: Float
                if (doBlur) {
                    // Centre-aligned mapping to the small grid: y = 5 gives 5.5 / 4 - 0.5 = 0.875,
                    // so rows 0 and 1 mix with weight 0.875; clamping repeats the edge rows.
                    val sy = (((y + 0.5f) / SCALE) - 0.5f).coerceIn(0f, (dh - 1).toFloat())
                    val sy0i = sy.toInt()
                    sykBase = sy0i * dw; skBase = (if (sy0i + 1 < dh) sy0i + 1 else sy0i) * dw; ay = sy - sy0i
                } else { sykBase = 0; skBase = 0; ay = 0f }
                // mask row taps for this output row
                val mkBase0 = b0[y]; val mkBase1 = b1[y]; val ayM = bw[y]
                for (x in 0 until w) {
                    val tax0 = a0[x]; val tax1 = a1[x]; val ax = aw[x]
                    val mk00 = mkBase0 + tax0; val mk01 = mkBase0 + tax1
                    val mk10 = mkBase1 + tax0; val mk11 = mkBase1 + tax1
                    val m00 = soft[mk00].toInt() and 255; val m01 = soft[mk01].toInt() and 255
                    val m10 = soft[mk10].toInt() and 255; val m11 = soft[mk11].toInt() and 255
                    // Bilinear mask value in 0..255: the top and bottom pairs are interpolated
                    // along x, then mixed by the row weight.
                    var mb = (m00 + (m01 - m00) * ax) + ((m10 + (m11 - m10) * ax) - (m00 + (m01 - m00) * ax)) * ayM
                    // Confident person pixel: the original colour is kept and no further work is
                    // done.
                    if (mb >= 230f) { i++; continue }

                    // Refinement runs only where the pixel is not already fully background, and
                    // never in lowCost mode, where maskLuma is not rebuilt.
                    if (!lowCost && mb > 5f) {
                        // Joint upsample: bilinear weights scaled by how close each mask texel's
                        // luma is to this pixel's luma, so the edge follows image detail.
                        val px = rgb[i]
                        val pr = (px ushr 16) and 0xFF; val pg = (px ushr 8) and 0xFF; val pb = px and 0xFF
                        // Integer luma with weights 77 + 150 + 29 = 256, so the shift divides by
                        // 256 and matches the values stored in maskLuma.
                        val yy = (pr * 77 + pg * 150 + pb * 29) ushr 8
                        // JW falls from 1 at equal luma to about 0.0025 at a difference of 255; a
                        // difference of 51 gives exp(-1.2), about 0.30, so texels unlike this
                        // pixel count far less.
                        val k00 = (1f - ax) * (1f - ayM) * JW[abs((maskLuma[mk00].toInt() and 255) - yy)]
                        val k01 = ax * (1f - ayM) * JW[abs((maskLuma[mk01].toInt() and 255) - yy)]
                        val k10 = (1f - ax) * ayM * JW[abs((maskLuma[mk10].toInt() and 255) - yy)]
                        val k11 = ax * ayM * JW[abs((maskLuma[mk11].toInt() and 255) - yy)]
                        val wsum = k00 + k01 + k10 + k11
                        // If all four weights nearly vanish, the plain bilinear value is kept
                        // instead of dividing by almost zero.
                        if (wsum > 1e-4f) mb = (m00 * k00 + m01 * k01 + m10 * k10 + m11 * k11) / wsum
                        // The refined value can move a pixel into the person range, so the
                        // threshold is tested again.
                        if (mb >= 230f) { i++; continue }
                    }

                    val sub: Int
                    if (bgImg != null) {
                        sub = bgImg[i]                          // replace: full-res crisp bg
                    } else if (doBlur) {
                        if (haveSoftSmall) {
                            // normalized blur → background-color estimate (no edge bleed).
                            val wb = bilerpF(smallInv, sykBase, skBase, upX0[x], upX1[x], upAx[x], ay)
                            // Blurred premultiplied colour divided by the blurred weight averages
                            // background colour only, e.g. weight 0.5 and a numerator channel of
                            // 60 give 120, capped at 255.
                            if (wb >= NORM_BLUR_INV_MIN) {
                                val numP = bilerp(smallPre, sykBase, skBase, upX0[x], upX1[x], upAx[x], ay)
                                val inv = 1f / wb
                                val rr = (((numP ushr 16) and 0xFF) * inv + .5f).toInt().coerceAtMost(255)
                                val gg = (((numP ushr 8) and 0xFF) * inv + .5f).toInt().coerceAtMost(255)
                                val bb = ((numP and 0xFF) * inv + .5f).toInt().coerceAtMost(255)
                                sub = (rr shl 16) or (gg shl 8) or bb
                            } else sub = bilerp(sm, sykBase, skBase, upX0[x], upX1[x], upAx[x], ay)
                        } else sub = bilerp(sm, sykBase, skBase, upX0[x], upX1[x], upAx[x], ay)
                    } else {
                        // Dim-only mode: the background keeps its own pixel and is only dimmed
                        // below.
                        sub = rgb[i]
                    }
                    val res = if (dm > 0f) dimBg(sub, dm) else sub

                    // Fully background: the processed colour is written directly.
                    if (mb <= 5f) rgb[i] = res
                    else {
                        // a runs from 0 at mb = 5 to 1 at mb = 230, so mb = 117.5 gives an even
                        // mix of the original pixel o and the processed background res.
                        val a = (mb - 5f) * (1f / 225f)
                        val o = rgb[i]
                        val rr = (res ushr 16) and 0xFF; val gg = (res ushr 8) and 0xFF; val bb = res and 0xFF
                        rgb[i] = ((rr + (((o ushr 16) and 0xFF) - rr) * a).toInt() shl 16) or
                                 ((gg + (((o ushr 8) and 0xFF) - gg) * a).toInt() shl 8) or
                                  (bb + ((o and 0xFF) - bb) * a).toInt()
                    }
                    i++
                }
            }
        } else {
            // No soft mask: nearest-sample the binary mask and replace background pixels.
            var i = 0
            // Binary path: each pixel nearest-samples the hard mask at its normalized centre,
            // mapped through uprightU and uprightV; nonzero means person and the pixel stays
            // untouched. Row taps are computed even when blur is off but are then unused.
            for (y in 0 until h) {
                val ny = (y + 0.5f) / h
                val sy = if (doBlur) (((y + 0.5f) / SCALE) - 0.5f).coerceIn(0f, (dh - 1).toFloat()) else 0f
                val syk = sy.toInt(); val sk = if (syk + 1 < dh) syk + 1 else syk; val ay = sy - syk
                val sykBase = syk * dw; val skBase = sk * dw
                for (x in 0 until w) {
                    val nx = (x + 0.5f) / w
                    val mu = SelfieSegmenter.uprightU(nx, ny, mrot)
                    val mv = SelfieSegmenter.uprightV(nx, ny, mrot)
                    val mx = (mu * mw).toInt().coerceIn(0, mw - 1)
                    val my = (mv * mh).toInt().coerceIn(0, mh - 1)
                    // The index is also clamped into mm, whose length is not checked against mw *
                    // mh here.
                    if (mm[(my * mw + mx).coerceIn(0, mm.size - 1)].toInt() != 0) { i++; continue }
                    var sub = when {
                        bgImg != null -> bgImg[i]
                        doBlur -> bilerp(sm, sykBase, skBase, upX0[x], upX1[x], upAx[x], ay)
                        else -> rgb[i]
                    }
                    if (dm > 0f) sub = dimBg(sub, dm)
                    rgb[i] = sub
                    i++
                }
            }
        }
    }

    /** True when more than 1% of the mask is marked as person; cached per snapshot. */
    private fun maskHasPerson(mask: SelfieSegmenter.MaskSnapshot): Boolean {
        // Cached by snapshot reference, so the count runs once per mask.
        if (mask === personMaskRef) return personMaskHas
        val mm = mask.mask
        var c = 0
        for (v in mm) if (v.toInt() != 0) c++
        personMaskHas = c * 100 > mask.width * mask.height
        personMaskRef = mask
        return personMaskHas
    }

    // ---- caches (recomputed only when mask, strength or size change) -------
    private var featheredMask: ByteArray? = null
    private var featherSnapshot: SelfieSegmenter.MaskSnapshot? = null
    /**
     * Starts at -1, a value apply never passes, as amounts at or below 0 never reach the feather
     * step when the mask is non-null with no image or dim... only reference and exact value are
     * compared.
     */
    private var featherStrength = -1f
    /**
     * maskHasPerson's cache: the last snapshot checked and its verdict.
     */
    private var personMaskRef: SelfieSegmenter.MaskSnapshot? = null
    private var personMaskHas = false

    /**
     * Mask taps per output column (A) and per output row (B): two indices and a blend weight each,
     * built by ensureMaskTaps.
     */
    private var mtA0 = IntArray(0); private var mtA1 = IntArray(0); private var mtAw = FloatArray(0)
    private var mtB0 = IntArray(0); private var mtB1 = IntArray(0); private var mtBw = FloatArray(0)
    /**
     * Cache key of the taps; mtRot = -1 ensures the first call builds them.
     */
    private var mtW = 0; private var mtH = 0; private var mtMw = 0; private var mtMh = 0; private var mtRot = -1

    /**
     * Per-mask-texel luma of the current frame, the guide for the joint upsample.
     */
    private var maskLuma = ByteArray(0)

    // normalized blur: colour premultiplied by the background weight, and the weight itself.
    private var smallPre = IntArray(0)
    private var smallInv = FloatArray(0)
    /**
     * Scratch for boxBlurF, sized together with smallPre by ensureNorm.
     */
    private var tmpF = FloatArray(0)

    /**
     * Small-grid size that small and tmp were allocated for.
     */
    private var sw = 0; private var sh = 0
    /**
     * Downsampled, then box-blurred frame on the small grid.
     */
    private var small = IntArray(0)
    private var tmp = IntArray(0)
    /**
     * Per-column upscale taps from the small grid to full width, keyed by upW and upDw.
     */
    private var upX0 = IntArray(0); private var upX1 = IntArray(0); private var upAx = FloatArray(0)
    private var upW = 0; private var upDw = 0

    /**
     * Precomputes, for each output column and row, which two mask entries to blend and with what
     * weight, applying the mask rotation. With rotation 90, x runs down mask rows (v = nx) and y
     * across columns from the right (u = 1 - ny), the inverse of the mapping in buildMaskLuma.
     */
    private fun ensureMaskTaps(w: Int, h: Int, mw: Int, mh: Int, rot: Int) {
        if (mtW == w && mtH == h && mtMw == mw && mtMh == mh && mtRot == rot) return
        // Arrays are reallocated only when the count changes; every entry is rewritten below.
        if (mtA0.size != w) { mtA0 = IntArray(w); mtA1 = IntArray(w); mtAw = FloatArray(w) }
        if (mtB0.size != h) { mtB0 = IntArray(h); mtB1 = IntArray(h); mtBw = FloatArray(h) }

        for (x in 0 until w) {
            val nx = (x + 0.5f) / w
            when (rot) {
                90 -> fillTapY(mtA0, mtA1, mtAw, x, nx, mw, mh)
                180 -> fillTapX(mtA0, mtA1, mtAw, x, 1f - nx, mw)
                270 -> fillTapY(mtA0, mtA1, mtAw, x, 1f - nx, mw, mh)
                else -> fillTapX(mtA0, mtA1, mtAw, x, nx, mw)
            }
        }
        for (y in 0 until h) {
            val ny = (y + 0.5f) / h
            when (rot) {
                90 -> fillTapX(mtB0, mtB1, mtBw, y, 1f - ny, mw)
                180 -> fillTapY(mtB0, mtB1, mtBw, y, 1f - ny, mw, mh)
                270 -> fillTapX(mtB0, mtB1, mtBw, y, ny, mw)
                else -> fillTapY(mtB0, mtB1, mtBw, y, ny, mw, mh)
            }
        }
        mtW = w; mtH = h; mtMw = mw; mtMh = mh; mtRot = rot
    }

    // Bilinear taps along a mask row: two column indices and the blend weight.
    private fun fillTapX(t0: IntArray, t1: IntArray, tw: FloatArray, i: Int, v: Float, mw: Int) {
        // Centre-aligned and clamped: mw = 256 and v = 0.5 give 127.5, so columns 127 and 128 with
        // weight 0.5; at the right edge both taps are column mw - 1.
        val mu = (v * mw - 0.5f).coerceIn(0f, (mw - 1).toFloat())
        val m0 = mu.toInt()
        t0[i] = m0; t1[i] = if (m0 + 1 < mw) m0 + 1 else m0; tw[i] = mu - m0
    }

    // Bilinear taps across mask rows, stored as row offsets (row * mw).
    private fun fillTapY(t0: IntArray, t1: IntArray, tw: FloatArray, i: Int, v: Float, mw: Int, mh: Int) {
        val mv = (v * mh - 0.5f).coerceIn(0f, (mh - 1).toFloat())
        val m0 = mv.toInt()
        // Stored already multiplied by mw so the pixel loop can add a column index directly.
        t0[i] = m0 * mw; t1[i] = (if (m0 + 1 < mh) m0 + 1 else m0) * mw; tw[i] = mv - m0
    }

    /**
     * For each mask texel centre, samples the nearest frame pixel's luma, mapping back to frame
     * coordinates with the inverse of ensureMaskTaps' rotation, so maskLuma lines up index for
     * index with the soft mask.
     */
    private fun buildMaskLuma(rgb: IntArray, w: Int, h: Int, mw: Int, mh: Int, rot: Int) {
        val need = mw * mh
        if (maskLuma.size != need) maskLuma = ByteArray(need)
        var mi = 0
        for (my in 0 until mh) {
            val v = (my + 0.5f) / mh
            for (mx in 0 until mw) {
                val u = (mx + 0.5f) / mw
                val nx: Float; val ny: Float
                when (rot) {
                    90 -> { nx = v; ny = 1f - u }
                    180 -> { nx = 1f - u; ny = 1f - v }
                    270 -> { nx = 1f - v; ny = u }
                    else -> { nx = u; ny = v }
                }
                val fx = (nx * w).toInt().coerceIn(0, w - 1)
                val fy = (ny * h).toInt().coerceIn(0, h - 1)
                val px = rgb[fy * w + fx]
                // Same 77/150/29 over 256 weights as the per-pixel luma in apply; stored as a byte
                // and read back with and 255.
                maskLuma[mi++] = (((px ushr 16) and 0xFF) * 77 + ((px ushr 8) and 0xFF) * 150 + (px and 0xFF) * 29).ushr(8).toByte()
            }
        }
    }

    // ---- feathering: separable 3-tap (/4) or 5-tap (/9) soften of the raw mask ----
    private var featherA = ByteArray(0)
    /**
     * featherA holds the horizontal pass, featherB the final result handed back to the caller.
     */
    private var featherB = ByteArray(0)

    /**
     * Picks two box radii whose successive passes approximate a Gaussian with standard deviation
     * eff on the small grid. Amount 1: eff = 3.5, ideal 8 made odd to 7, m about 0.41 rounds to 0,
     * so both widths are 9 and radii (4, 4). Amount 0.1: eff = 0.35, width 1, both radii 0, so
     * null means no blur.
     */
    private fun boxRadii(amt: Float, scale: Int): IntArray? {
        val eff = (amt.coerceAtMost(1f) * 14f) / scale
        val ideal = sqrt(12f * eff * eff / 2f + 1f).toInt()
        var wl = ideal
        if (wl % 2 == 0) wl--
        val m = (12f * eff * eff - 2f * wl * wl - 8f * wl - 6f) / (-4f * wl - 4f)
        // mi is the number of passes using the smaller width wl; the others use wl + 2.
        val mi = (m + 0.5f).toInt().coerceIn(0, 2)
        val r1 = ((if (mi >= 1) wl else wl + 2) - 1) / 2
        val r2 = ((if (mi < 2) wl + 2 else wl) - 1) / 2
        if (r1 <= 0 && r2 <= 0) return null
        return intArrayOf(r1, r2)
    }

    // normalized-blur needs the per-pixel background weight + premultiplied colour buffers.
    private fun ensureNorm(n: Int) {
        // All three buffers are replaced together when the small-grid size changes; their contents
        // are rewritten each frame.
        if (smallPre.size != n) {
            smallPre = IntArray(n); smallInv = FloatArray(n); tmpF = FloatArray(n)
        }
    }

    /** Fill `small` (box-averaged) and run the chained box blur. When [softMask] is
     *  given, also fills the normalized buffers for the portrait path: smallPre[i] =
     *  round(src * inv) premultiplied and smallInv[i] = inv, blurred with the SAME radii —
     *  so the downsample+blur of color and weight is a true normalized convolution. */
    private fun fillAndBlurSmall(
        rgb: IntArray, w: Int, h: Int, dw: Int, dh: Int, scale: Int,
        radii: IntArray, softMask: ByteArray?, mw: Int, mh: Int, mrot: Int,
    ): Boolean {
        // Averages each SCALE x SCALE block into small; edge blocks are partial and averaged over
        // the pixels they contain, at least one since x0 < w and y0 < h.
        val out = small
        val wantNorm = softMask != null && mw > 0 && mh > 0
        if (wantNorm) ensureNorm(dw * dh)
        // Keeps sm non-null; it is indexed only when wantNorm is true, in which case it is the
        // real mask.
        val sm = softMask ?: EMPTY_BYTES
        val pre = smallPre; val fb = smallInv
        var si = 0
        for (dy in 0 until dh) {
            val y0 = dy * scale; val y1 = if (y0 + scale < h) y0 + scale else h
            // Normalized vertical centre of the block, used for one mask lookup per block.
            val ny0 = (y0 + (y1 - y0) * 0.5f) / h
            for (dx in 0 until dw) {
                val x0 = dx * scale; val x1 = if (x0 + scale < w) x0 + scale else w
                var r = 0; var g = 0; var b = 0; var n = 0
                var y = y0
                while (y < y1) {
                    val base = y * w
                    var x = x0
                    while (x < x1) {
                        val c = rgb[base + x]
                        r += (c ushr 16) and 0xFF; g += (c ushr 8) and 0xFF; b += c and 0xFF; n++
                        x++
                    }
                    y++
                }
                val h2 = n shr 1
                // Rounded mean: adding n / 2 before dividing rounds halves up, e.g. 16 pixels
                // summing 2008 give (2008 + 8) / 16 = 126.
                val rr = (r + h2) / n; val gg = (g + h2) / n; val bb = (b + h2) / n
                out[si] = (rr shl 16) or (gg shl 8) or bb
                if (wantNorm) {
                    val nxC = (x0 + (x1 - x0) * 0.5f) / w
                    val mu = SelfieSegmenter.uprightU(nxC, ny0, mrot)
                    val mv = SelfieSegmenter.uprightV(nxC, ny0, mrot)
                    val mx = (mu * mw).toInt().coerceIn(0, mw - 1)
                    val my = (mv * mh).toInt().coerceIn(0, mh - 1)
                    // Nearest mask sample at the block centre, read as 0..255 person confidence.
                    val mRaw = sm[my * mw + mx].toInt() and 0xFF
                    val inv = 1f - mRaw * (1f / 255f)   // 0 = person, 1 = background
                    fb[si] = inv
                    // Since inv is at most 1, premultiplied channels stay within 8 bits, as
                    // boxBlur's packed format requires.
                    pre[si] = ((rr * inv + .5f).toInt() shl 16) or
                              ((gg * inv + .5f).toInt() shl 8) or
                              (bb * inv + .5f).toInt()
                }
                si++
            }
        }
        val r1 = radii[0]; val r2 = radii[1]
        // Colour, premultiplied colour and weight get identical passes, so the ratio smallPre /
        // smallInv read in apply is a weight-normalized blur of background colour.
        if (r1 > 0) {
            boxBlur(out, tmp, dw, dh, r1)
            if (wantNorm) { boxBlur(pre, tmp, dw, dh, r1); boxBlurF(fb, tmpF, dw, dh, r1) }
        }
        if (r2 > 0) {
            boxBlur(out, tmp, dw, dh, r2)
            if (wantNorm) { boxBlur(pre, tmp, dw, dh, r2); boxBlurF(fb, tmpF, dw, dh, r2) }
        }
        // Tells apply whether smallPre and smallInv are valid for this frame.
        return wantNorm
    }

    /** Separable soften of the raw person mask: [1,2,1]/4, or [1,2,3,2,1]/9 at higher strength. */
    private fun featherMask(mframe: ByteArray, fw: Int, fh: Int, amt: Float): ByteArray {
        // Masks 2 or fewer pixels on a side are returned unfeathered, as the same array.
        if (fw <= 2 || fh <= 2) return mframe
        val n = fw * fh
        // Width grows from 1.5 at amount 0 to 4 at amount 1; the five-tap kernel starts at 2.75,
        // i.e. from amount 0.5.
        val fr = (FEATHER_BASE_PX + FEATHER_SPAN_PX * amt).coerceIn(FEATHER_BASE_PX, FEATHER_MAX_PX); val fiveTap = fr >= FEATHER_TAP5_PX
        if (featherA.size != n) { featherA = ByteArray(n); featherB = ByteArray(n) }
        val tmp = featherA; val out = featherB
        var y = 0
        while (y < fh) {
            val base = y * fw
            var x = 0
            while (x < fw) {
                val i = base + x
                val c = mframe[i].toInt() and 0xFF
                val l = mframe[base + if (x > 0) x - 1 else 0].toInt() and 0xFF
                val r = mframe[base + if (x + 1 < fw) x + 1 else fw - 1].toInt() and 0xFF
                // Horizontal pass with edge clamping; +4 and +2 round the divisions by 9 and 4.
                // E.g. l = 0, c = 255, r = 255 gives (0 + 510 + 255 + 2) >> 2 = 191.
                tmp[i] = (if (fiveTap) ((mframe[base + if (x > 1) x - 2 else 0].toInt() and 0xFF) +
                                          l * 2 + c * 3 + r * 2 +
                                          (mframe[base + if (x + 2 < fw) x + 2 else fw - 1].toInt() and 0xFF) + 4) / 9
                                   else (l + c * 2 + r + 2) shr 2).toByte()
                x++
            }
            y++
        }
        // Vertical pass reads the horizontal result column by column, clamping edge rows the same
        // way.
        var x2 = 0
        while (x2 < fw) {
            var y2 = 0
            while (y2 < fh) {
                val i2 = y2 * fw + x2
                val c = tmp[i2].toInt() and 0xFF
                val up = tmp[(if (y2 > 0) y2 - 1 else 0) * fw + x2].toInt() and 0xFF
                val dn = tmp[(if (y2 + 1 < fh) y2 + 1 else fh - 1) * fw + x2].toInt() and 0xFF
                out[i2] = (if (fiveTap) ((if (y2 > 1) tmp[(y2 - 2) * fw + x2].toInt() and 0xFF else up) +
                                         up * 2 + c * 3 + dn * 2 +
                                         (if (y2 + 2 < fh) tmp[(y2 + 2) * fw + x2].toInt() and 0xFF else dn) + 4) / 9
                                   else (up + c * 2 + dn + 2) shr 2).toByte()
                y2++
            }
            x2++
        }
        // featherB is reused on the next call, so the result is only valid until then.
        return out
    }

    // Bilinear sample of one float buffer (same taps as bilerp).
    private fun bilerpF(fm: FloatArray, sykBase: Int, skBase: Int, sx0: Int, sx1: Int, ax: Float, ay: Float): Float {
        // Left unrounded, since apply divides by this weight.
        val p00 = fm[sykBase + sx0]; val p01 = fm[sykBase + sx1]
        val p10 = fm[skBase + sx0]; val p11 = fm[skBase + sx1]
        return (p00 + (p01 - p00) * ax) + ((p10 + (p11 - p10) * ax) - (p00 + (p01 - p00) * ax)) * ay
    }

    // Separable float box blur of radius r (edge-clamped), in place via tmp.
    private fun boxBlurF(buf: FloatArray, tmp: FloatArray, w: Int, h: Int, r: Int) {
        // Sliding-window sum: the first window is summed with clamped indices, then each step adds
        // the entry entering on the right and drops the one leaving, so cost does not grow with r.
        val s = 1f / (r * 2 + 1)
        var y = 0
        while (y < h) {
            val base = y * w
            var a = 0f
            for (k in -r..r) a += buf[(k.coerceIn(0, w - 1)) + base]
            var x = 0
            while (x < w) {
                tmp[base + x] = a * s
                a += buf[(x + r + 1).coerceIn(0, w - 1) + base] - buf[(x - r).coerceIn(0, w - 1) + base]
                x++
            }
            y++
        }
        var x = 0
        while (x < w) {
            var a = 0f
            // Column pass reads the row-blurred tmp and writes the result back into buf.
            for (k in -r..r) a += tmp[(k.coerceIn(0, h - 1)) * w + x]
            var yy = 0
            while (yy < h) {
                buf[yy * w + x] = a * s
                a += tmp[(yy + r + 1).coerceIn(0, h - 1) * w + x] - tmp[(yy - r).coerceIn(0, h - 1) * w + x]
                yy++
            }
            x++
        }
    }

    private fun prepareBgImage(rgbSize: Int, w: Int, h: Int, frameRotDeg: Int): IntArray? {
        val src = bgImage
        // Clearing the reference when the image is removed forces a rebuild once any image is set
        // again.
        if (src == null) { bgSrcRef = null; return null }
        // An invalid image size or a frame buffer shorter than w * h gives no replacement for this
        // frame.
        if (src.width <= 0 || src.height <= 0 || rgbSize < w * h) return null
        // Normalizes to 0..359, e.g. -90 becomes 270.
        val rot = ((frameRotDeg % 360) + 360) % 360
        // Same image object, frame size and rotation reuse bgSensor without resampling.
        if (src === bgSrcRef && bgSenW == w && bgSenH == h && bgSenRot == rot) return bgSensor

        val need = w * h
        if (bgSensor.size != need) bgSensor = IntArray(need)
        val out = bgSensor

        // Cover-fit is computed in display orientation, so for 90 and 270 the frame's width and
        // height swap.
        val isPortrait = rot == 90 || rot == 270
        val dispW = if (isPortrait) h else w
        val dispH = if (isPortrait) w else h

        // The larger ratio fills the display and crops the rest, centred: a 720x1280 display and a
        // 1000x1000 image give scale 1.28, a 562.5 x 1000 crop, ox = 218.75 and oy = 0.
        val scale = maxOf(dispW / src.width.toFloat(), dispH / src.height.toFloat())
        val cropW = dispW / scale
        val cropH = dispH / scale
        val ox = (src.width - cropW) * 0.5f
        val oy = (src.height - cropH) * 0.5f

        val argb = src.argb; val sw = src.width; val sh = src.height
        var i = 0
        for (y in 0 until h) {
            val ny = (y + 0.5f) / h
            for (x in 0 until w) {
                val nx = (x + 0.5f) / w
                val dispX: Float; val dispY: Float
                // Maps each frame pixel's normalized position into display orientation before
                // looking it up in the crop.
                when (rot) {
                    90 -> { dispX = 1f - ny; dispY = nx }
                    180 -> { dispX = 1f - nx; dispY = 1f - ny }
                    270 -> { dispX = ny; dispY = 1f - nx }
                    else -> { dispX = nx; dispY = ny }
                }
                // cover-fit kept continuous: bilinear taps instead of nearest.
                val fx = (ox + dispX * cropW - 0.5f).coerceIn(0f, (sw - 1).toFloat())
                val fy = (oy + dispY * cropH - 0.5f).coerceIn(0f, (sh - 1).toFloat())
                val x0 = fx.toInt(); val x1 = if (x0 + 1 < sw) x0 + 1 else x0
                val y0 = fy.toInt(); val y1 = if (y0 + 1 < sh) y0 + 1 else y0
                val tx = fx - x0; val ty = fy - y0
                val p00 = argb[y0 * sw + x0]; val p01 = argb[y0 * sw + x1]
                val p10 = argb[y1 * sw + x0]; val p11 = argb[y1 * sw + x1]
                val r = ((p00 ushr 16 and 0xFF) + (((p01 ushr 16 and 0xFF) - (p00 ushr 16 and 0xFF)) * tx)) +
                        (((p10 ushr 16 and 0xFF) + (((p11 ushr 16 and 0xFF) - (p10 ushr 16 and 0xFF)) * tx)) -
                         ((p00 ushr 16 and 0xFF) + (((p01 ushr 16 and 0xFF) - (p00 ushr 16 and 0xFF)) * tx))) * ty
                val g = ((p00 ushr 8 and 0xFF) + (((p01 ushr 8 and 0xFF) - (p00 ushr 8 and 0xFF)) * tx)) +
                        (((p10 ushr 8 and 0xFF) + (((p11 ushr 8 and 0xFF) - (p10 ushr 8 and 0xFF)) * tx)) -
                         ((p00 ushr 8 and 0xFF) + (((p01 ushr 8 and 0xFF) - (p00 ushr 8 and 0xFF)) * tx))) * ty
                val b = ((p00 and 0xFF) + (((p01 and 0xFF) - (p00 and 0xFF)) * tx)) +
                        (((p10 and 0xFF) + (((p11 and 0xFF) - (p10 and 0xFF)) * tx)) -
                         ((p00 and 0xFF) + (((p01 and 0xFF) - (p00 and 0xFF)) * tx))) * ty
                // Output is packed RGB only; source alpha bits are not carried over.
                out[i++] = ((r + .5f).toInt() shl 16) or ((g + .5f).toInt() shl 8) or (b + .5f).toInt()
            }
        }
        // Key for the cache check above.
        bgSrcRef = src; bgSenW = w; bgSenH = h; bgSenRot = rot
        return out
    }

    /**
     * Whole-frame variant used when no mask is available: a replacement image wins over blur, and
     * dim is applied on top of either.
     */
    private fun fullBackground(rgb: IntArray, w: Int, h: Int, bgImg: IntArray?, amt: Float, dm: Float) {
        val n = w * h
        if (bgImg != null) {
            // bgSensor is the cached buffer, so it is copied or dimmed into rgb, never modified.
            if (dm > 0f) for (i in 0 until n) rgb[i] = dimBg(bgImg[i], dm)
            else System.arraycopy(bgImg, 0, rgb, 0, n)
            return
        }
        val radii = if (amt > 0f) boxRadii(amt, SCALE) else null
        if (radii != null) {
            val dw = (w + SCALE - 1) / SCALE; val dh = (h + SCALE - 1) / SCALE
            ensure(dw, dh); ensureUpscale(w, dw, SCALE)
            // No soft mask is passed, so only the plain blur is produced.
            fillAndBlurSmall(rgb, w, h, dw, dh, SCALE, radii, null, 0, 0, 0)
            val sm = small; var i = 0
            for (y in 0 until h) {
                // Same centre-aligned row mapping as apply's upsampling.
                val ay0 = (y + 0.5f) / SCALE
                val sy = (ay0 - 0.5f).coerceIn(0f, (dh - 1).toFloat())
                val syk = sy.toInt(); val sk = if (syk + 1 < dh) syk + 1 else syk; val ay = sy - syk
                val sykBase = syk * dw; val skBase = sk * dw
                for (x in 0 until w) {
                    var r = bilerp(sm, sykBase, skBase, upX0[x], upX1[x], upAx[x], ay)
                    if (dm > 0f) r = dimBg(r, dm)
                    rgb[i++] = r
                }
            }
        } else if (dm > 0f) {
            // Neither image nor usable radii: dim only, applied to the frame as is.
            for (i in 0 until n) rgb[i] = dimBg(rgb[i], dm)
        }
    }

    // Per-channel bilinear sample of a packed RGB grid, rounded.
    private fun bilerp(sm: IntArray, row0: Int, row1: Int, x0: Int, x1: Int, ax: Float, ay: Float): Int {
        // row0 and row1 are row offsets (row * width), x0 and x1 column indices from
        // ensureUpscale; each channel is interpolated separately and rounded with +0.5.
        val p00 = sm[row0 + x0]; val p01 = sm[row0 + x1]
        val p10 = sm[row1 + x0]; val p11 = sm[row1 + x1]
        val r0 = (p00 ushr 16) and 0xFF; val rTop = r0 + (((p01 ushr 16) and 0xFF) - r0) * ax
        val g0 = (p00 ushr 8) and 0xFF; val gTop = g0 + (((p01 ushr 8) and 0xFF) - g0) * ax
        val b0 = p00 and 0xFF; val bTop = b0 + ((p01 and 0xFF) - b0) * ax
        val r1 = (p10 ushr 16) and 0xFF; val g1 = (p10 ushr 8) and 0xFF; val b1 = p10 and 0xFF
        val r = (rTop + (r1 + (((p11 ushr 16) and 0xFF) - r1) * ax - rTop) * ay + .5f).toInt()
        val g = (gTop + (g1 + (((p11 ushr 8) and 0xFF) - g1) * ax - gTop) * ay + .5f).toInt()
        val b = (bTop + (b1 + ((p11 and 0xFF) - b1) * ax - bTop) * ay + .5f).toInt()
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * small and tmp are reallocated only when the small-grid size changes; fillAndBlurSmall
     * overwrites every entry.
     */
    private fun ensure(dw: Int, dh: Int) {
        if (sw == dw && sh == dh) return
        val n = dw * dh
        small = IntArray(n); tmp = IntArray(n)
        sw = dw; sh = dh
    }

    // Per-column taps for upscaling the small grid back to full width.
    private fun ensureUpscale(w: Int, dw: Int, scale: Int) {
        // Rebuilt only when the frame width or small-grid width changes.
        if (upW == w && upDw == dw) return
        upX0 = IntArray(w); upX1 = IntArray(w); upAx = FloatArray(w)
        for (x in 0 until w) {
            // x = 6 maps to 6.5 / 4 - 0.5 = 1.125: columns 1 and 2 with weight 0.125; x = 0 clamps
            // to column 0.
            val sx = ((x + 0.5f) / scale - 0.5f).coerceIn(0f, (dw - 1).toFloat())
            val x0 = sx.toInt()
            upX0[x] = x0; upX1[x] = if (x0 + 1 < dw) x0 + 1 else x0; upAx[x] = sx - x0
        }
        upW = w; upDw = dw
    }

    // Separable box blur of radius r on packed RGB (edge-clamped), in place via scratch.
    private fun boxBlur(buf: IntArray, scratch: IntArray, w: Int, h: Int, r: Int) {
        // Integer form of boxBlurF over three channels at once; each output adds half the window
        // before dividing to round, e.g. r = 4 gives a 9-sample window and half 4.
        val div = r * 2 + 1
        val half = div shr 1
        for (y in 0 until h) {
            val base = y * w
            var sr = 0; var sg = 0; var sb = 0
            for (k in -r..r) {
                val c = buf[k.coerceIn(0, w - 1) + base]
                sr += (c ushr 16) and 0xFF; sg += (c ushr 8) and 0xFF; sb += c and 0xFF
            }
            for (x in 0 until w) {
                // Written before the window slides, so entry x gets the sum centred on x.
                scratch[base + x] = (((sr + half) / div) shl 16) or (((sg + half) / div) shl 8) or ((sb + half) / div)
                val outC = buf[(x - r).coerceIn(0, w - 1) + base]
                val inC = buf[(x + r + 1).coerceIn(0, w - 1) + base]
                sr += ((inC ushr 16) and 0xFF) - ((outC ushr 16) and 0xFF)
                sg += ((inC ushr 8) and 0xFF) - ((outC ushr 8) and 0xFF)
                sb += (inC and 0xFF) - (outC and 0xFF)
            }
        }
        // Column pass reads the row-blurred scratch and writes back into buf.
        for (x in 0 until w) {
            var sr = 0; var sg = 0; var sb = 0
            for (k in -r..r) {
                val c = scratch[k.coerceIn(0, h - 1) * w + x]
                sr += (c ushr 16) and 0xFF; sg += (c ushr 8) and 0xFF; sb += c and 0xFF
            }
            for (y in 0 until h) {
                buf[y * w + x] = (((sr + half) / div) shl 16) or (((sg + half) / div) shl 8) or ((sb + half) / div)
                val outC = scratch[(y - r).coerceIn(0, h - 1) * w + x]
                val inC = scratch[(y + r + 1).coerceIn(0, h - 1) * w + x]
                sr += ((inC ushr 16) and 0xFF) - ((outC ushr 16) and 0xFF)
                sg += ((inC ushr 8) and 0xFF) - ((outC ushr 8) and 0xFF)
                sb += (inC and 0xFF) - (outC and 0xFF)
            }
        }
    }

    // Desaturate toward luma and darken, both scaled by dm.
    private fun dimBg(c: Int, dm: Float): Int {
        val r = ((c ushr 16) and 0xFF).toFloat()
        val g = ((c ushr 8) and 0xFF).toFloat()
        val b = (c and 0xFF).toFloat()
        // Float luma with 0.299 / 0.587 / 0.114 weights, the target of the desaturation.
        val lum = 0.299f * r + 0.587f * g + 0.114f * b
        val desat = dm * DIM_DESAT
        val dark = 1f - dm * DIM_DARKEN
        // dm = 1 moves each channel halfway to luma, then scales by 0.4: pure red (255, 0, 0)
        // becomes (66, 15, 15). apply clamps dm to 0..1, which keeps results inside 0..255.
        return (((r + (lum - r) * desat) * dark + .5f).toInt() shl 16) or
               (((g + (lum - g) * desat) * dark + .5f).toInt() shl 8) or
               ((b + (lum - b) * desat) * dark + .5f).toInt()
    }

    /**
     * Clamped to 0..1 when apply reads it.
     */
    @Volatile var dim: Float = 0f             // 0..1 background dim
    /**
     * A new object invalidates the cover-fit cache, which compares by reference.
     */
    @Volatile var bgImage: BgImage? = null    // replacement image, cover-fit to the frame
    /**
     * When true, frames without a mask, or with too few person pixels, still get the effect.
     */
    @Volatile var noPersonBlurAll: Boolean = true

    /**
     * Cache key and output of prepareBgImage; bgSenRot = -1 forces the first build.
     */
    private var bgSrcRef: BgImage? = null
    private var bgSenW = 0; private var bgSenH = 0; private var bgSenRot = -1
    private var bgSensor = IntArray(0)

    /**
     * Matches apply's first exits; apply may still do nothing, e.g. for an amount too small to
     * give radii or a mask with too few person pixels.
     */
    fun isActive(mask: SelfieSegmenter.MaskSnapshot?): Boolean =
        hasEffect() && (mask != null || noPersonBlurAll)

    companion object {
        // Downsampling factor of the blur grid; also divides the blur width in boxRadii.
        private const val SCALE = 4

        /** Falloff of the luma-similarity weight in the joint upsample. */
        const val JOINT_UPSAMPLE_LUMA_K = 6f

        /** Below this blurred background weight the plain blur is used (avoids 1/w amplification). */
        const val NORM_BLUR_INV_MIN = 1f / 255f

        /** Dim: desaturation and darkening per unit of dim. */
        const val DIM_DESAT = 0.5f
        const val DIM_DARKEN = 0.6f

        /** Feather width from strength; the 5-tap kernel is used from FEATHER_TAP5_PX on. */
        const val FEATHER_BASE_PX = 1.5f
        const val FEATHER_SPAN_PX = 2.5f
        const val FEATHER_MAX_PX = 4f
        const val FEATHER_TAP5_PX = 2.75f

        // Indexed by absolute luma difference 0..255, so the exponential is never evaluated per
        // pixel.
        private val JOINT_W = FloatArray(256) { i -> exp(-(i / 255f) * JOINT_UPSAMPLE_LUMA_K) }
        // Passed in place of a missing soft mask; never indexed then.
        private val EMPTY_BYTES = ByteArray(0)
    }

    /**
     * Row-major pixels, width * height of them; prepareBgImage reads only the RGB bits of each.
     */
    class BgImage(val argb: IntArray, val width: Int, val height: Int)
}
