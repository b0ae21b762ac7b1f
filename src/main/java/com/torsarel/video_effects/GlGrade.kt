/*
 * Grades WebRTC camera texture frames on the GPU in up to three full-screen passes, all drawn
 * through one shared framebuffer object. The first pass copies the camera image into an RGBA
 * texture and can lift its shadows. The second is an edge-stopping multi-ring blur. The third
 * blends the original with the blur and then applies skin and background LUTs, a skin hue shift, a
 * filter LUT and a luminance lift. Tunables and pending LUT or mask data may be set from any
 * thread; uploadPending turns the pending data into textures on the GL thread at the start of each
 * full render. render needs a current GL context, and its result is either a caller-owned texture
 * or, with readbackOnly, a reused one that renderToPixels reads back into packed RGB ints.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.webrtc.GlShader
import org.webrtc.GlUtil
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

/**
 * GlGrade — GPU beauty and colour grade for camera frames.
 *
 * The camera texture is copied (with an optional shadow lift) into a drawable
 * RGBA texture, blurred by a multi-ring edge-stopping low-pass, and then run
 * through the grade pass: skin smoothing, clarity, skin/background LUTs, skin
 * hue shift, the filter LUT and whitening.
 */
class GlGrade {
    /**
     * Tuning constants for face tracking, ring radii and edge hardness, plus the shader sources
     * compiled by ensureCopy, copyCamera and ensureGl.
     */
    companion object {
        /** Frames the last good face width is held after the face is lost. */
        private const val COAST_FRAMES = 30
        /** Face-width EMA α. */
        private const val FACE_W_EMA = 0.1f

        // Per-ring edge hardness: EDGE_HARD_MAX at zero smoothing, tapering to
        // the ring's *_MIN value at full smoothing.
        private const val EDGE_INNER_MIN = 2.0f
        /**
         * The blur weights each tap by exp(-|luma difference| * hardness), so lower values let a
         * luminance step through. For a 0.1 luma step, hardness 8 keeps exp(-0.8) ≈ 0.45 of the
         * tap and hardness 2 keeps exp(-0.2) ≈ 0.82. At smoothing 0.5 the three rings get 5.0,
         * 5.75 and 6.5.
         */
        private const val EDGE_MID_MIN = 3.5f
        private const val EDGE_OUTER_MIN = 5.0f
        private const val EDGE_HARD_MAX = 8.0f

        /** Structure-gate tap distance as a fraction of the face width. */
        private const val EDGE_STEP_FACE_FRAC = 0.008f
        // Below these smoothing levels the low-pass drops its outer rings.
        private const val RING_DROP2_BELOW = 0.55f
        /**
         * With these thresholds, smoothing 0.2 gives one ring, 0.4 gives two and 0.6 gives three.
         * Non-zero clarity overrides the tiers, and smoothingRingCap can lower the count further.
         */
        private const val RING_DROP3_BELOW = 0.25f
        private const val MID_STRIDE = 8

        /** Radius gain at smoothing=1.0: radii scale by 1 + RADIUS_REACH * smoothing. */
        private const val RADIUS_REACH = 0.75f

        private const val TAG = "UtdVideoFx"

        /**
         * Used as uTexMatrix for the low-pass and grade passes. The copy pass has already applied
         * the frame's own transform into srcTex, so the later passes sample it straight through.
         */
        private val IDENTITY = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )

        // Full-screen quad; uTexMatrix maps the texture coordinates.
        private const val VERTEX = """
            attribute vec4 aPos;
            attribute vec4 aTex;
            uniform mat4 uTexMatrix;
            varying vec2 vTex;
            void main() {
              gl_Position = aPos;
              vTex = (uTexMatrix * aTex).xy;
            }
        """

        // Render the camera OES image to a drawable RGBA texture ONCE so the
        // multi-pass chain below samples a plain sampler2D. Also applies the
        // shadow lift.
        private const val COPY_OES_FRAGMENT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTex;
            uniform samplerExternalOES sTex;
            uniform float uShadowLift;
            void main() {
              vec4 color = texture2D(sTex, vTex);
              float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
              float headroom = 1.0 - luma;
              float lift = uShadowLift * luma * headroom * headroom;
              lift = min(lift, 1.0 - max(color.r, max(color.g, color.b)));
              gl_FragColor = vec4(color.rgb + vec3(lift), color.a);
            }
        """
        // The same copy for RGB texture frames, which are bound as plain 2D textures.
        private val COPY_RGB_FRAGMENT = COPY_OES_FRAGMENT
            .replace("#extension GL_OES_EGL_image_external : require", "").replace("samplerExternalOES", "sampler2D")

        /**
         * Multi-ring edge-stopping blur: up to three rings of 8 taps each, every
         * tap weighted by its luminance difference from the centre pixel.
         */
        private const val LOWPASS_FRAGMENT = """
            precision highp float;
            varying vec2 vTex;
            uniform sampler2D sTex;
            uniform vec2 uTexel;
            uniform vec3 uRadii;
            uniform float uRings;
            // Luminance-edge hardness, PER RING (x = inner, y = mid, z = outer). High =
            // the blur refuses to cross a luminance step; low = it averages across it.
            // One value for all three rings cannot be right: see EDGE_HARD_* in Kotlin.
            uniform vec3 uEdge;

            const vec3 LUM = vec3(0.299, 0.587, 0.114);

            vec2 dirOf(int i) {
              if (i == 0) return vec2( 1.0,  0.0);
              if (i == 1) return vec2(-1.0,  0.0);
              if (i == 2) return vec2( 0.0,  1.0);
              if (i == 3) return vec2( 0.0, -1.0);
              if (i == 4) return vec2( 1.0,  1.0);
              if (i == 5) return vec2(-1.0,  1.0);
              if (i == 6) return vec2( 1.0, -1.0);
              return vec2(-1.0, -1.0);
            }

            void main() {
              vec3 c = texture2D(sTex, vTex).rgb;
              float lum = dot(c, LUM);
              vec3 sum = c;
              float wsum = 1.0;
              for (int i = 0; i < 8; i++) {
                vec2 d = dirOf(i);
                // Ring 1 always; the outer two are uniform-branched, so the whole draw
                // takes one path and the skipped taps are genuinely not fetched.
                vec3 s1 = texture2D(sTex, clamp(vTex + d * uTexel * uRadii.x, 0.0, 1.0)).rgb;
                float w1 = exp(-abs(dot(s1, LUM) - lum) * uEdge.x);
                sum += s1 * w1; wsum += w1;

                if (uRings > 1.5) {
                  vec3 s2 = texture2D(sTex, clamp(vTex + d * uTexel * uRadii.y, 0.0, 1.0)).rgb;
                  float w2 = exp(-abs(dot(s2, LUM) - lum) * uEdge.y) * 0.6;
                  sum += s2 * w2; wsum += w2;
                }
                if (uRings > 2.5) {
                  vec3 s3 = texture2D(sTex, clamp(vTex + d * uTexel * uRadii.z, 0.0, 1.0)).rgb;
                  float w3 = exp(-abs(dot(s3, LUM) - lum) * uEdge.z) * 0.35;
                  sum += s3 * w3; wsum += w3;
                }
              }
              gl_FragColor = vec4(sum / wsum, 1.0);
            }
        """

        /**
         * Second pass: recombination + the per-pixel colour stages.
         */
        private const val GRADE_FRAGMENT = """
            precision highp float;
            varying vec2 vTex;
            uniform sampler2D sSrc;
            uniform sampler2D sLp;
            uniform sampler2D sLut;
            uniform sampler2D sSkinLut;
            uniform sampler2D sBgLut;
            uniform sampler2D sExcl;

            uniform float uLowpass;
            uniform float uSmoothing;
            uniform float uDetail;
            uniform float uClarity;
            uniform float uWhitening;
            uniform float uSkinAmount;
            uniform float uSkinShift;
            uniform float uLutMix;
            uniform float uHasExcl;
            uniform float uSkinAdaptive;
            /** One source texel, for the structure gate's gradient taps. */
            uniform vec2 uTexel;
            /** Structure-gate tap distance, in texels. Scaled to the face so that the
             *  gate measures large-scale structure and not a blemish's own edge. */
            uniform float uEdgeStep;
            uniform vec2 uSkinCbCr;
            uniform vec2 uSkinYBand;

            const vec3 LUM = vec3(0.299, 0.587, 0.114);
            // The exact rationals of Android's integer luma (77r + 150g + 29b) >> 8, so
            // the float and byte forms describe one curve. MIRROR whitenLum* in the
            // parity contract.
            const vec3 WLUM = vec3(0.30078125, 0.5859375, 0.11328125);
            const float WHITEN_COEFF = 0.6;
            const float SKIN_SHIFT_DEG = 12.0;
            const float SKIN_TOL_CB = 0.085;
            const float SKIN_TOL_CR = 0.075;
            const float SKIN_CB_FIXED = 0.425;
            const float SKIN_CR_FIXED = 0.415;
            const float SKIN_TOL_CB_FIXED = 0.095;
            const float SKIN_TOL_CR_FIXED = 0.085;
            const float LUMA_GATE_FLOOR = 0.6;
            const float LUMA_BAND_MARGIN = 0.12;
            const float LUMA_LOOSE_LO = 1.2;
            const float LUMA_LOOSE_HI = 1.9;
            // MIRROR CpuEffects.BLEMISH_FLOOR / DETAIL_CRUSH — the reasoning and the
            // device measurement that set them live there. Short version: at 0.22 the
            // blemish mask was a gate, not a bias, and capped the slider at a measured
            // 10% roughness reduction on flat skin.
            const float BLEMISH_FLOOR = 0.90;
            const float DETAIL_CRUSH = 0.35;
            const float BLEMISH_LO = 0.02;
            const float BLEMISH_HI = 0.12;

            /** Structure gate: the gradient window over which smoothing is handed
             *  back to the original. The tap distance is uEdgeStep (face-scaled). */
            /** Darkness guard band as fractions of the face's own 20th-percentile luma:
             *  fully skin at or above SKIN_DARK_HI of it, not skin at or below SKIN_DARK_LO.
             *  0.85 leaves the shadowed side of a face untouched; 0.55 sits well above any
             *  beard or brow. MIRROR CpuEffects + iOS. */
            const float SKIN_DARK_LO = 0.55;
            const float SKIN_DARK_HI = 0.85;
            const float EDGE_GATE_LO = 0.030;
            const float EDGE_GATE_HI = 0.110;

            // Healing bands, in luminance below the local neighbourhood (0..1).
            // SPOT: fades in over LO..FULL, and fades back OUT over KEEP..MAX so that
            // anything as dark as a brow, a lash or a nostril is left completely alone.
            const float SPOT_LO = 0.020;
            const float SPOT_FULL = 0.050;
            /** `med` radius as a fraction of `wide` — a few spot-widths out. */
            const float MED_FRAC = 0.30;
            /**
             * How dark the surrounding AREA may be before this stops being treated as
             * an isolated mark. Low, because a beard or a brow drags its whole
             * neighbourhood down and a mole does not move it at all.
             */
            const float AREA_LO = 0.015;
            const float AREA_HI = 0.055;
            /** Hard ceiling on the lift, so no single pixel can be pushed far. */
            const float LIFT_CAP = 0.14;
            // NOTE: under-eye shadow is deliberately NOT handled here. A version that
            // keyed on "darker than a wide neighbourhood" lifted the shaded half of a
            // side-lit face and left a bright seam across the nose — because that test
            // cannot tell an eye bag from ordinary directional lighting. The band has
            // to be identified by POSITION (a landmark mask under each eye), not by
            // contrast, so it belongs with the face mesh and not in this shader's
            // constants. A spot IS identifiable by contrast, which is why the block
            // above works and this one was removed rather than re-tuned.

            /** Compass directions for the wide reference. */
            vec2 dirOfW(int i) {
              if (i == 0) return vec2( 1.0,  0.0);
              if (i == 1) return vec2(-1.0,  0.0);
              if (i == 2) return vec2( 0.0,  1.0);
              if (i == 3) return vec2( 0.0, -1.0);
              if (i == 4) return vec2( 0.7,  0.7);
              if (i == 5) return vec2(-0.7,  0.7);
              if (i == 6) return vec2( 0.7, -0.7);
              return vec2(-0.7, -0.7);
            }

            // 8x8 tiles of 64 in a 512x512 strip. Hardware bilinear covers r,g inside a
            // tile and the mix covers b across tiles, which IS trilinear — the same
            // interpolation CpuEffects.sampleCube does with TETRA_LUT off.
            vec3 lut(vec3 c, sampler2D tex) {
              vec3 q = clamp(c, 0.0, 1.0);
              float blue = q.b * 63.0;
              vec2 t1; t1.y = floor(floor(blue) / 8.0); t1.x = floor(blue) - t1.y * 8.0;
              vec2 t2; t2.y = floor(ceil(blue)  / 8.0); t2.x = ceil(blue)  - t2.y * 8.0;
              float sx = 0.125 - 1.0 / 512.0;
              float ox = 0.5 / 512.0 + sx * q.r;
              float oy = 0.5 / 512.0 + sx * q.g;
              vec2 p1 = vec2(t1.x * 0.125 + ox, t1.y * 0.125 + oy);
              vec2 p2 = vec2(t2.x * 0.125 + ox, t2.y * 0.125 + oy);
              return mix(texture2D(tex, p1).rgb, texture2D(tex, p2).rgb, fract(blue));
            }

            // Soft skin membership in YCbCr. MIRROR CpuEffects.skinWeight.
            float skinWeight(vec3 c) {
              float y  = dot(c, LUM);
              float cb = (c.b - y) * 0.564 + 0.5;
              float cr = (c.r - y) * 0.713 + 0.5;
              if (uSkinAdaptive < 0.5) {
                // No face sampled yet: a FEATHERED fixed window. Feathered, not a hard
                // box, so a no-face frame has no visible skin edge cutting through it.
                vec2 dF = vec2((cb - SKIN_CB_FIXED) / SKIN_TOL_CB_FIXED,
                               (cr - SKIN_CR_FIXED) / SKIN_TOL_CR_FIXED);
                return 1.0 - smoothstep(0.72, 1.0, length(dF));
              }
              vec2 d = vec2((cb - uSkinCbCr.x) / SKIN_TOL_CB,
                            (cr - uSkinCbCr.y) / SKIN_TOL_CR);
              float dist = length(d);
              float wChroma = 1.0 - smoothstep(0.72, 1.0, dist);
              if (uSkinYBand.y <= uSkinYBand.x) return wChroma;
              // Per-face luma gate: floor coverage for pixels inside this face's own luma
              // band that are at least loosely chroma-plausible. max(), so it only ever
              // ADDS coverage — this is what recovers dark skin in low light, which the
              // tight chroma gate alone drops.
              float band = smoothstep(uSkinYBand.x - LUMA_BAND_MARGIN, uSkinYBand.x, y) *
                           (1.0 - smoothstep(uSkinYBand.y, uSkinYBand.y + LUMA_BAND_MARGIN, y));
              float loose = 1.0 - smoothstep(LUMA_LOOSE_LO, LUMA_LOOSE_HI, dist);
              // DARKNESS GUARD — beard, brows, lashes, nostrils and the hairline are all
              // far darker than the face's own skin, but their chroma is near-neutral and
              // therefore sits INSIDE the sampled skin window, so the chroma test passed
              // them as skin and the smoother flattened a beard into a brown patch (device
              // report 2026-09-11). The structure gate cannot save it: inside a dense beard
              // the low-pass is flat, so only the beard's OUTLINE reads as structure.
              // Anchored to a FRACTION of the face's own 20th-percentile luma rather than a
              // fixed offset, so it scales with the lighting instead of erasing itself in a
              // dim room. Multiplies the whole weight — no path may smuggle a dark pixel in.
              float skin = max(wChroma, LUMA_GATE_FLOOR * band * loose);
              return skin * smoothstep(SKIN_DARK_LO * uSkinYBand.x, SKIN_DARK_HI * uSkinYBand.x, y);
            }

            // Luminance-preserving hue rotation. MIRROR CpuEffects.hueShift.
            vec3 hueShift(vec3 c, float dh) {
              float mx = max(c.r, max(c.g, c.b));
              float mn = min(c.r, min(c.g, c.b));
              float dd = mx - mn;
              float v = mx;
              float s = mx <= 1e-6 ? 0.0 : dd / mx;
              float h = 0.0;
              if (dd > 1e-6) {
                if (mx == c.r)      h = mod((c.g - c.b) / dd, 6.0);
                else if (mx == c.g) h = (c.b - c.r) / dd + 2.0;
                else                h = (c.r - c.g) / dd + 4.0;
                h /= 6.0;
              }
              h = fract(h + dh);
              float hh = h * 6.0;
              float cc = v * s;
              float x = cc * (1.0 - abs(mod(hh, 2.0) - 1.0));
              float m = v - cc;
              vec3 o;
              if (hh < 1.0)      o = vec3(cc, x, 0.0);
              else if (hh < 2.0) o = vec3(x, cc, 0.0);
              else if (hh < 3.0) o = vec3(0.0, cc, x);
              else if (hh < 4.0) o = vec3(0.0, x, cc);
              else if (hh < 5.0) o = vec3(x, 0.0, cc);
              else               o = vec3(cc, 0.0, x);
              return clamp(o + m, 0.0, 1.0);
            }

            void main() {
              vec3 orig = texture2D(sSrc, vTex).rgb;
              vec3 c = orig;

              if (uLowpass > 0.5) {
                vec3 lp = texture2D(sLp, vTex).rgb;
                if (uSmoothing > 0.0) {
                  float s = uSmoothing * skinWeight(orig);
                  // Facial-feature exclusion: no smoothing on lips and brows, so their
                  // structure survives a high slider instead of melting into the cheek.
                  if (uHasExcl > 0.5) s *= 1.0 - texture2D(sExcl, vec2(vTex.x, 1.0 - vTex.y)).r;

                  // STRUCTURE GATE — the piece this shader was missing, and the reason
                  // every attempt to strengthen the blur smeared the beard instead.
                  //
                  // The reference beauty filter everyone builds on (GPUImage's
                  // BeautifyFilter) runs a SEPARATE edge detector and skips smoothing
                  // where it fires: `if (canny.r < 0.2 && <skin test>) smooth else
                  // origin`. That is what lets it blur hard without destroying a beard
                  // — the protection comes from a dedicated edge pass, not from the
                  // blur's own range term. We were asking one luminance threshold
                  // inside the bilateral to do both jobs, and it can only do one:
                  // tight enough to save the beard meant tight enough to save every
                  // freckle too.
                  //
                  // The edge is measured on the LOW-PASS, not the original, and that
                  // is the whole trick: the blur has already removed pore- and
                  // spot-scale detail, so what still has a gradient there is
                  // structural (beard line, brow, lip, nostril) and a blemish is not.
                  // Free, too — `lp` is already computed and bound.
                  // The tap distance decides WHAT counts as structure, and a fixed 2
                  // texels counted everything. A blemish has a gradient too, so at 2
                  // texels the gate fired on the owner's cheek mark and protected the
                  // very thing the slider is asked to remove.
                  //
                  // At a distance scaled to the face (uEdgeStep), the two taps of a
                  // small mark land OUTSIDE it and read the same skin, so it does not
                  // register; a beard line or a brow separates two genuinely different
                  // regions at any distance and still does. Size again, not contrast.
                  vec2 e = uTexel * uEdgeStep;
                  float l0 = dot(texture2D(sLp, vTex + vec2( e.x, 0.0)).rgb, LUM);
                  float l1 = dot(texture2D(sLp, vTex + vec2(-e.x, 0.0)).rgb, LUM);
                  float l2 = dot(texture2D(sLp, vTex + vec2(0.0,  e.y)).rgb, LUM);
                  float l3 = dot(texture2D(sLp, vTex + vec2(0.0, -e.y)).rgb, LUM);
                  float edge = abs(l0 - l1) + abs(l2 - l3);
                  s *= 1.0 - smoothstep(EDGE_GATE_LO, EDGE_GATE_HI, edge);
                  // Blemish mask: bias smoothing toward blotchy areas and SPARE flat skin
                  // and fine pores, so the result reads as retouched and not as plastic.
                  if (s > 0.0) {
                    vec3 hfv = abs(orig - lp);
                    float hf = (hfv.r + hfv.g + hfv.b) / 3.0;
                    s *= BLEMISH_FLOOR + (1.0 - BLEMISH_FLOOR) *
                         smoothstep(BLEMISH_LO, BLEMISH_HI, hf);
                  }
                  // Frequency separation: keep uDetail of the high-frequency band, so
                  // pore texture comes back on top of the smoothed base — less of it
                  // the higher the slider, or detail alone would cap the effect.
                  // Algebraically this whole line is `mix(orig, lp, s * (1-detailKeep))`
                  // — the "frequency separation" framing adds no expressive power over
                  // a plain lerp, because nothing non-linear sits between the split and
                  // the recombination. detailKeep is therefore a silent inverse GAIN on
                  // the slider, and with the shipped defaults (uDetail 0.5) it capped a
                  // slider at 100 to 67.5% of a full blend. The reference filters blend
                  // to 100%. That is a direct, quantified answer to "why is theirs
                  // stronger", and it is not a mask or an edge problem.
                  //
                  // detailKeep now falls to 0 as the slider reaches the top, so 100
                  // means 100 regardless of what textureDetail happens to hold — the UI
                  // drives it too, but a preset that sets only `smoothing` must not
                  // silently inherit a 32% haircut.
                  float detailKeep = uDetail * (1.0 - uSmoothing);
                  c = mix(c, lp + (orig - lp) * detailKeep, s);
                }
                // Spot/blemish HEALING was implemented here and removed (2026-09-11).
                //
                // Smoothing blurs a dark mark; erasing one means REPLACING it with the
                // skin around it. Three attempts at that shipped a white blob at the face
                // edge, a bright seam across the nose, and a flicker — each a different
                // reference (neighbourhood mean, low-pass, wide sample) recomputed per
                // frame with nothing holding it steady. The owner's verdict was to drop
                // the feature, so the code is gone rather than left switched off.
                //
                // Anything that returns here needs temporal stabilisation and a landmark
                // mask, validated offline on still frames the way the face mesh port was.
                // A beauty control that flickers is worse than one that does nothing.

                // Clarity: signed local contrast on the original high-frequency band.
                if (uClarity != 0.0) c += (orig - lp) * uClarity;
                c = clamp(c, 0.0, 1.0);
              }

              if (uSkinAmount > 0.0) {
                float sw = skinWeight(c);
                vec3 graded = mix(lut(c, sBgLut), lut(c, sSkinLut), sw);
                c = mix(c, graded, uSkinAmount);
              }

              if (uSkinShift != 0.0) {
                float sw = skinWeight(c);
                if (sw > 0.0) c = mix(c, hueShift(c, SKIN_SHIFT_DEG * uSkinShift / 360.0), sw);
              }

              if (uLutMix > 0.0) c = mix(c, lut(c, sLut), uLutMix);

              if (uWhitening > 0.0) {
                // A LUMINANCE lift: ONE value added to all three channels, so every
                // channel difference survives — and those differences ARE the skin's
                // colour. The old per-channel push toward white shrank them (a skin tone
                // 200,150,140 lost 60% of its red-green distance at full strength), which
                // is what read as washed out. Headroom falls off quadratically, so a lit
                // forehead barely moves while shadows lift hard.
                float lum = dot(c, WLUM);
                float head = clamp(1.0 - lum, 0.0, 1.0);
                c = clamp(c + uWhitening * WHITEN_COEFF * head * head, 0.0, 1.0);
              }

              gl_FragColor = vec4(c, 1.0);
            }
        """
    }

    // Live tunables, read fresh on every render.
    @Volatile var smoothing: Float = 0f
    /**
     * Share of the high-frequency band put back over the smoothed base, clamped to 0..1. The
     * shader multiplies it by (1 - smoothing), so it has no effect at full smoothing: with detail
     * 0.5 and smoothing 0.4, 0.3 of the band is kept.
     */
    @Volatile var textureDetail: Float = 0.5f
    /**
     * Clamped to -1..1. Any non-zero value forces the low-pass pass and the three-ring tier, and
     * it adds (orig - lp) * clarity after smoothing.
     */
    @Volatile var clarity: Float = 0f
    /**
     * Clamped to 0..1. It scales a single value added to all three channels, with headroom that
     * falls off quadratically with luma.
     */
    @Volatile var whitening: Float = 0f
    /**
     * Clamped to 0..1. It only takes effect when both the skin and the background LUT textures
     * exist; otherwise the uniform is sent as 0.
     */
    @Volatile var skinAmount: Float = 0f
    /**
     * Clamped to -1..1 and scaled in the shader to a hue rotation of at most 12 degrees, applied
     * in proportion to each pixel's skin weight.
     */
    @Volatile var skinToneShift: Float = 0f
    /**
     * Mix of the filter LUT, clamped to 0..1. It is forced to 0 while no LUT texture is uploaded.
     */
    @Volatile var filterIntensity: Float = 1f

    /**
     * Coerced into 1..3 before use, so 0 or a negative value acts as 1 and anything above 3 acts
     * as 3.
     */
    @Volatile var smoothingRingCap: Int = 3
    /** Face box and face width in pixels; only faceWidthPx is read here. */
    @Volatile var faceBoxCx: Float = 0f
    @Volatile var faceBoxCy: Float = 0f
    @Volatile var faceBoxHalfW: Float = 0f
    @Volatile var faceBoxHalfH: Float = 0f
    /**
     * A value of 1 or less means no face this frame and starts the coast counter in render.
     */
    @Volatile var faceWidthPx: Float = 0f
    /** Last good face width, held for COAST_FRAMES frames after the face is lost. */
    private var lastFaceWidthPx = 0f
    /**
     * Number of consecutive frames without a face since the last detection; it is reset to 0
     * whenever faceWidthPx is above 1.
     */
    private var faceCoast = 0
    /** EMA-smoothed face width used for the radii and the structure gate. */
    private var fwSmoothed = 0f
    /** Adaptive skin: sampled YCbCr target and the face's skin-luma band. */
    @Volatile var skinAdaptive: Boolean = false
    /**
     * These defaults equal the shader's fixed-window centre (0.425, 0.415). They are read only
     * when skinAdaptive is true.
     */
    @Volatile var skinCb: Float = 0.425f
    @Volatile var skinCr: Float = 0.415f
    /**
     * When skinYHi is not above skinYLo, skinWeight returns the chroma weight alone. With the
     * defaults 0 and 0, both the luma band gate and the darkness guard are therefore off.
     */
    @Volatile var skinYLo: Float = 0f
    @Volatile var skinYHi: Float = 0f

    /**
     * The single framebuffer object created by ensureCopy. bindTarget reattaches each pass's
     * output texture to it.
     */
    private var fbo = 0
    /**
     * Created by ensureCopy; the RGB variant is compiled lazily by copyCamera on the first non-OES
     * frame.
     */
    private var copyProgram: GlShader? = null
    private var copyRgbProgram: GlShader? = null
    /**
     * The low-pass and grade programs are compiled together by ensureGl, which the lightOnly path
     * never calls.
     */
    private var lowpassProgram: GlShader? = null
    private var gradeProgram: GlShader? = null

    /**
     * srcTex and lpTex are sized texW by texH and are reallocated together by ensureTargets.
     */
    private var srcTex = 0      // drawable RGBA of the input, full size
    private var lpTex = 0       // pass 1 out
    /**
     * 0 means no filter LUT. The grade pass then binds neutralTex on that unit and sends uLutMix
     * as 0.
     */
    private var lutTex = 0
    /**
     * A 1x1 RGBA texture bound on any unit whose LUT or mask is missing, so every sampler in the
     * grade program has a texture. The matching amount uniforms are 0 in those cases.
     */
    private var neutralTex = 0

    /**
     * Written by setLutBitmap and consumed by uploadPending under the same monitor. A pending
     * bitmap is either uploaded or recycled if it is replaced first.
     */
    @Volatile private var pendingLut: Bitmap? = null
    /**
     * Set when a null LUT is requested; uploadPending then deletes lutTex before looking at any
     * pending bitmap.
     */
    @Volatile private var clearLut = false
    // Skin + background grades (slots 3/4) and the facial-feature exclusion mask (slot 5).
    private var skinTex = 0
    /**
     * The skin grade runs only while both skinTex and bgTex are non-zero.
     */
    private var bgTex = 0
    /**
     * Single-channel mask texture. The grade shader samples it with the y coordinate flipped and
     * scales smoothing by one minus its red channel.
     */
    private var exclTex = 0
    /**
     * Skin and background bitmaps are always set or cleared as a pair by setSkinBitmaps.
     */
    @Volatile private var pendingSkin: Bitmap? = null
    @Volatile private var pendingBg: Bitmap? = null
    /**
     * Direct buffer that uploadExcl copies the mask into, kept while its capacity covers w*h.
     */
    private var exclusionUploadBuffer: ByteBuffer? = null
    // Pending changes, applied on the GL thread by uploadPending().
    @Volatile private var clearSkin = false
    @Volatile private var pendingExcl: ByteArray? = null
    /**
     * Width and height that go with pendingExcl; they are read together with it inside
     * uploadPending.
     */
    @Volatile private var pendingExclW = 0
    @Volatile private var pendingExclH = 0
    /**
     * Makes uploadPending delete exclTex and reset its size, which turns off the feature exclusion
     * via uHasExcl.
     */
    @Volatile private var clearExcl = false

    // Reused across frames.
    private var readbackBytes: ByteArray? = null
    // Direct buffer for glReadPixels, reused across frames.
    private var readbackBuf: ByteBuffer? = null
    // Output texture reused by readbackOnly renders. 0 = not allocated.
    private var readbackTex = 0
    /**
     * Size that srcTex and lpTex were allocated at. Any other input size makes ensureTargets
     * reallocate them along with the readback texture.
     */
    private var texW = 0
    private var texH = 0

    /**
     * Set by ensureGl after compiling and cleared by dispose, so the next full render recompiles.
     */
    private var ready = false
    /**
     * Four clip-space corners in triangle-strip order, covering the whole viewport.
     */
    private val fullQuad = GlUtil.createFloatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f),
    )
    /**
     * Texture coordinates matching fullQuad's corners. In the copy pass they go through the
     * frame's transform matrix; elsewhere they pass through IDENTITY.
     */
    private val texQuad = GlUtil.createFloatBuffer(
        floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f),
    )

    /** Swap the grading LUT. Any thread; applied on the GL thread next frame. */
    @Synchronized
    fun setLutBitmap(bmp: Bitmap?) {
        // A bitmap still waiting for upload will never be used once it is replaced, so it is
        // recycled here.
        pendingLut?.recycle()
        pendingLut = bmp
        // A null bitmap requests removal. A later non-null call resets the flag, and uploadPending
        // then replaces lutTex with the new bitmap.
        clearLut = (bmp == null)
    }

    /** Set the skin and background LUTs; both or neither. Any thread; GL thread applies. */
    @Synchronized
    fun setSkinBitmaps(skin: Bitmap?, bg: Bitmap?) {
        // Any pair still waiting for upload is recycled first, because the new call supersedes it.
        pendingSkin?.recycle(); pendingBg?.recycle()
        // Supplying only one of the two bitmaps recycles that one and clears both textures, so the
        // grade never runs with half a pair.
        if (skin != null && bg != null) {
            pendingSkin = skin; pendingBg = bg; clearSkin = false
        } else {
            skin?.recycle(); bg?.recycle()
            pendingSkin = null; pendingBg = null
            clearSkin = true
        }
    }

    /** Upload the dense facial-feature mask (w*h bytes, 255 = protect). Any thread; GL applies. */
    @Synchronized
    fun setExclusionMask(mask: ByteArray?, w: Int, h: Int) {
        // Shares the monitor with uploadPending, so a new mask cannot be nulled unseen. The array
        // is kept by reference until the GL thread copies it; a clear also drops a pending mask.
        if (mask != null && w > 0 && h > 0) { pendingExcl = mask; pendingExclW = w; pendingExclH = h }
        else { pendingExcl = null; clearExcl = true }
    }

    /**
     * Texture and size returned by render. Unless readbackOnly was set, the texture is newly
     * allocated and the caller releases it with releaseTexture.
     */
    class Output(val textureId: Int, val width: Int, val height: Int)

    /**
     * Runs on the thread that owns the current GL context. The lightOnly path needs only the copy
     * program and framebuffer. The full path compiles its programs once, applies pending uploads,
     * ensures the size-dependent targets, copies the camera, runs the optional low-pass and then
     * the grade pass.
     */
    fun render(
        input: VideoFrame.TextureBuffer,
        shadowLift: Float = 0f,
        /** Copy the camera with shadow lift only: no low-pass and no grade pass. */
        lightOnly: Boolean = false,
        /** Render into the reused readback texture and return it without the
         *  unbind/finish step, for an immediate readback by the caller. */
        readbackOnly: Boolean = false,
    ): Output {
        /**
         * Both paths need the copy program and the framebuffer, so these are created before the
         * path split.
         */
        ensureCopy()
        val w = input.width
        val h = input.height

        /**
         * Returns a freshly allocated texture on each call. If the copy or finishOutput throws
         * (finishOutput throws on a GL error in this mode), the texture is deleted before
         * rethrowing, so nothing leaks.
         */
        if (lightOnly) {
            val out = allocTarget(w, h)
            try {
                copyCamera(input, out, shadowLift)
                return finishOutput(out, w, h, isOes = true, lightOnly = true)
            } catch (t: Throwable) {
                deleteTex(out)
                throw t
            }
        }

        /**
         * Programs first, then pending textures, then targets. copyCamera below writes into
         * srcTex, so ensureTargets must have sized it to this frame.
         */
        ensureGl()
        uploadPending()
        ensureTargets(w, h)

        /**
         * From here on every pass samples srcTex as a plain 2D texture, whatever type the input
         * frame was.
         */
        copyCamera(input, srcTex, shadowLift)

        /**
         * Out-of-range tunables are clamped here rather than in the setters, since fields may be
         * written from any thread at any time.
         */
        val smooth = smoothing.coerceIn(0f, 1f)
        val clr = clarity.coerceIn(-1f, 1f)
        /**
         * When false, pass 1 is skipped and the grade shader skips its whole low-pass block
         * because uLowpass is sent as 0.
         */
        val needLp = smooth > 0f || clr != 0f

        // Pass 1: wide multi-ring edge-stopping blur to the low-pass texture.
        if (needLp) {
            // lpTex becomes the render target, while srcTex is sampled on unit 0 in the next
            // steps.
            bindTarget(lpTex, w, h)
            val p = lowpassProgram!!
            p.useProgram()
            bind2D(0, srcTex, p, "sTex")
            GLES20.glUniform2f(p.getUniformLocation("uTexel"), 1f / w, 1f / h)
            GLES20.glUniformMatrix4fv(p.getUniformLocation("uTexMatrix"), 1, false, IDENTITY, 0)
            // Radius multiplier that grows with the slider: smoothing 0.5 gives 1.375, and full
            // smoothing gives 1.75.
            val reach = 1f + RADIUS_REACH * smooth
            // Hold the last face width for COAST_FRAMES frames after the face is lost.
            if (faceWidthPx > 1f) {
                // A detected face refreshes the held width and restarts the coast count.
                lastFaceWidthPx = faceWidthPx
                faceCoast = 0
            } else if (lastFaceWidthPx > 1f) {
                // After the face is lost, the held width survives 30 further frames while
                // faceCoast counts 1..30. On the 31st lost frame it is zeroed, so rawFace becomes
                // 0 from that frame on. This tracking only advances on frames that run the
                // low-pass.
                if (faceCoast < COAST_FRAMES) faceCoast++ else lastFaceWidthPx = 0f
            } else {
                lastFaceWidthPx = 0f
            }
            // Current width if a face is present, otherwise the held width, otherwise 0.
            val rawFace = if (faceWidthPx > 1f) faceWidthPx
                else if (lastFaceWidthPx > 1f) lastFaceWidthPx else 0f
            // EMA of the face width.
            val sm = fwSmoothed
            // Once a width is established, each frame moves 10% of the way toward rawFace: 200
            // with a raw value of 300 gives 210. After coasting ends, rawFace is 0 and the width
            // decays by 10% per frame (200, 180, 162, ...), so the radii shrink gradually instead
            // of snapping. The first face after none is taken directly.
            val faceW = if (sm > 1f) sm + FACE_W_EMA * (rawFace - sm) else rawFace
            // fwSmoothed also drives uEdgeStep in the grade pass below, so both passes use the
            // same width.
            fwSmoothed = faceW
            // Ring radii scale with the face width and the slider; fixed radii with no face.
            val (r1, r2, r3) = if (faceW > 1f) {
                // Radii are in texels, because the shader multiplies them by uTexel. For a 400 px
                // face at full smoothing (reach 1.75): 8.4, 19.6 and 35, all inside their clamps.
                // For a 100 px face at reach 1: 1.2, 2.8 and 5. With no face at reach 1 the fixed
                // values are 2, 5 and 9.
                Triple((0.012f * faceW * reach).coerceIn(1f, 24f),
                    (0.028f * faceW * reach).coerceIn(2f, 32f),
                    (faceW * 0.05f * reach).coerceIn(3f, 40f))
            } else Triple(reach * 2f, 5f * reach, reach * 9f)
            // The shader reads these as inner, mid and outer ring distances; the mid and outer
            // taps are weighted 0.6 and 0.35 against the inner ring.
            GLES20.glUniform3f(p.getUniformLocation("uRadii"), r1, r2, r3)
            // Edge hardness tapers per ring with the smoothing slider.
            GLES20.glUniform3f(p.getUniformLocation("uEdge"),
                EDGE_HARD_MAX - smooth * (EDGE_HARD_MAX - EDGE_INNER_MIN),
                EDGE_HARD_MAX - smooth * (EDGE_HARD_MAX - EDGE_MID_MIN),
                EDGE_HARD_MAX - smooth *
                    (EDGE_HARD_MAX - EDGE_OUTER_MIN))

            // Ring count ramps with the slider, so a light touch smooths a handful of
            // texels and only a hard drag earns the full 3-ring reach. Clarity always
            // uses all three rings. smoothingRingCap caps the count.
            var rings = when {
                // Clarity forces three rings ahead of the slider tiers.
                clr != 0f -> 3
                // Below 0.25 smoothing only the inner ring is sampled (8 taps); below 0.55 two
                // rings (16 taps); otherwise three (24 taps).
                smooth < RING_DROP3_BELOW -> 1
                smooth < RING_DROP2_BELOW -> 2
                else -> 3
            }
            // The cap applies after the clarity override, so a cap of 1 limits even clarity to one
            // ring.
            rings = kotlin.math.min(rings, smoothingRingCap.coerceIn(1, 3))
            // Sent as a float; the shader tests it against 1.5 and 2.5 to pick the ring count.
            GLES20.glUniform1f(p.getUniformLocation("uRings"), rings.toFloat())

            // Draws the blur of srcTex into lpTex over the full viewport.
            drawQuad(p)
        }

        // Reuse the persistent readback texture for readbackOnly; otherwise a fresh one.
        val outTex = if (readbackOnly) {
            // Allocated once at the current size. ensureTargets deletes it and zeroes the id when
            // the size changes, so it is reallocated here at the new size.
            if (readbackTex == 0) readbackTex = allocTarget(w, h)
            readbackTex
        } else allocTarget(w, h)
        /**
         * The grade output replaces lpTex as the framebuffer attachment; lpTex is then only
         * sampled.
         */
        bindTarget(outTex, w, h)
        val g = gradeProgram!!
        g.useProgram()
        GLES20.glUniformMatrix4fv(g.getUniformLocation("uTexMatrix"), 1, false, IDENTITY, 0)
        /**
         * Fixed unit mapping for the grade pass: 0 source, 1 low-pass, 2 filter LUT, 3 skin LUT, 4
         * background LUT, 5 exclusion mask.
         */
        bind2D(0, srcTex, g, "sSrc")
        /**
         * Without a low-pass, the shader never reads sLp, but binding srcTex keeps the unit
         * pointing at a valid texture.
         */
        bind2D(1, if (needLp) lpTex else srcTex, g, "sLp")
        bind2D(2, if (lutTex != 0) lutTex else neutralTex, g, "sLut")
        bind2D(3, if (skinTex != 0) skinTex else neutralTex, g, "sSkinLut")
        bind2D(4, if (bgTex != 0) bgTex else neutralTex, g, "sBgLut")
        bind2D(5, if (exclTex != 0) exclTex else neutralTex, g, "sExcl")
        /**
         * Turns on the smoothing, structure gate, blemish bias and clarity steps in the shader.
         */
        GLES20.glUniform1f(g.getUniformLocation("uLowpass"), if (needLp) 1f else 0f)
        GLES20.glUniform1f(g.getUniformLocation("uSmoothing"), smooth)
        /**
         * Texel size for the structure gate. Its tap distance is 0.8% of the smoothed face width,
         * clamped to 1.5..24 texels: a 400 px face gives 3.2, a 100 px face gives 0.8 which is
         * raised to 1.5, and no face gives 3.
         */
        GLES20.glUniform2f(g.getUniformLocation("uTexel"), 1f / w, 1f / h)
        // Structure-gate tap distance, scaled to the face width; 3 texels with no face.
        GLES20.glUniform1f(g.getUniformLocation("uEdgeStep"),
            (if (fwSmoothed > 1f) fwSmoothed * EDGE_STEP_FACE_FRAC else 3f).coerceIn(1.5f, 24f))
        /**
         * The shader further scales this by (1 - smoothing) before recombining.
         */
        GLES20.glUniform1f(g.getUniformLocation("uDetail"), textureDetail.coerceIn(0f, 1f))
        GLES20.glUniform1f(g.getUniformLocation("uClarity"), clr)
        GLES20.glUniform1f(g.getUniformLocation("uWhitening"), whitening.coerceIn(0f, 1f))
        /**
         * Forced to 0 unless both skin-grade textures exist, because the shader would otherwise
         * mix against neutralTex.
         */
        GLES20.glUniform1f(g.getUniformLocation("uSkinAmount"),
            if (skinTex != 0 && bgTex != 0) skinAmount.coerceIn(0f, 1f) else 0f)
        /**
         * The shader turns -1..1 into -12..+12 degrees, i.e. up to 1/30 of a full hue turn.
         */
        GLES20.glUniform1f(g.getUniformLocation("uSkinShift"), skinToneShift.coerceIn(-1f, 1f))
        // Only apply the filter LUT when one is uploaded.
        GLES20.glUniform1f(g.getUniformLocation("uLutMix"),
            if (lutTex != 0) filterIntensity.coerceIn(0f, 1f) else 0f)
        // Facial-feature exclusion: no smoothing on lips/brows.
        GLES20.glUniform1f(g.getUniformLocation("uHasExcl"), if (exclTex != 0) 1f else 0f)
        // Adaptive skin from the face's own YCbCr (0 = fixed window, no face yet).
        GLES20.glUniform1f(g.getUniformLocation("uSkinAdaptive"), if (skinAdaptive) 1f else 0f)
        /**
         * Target chroma for the adaptive skin window; the shader ignores it while uSkinAdaptive is
         * 0.
         */
        GLES20.glUniform2f(g.getUniformLocation("uSkinCbCr"), skinCb, skinCr)
        /**
         * Lower and upper skin luma. The lower value also anchors the darkness guard: for skinYLo
         * 0.4, pixels at luma 0.22 or below get no skin weight, and pixels at 0.34 or above keep
         * their full weight.
         */
        GLES20.glUniform2f(g.getUniformLocation("uSkinYBand"), skinYLo, skinYHi)
        /**
         * Writes the graded frame into outTex.
         */
        drawQuad(g)

        // readbackOnly output stays attached for the caller's immediate readback.
        if (readbackOnly) return Output(outTex, w, h)
        /**
         * The readbackOnly return above skips this step, so in that mode the framebuffer and
         * attachment stay bound.
         */
        return finishOutput(outTex, w, h, isOes = input.type == VideoFrame.TextureBuffer.Type.OES)
    }

    /**
     * Draws the input texture through its transform into target at the input's own size, applying
     * the shadow lift. After this, every later pass can use the identity matrix.
     */
    private fun copyCamera(input: VideoFrame.TextureBuffer, target: Int, shadowLift: Float) {
        // Converts the frame's 3x3 android.graphics.Matrix into the 4x4 form that uTexMatrix
        // expects.
        val texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(input.transformMatrix)
        val isOes = input.type == VideoFrame.TextureBuffer.Type.OES
        bindTarget(target, input.width, input.height)
        // ensureCopy guarantees the OES program exists. The RGB program is compiled on the first
        // RGB frame and kept for later ones.
        val p = if (isOes) copyProgram!! else copyRgbProgram ?: GlShader(VERTEX, COPY_RGB_FRAGMENT).also { copyRgbProgram = it }
        p.useProgram()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // An OES frame must be bound to the external target and an RGB frame to the 2D target,
        // matching each program's sampler type.
        GLES20.glBindTexture(
            if (isOes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D, input.textureId,
        )
        GLES20.glUniform1i(p.getUniformLocation("sTex"), 0)
        GLES20.glUniformMatrix4fv(p.getUniformLocation("uTexMatrix"), 1, false, texMatrix, 0)
        // At 0 the lift is zero and the copy passes colours through unchanged. Otherwise the lift
        // peaks in the mid-shadows, is zero at black and white, and is capped so the brightest
        // channel cannot exceed 1.
        GLES20.glUniform1f(p.getUniformLocation("uShadowLift"), shadowLift)
        drawQuad(p)
    }

    /**
     * Same render, read back into an int[] of 0x00RRGGBB pixels, top row first
     * (GL rows are flipped). Returns false if out is too small or GL fails, so the
     * caller can fall back to the CPU path.
     */
    fun renderToPixels(input: VideoFrame.TextureBuffer, out: IntArray, shadowLift: Float = 0f): Boolean {
        // Returns false instead of throwing in every failure case, so the caller can fall back to
        // another path.
        val w = input.width; val h = input.height
        // Needs room for one int per pixel; a larger array keeps its extra entries untouched.
        if (out.size < w * h) return false
        // readbackOnly renders into the reused readback texture, so no per-frame texture needs
        // deleting here. Any exception from render becomes a false return.
        val rb = try { render(input, shadowLift, readbackOnly = true) } catch (t: Throwable) {
            Log.e(TAG, "GlGrade: hybrid render failed → CPU path", t); return false
        }
        try {
            // Four bytes per pixel, because glReadPixels is asked for RGBA and unsigned bytes.
            val need = w * h * 4
            // The direct buffer is reused while it is large enough and replaced by a larger one
            // when the frame grows.
            val direct = readbackBuf?.takeIf { it.capacity() >= need }
                ?: ByteBuffer.allocateDirect(need).order(ByteOrder.nativeOrder()).also { readbackBuf = it }
            // Reattaches the graded texture and sets the viewport explicitly, so the read does not
            // depend on the state render left behind.
            bindTarget(rb.textureId, w, h)   // attach + viewport
            direct.rewind()
            // Reads from the framebuffer's colour attachment. GL returns rows bottom-up, which the
            // loop below reverses.
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, direct)
            val rgErr = GLES20.glGetError()
            // The finally block still unbinds the framebuffer and texture on this early return.
            if (rgErr != GLES20.GL_NO_ERROR) {
                return false
            }
            // Heap copy of the readback, reused across frames, so the loop indexes a plain byte
            // array.
            val arr = readbackBytes?.takeIf { it.size >= need }
                ?: ByteArray(need).also { readbackBytes = it }
            direct.rewind()
            direct.get(arr, 0, need)
            // Index into out, advanced one pixel at a time across all rows.
            var i = 0
            // Vertical flip (GL origin BOTTOM-left → top-left) and RGBA → 0x00RRGGBB in one pass.
            for (y in h - 1 downTo 0) {
                // Byte offset of GL row y. For w=2 and h=2, out[0..1] come from bytes 8..15 (GL
                // row 1) and out[2..3] from bytes 0..7 (GL row 0).
                var s = y * w * 4
                val rowEnd = i + w
                while (i < rowEnd) {
                    // Masking with 0xFF turns Kotlin's signed bytes into 0..255; the alpha byte at
                    // s+3 is skipped.
                    val r = arr[s].toInt() and 0xFF
                    val g = arr[s + 1].toInt() and 0xFF
                    val b = arr[s + 2].toInt() and 0xFF
                    // The top byte stays 0, giving 0x00RRGGBB.
                    out[i] = (r shl 16) or (g shl 8) or b
                    s += 4; i++
                }
            }
        } catch (t: Throwable) {
            // GL or buffer failures during readback are logged and reported as false.
            Log.e(TAG, "GlGrade: readback failed → CPU path", t)
            return false
        } finally {
            // Never leave our framebuffer or texture bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            // Runs on success and failure alike, so later code on the thread finds no framebuffer
            // or texture left bound.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        // Reached only when the read succeeded and every pixel was converted.
        return true
    }

    /** Delete a texture returned by render(). */
    fun releaseTexture(textureId: Int) {
        // An id of 0 is ignored. This is meant for textures from normal renders; the readback
        // texture is owned and freed by this class.
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    /**
     * Unbinds, waits for the GPU, and checks the GL error flag before handing a texture on.
     */
    private fun finishOutput(outTex: Int, w: Int, h: Int, isOes: Boolean, lightOnly: Boolean = false): Output {
        // Leave nothing bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // The output texture may be sampled in another context or on another thread, so nothing is
        // left bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Make sure the passes have completed before the output is handed on.
        GLES20.glFinish()

        // glGetError returns one pending error flag and clears it.
        val err = GLES20.glGetError()
        // In lightOnly mode an error is thrown, and the caller in render deletes the output
        // texture.
        if (lightOnly && err != GLES20.GL_NO_ERROR) {
            throw IllegalStateException("Camera shadow lift GL error: $err")
        }
        // For full renders the output is still returned, and only the first error over this
        // object's lifetime is logged.
        if (err != GLES20.GL_NO_ERROR && !loggedGlError) {
            loggedGlError = true
            Log.e(
                TAG, "render: glGetError=0x${Integer.toHexString(err)} (w=$w h=$h oes=$isOes) " +
                    "— graded output is likely wrong; check EGL context currency on the capture thread.",
            )
        }
        // The caller now owns outTex.
        return Output(outTex, w, h)
    }
    // One-shot guard for the GL error log above, so it does not spam every frame.
    private var loggedGlError = false

    /**
     * Every pass draws through the one framebuffer, so switching targets means reattaching the
     * texture. The framebuffer stays bound afterwards.
     */
    private fun bindTarget(tex: Int, w: Int, h: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0,
        )
        // The viewport must match the target size, or the quad would cover only part of it or
        // overrun it.
        GLES20.glViewport(0, 0, w, h)
    }

    /**
     * Attribute arrays are reset on every draw, because the active program changes between passes.
     */
    private fun drawQuad(p: GlShader) {
        p.setVertexAttribArray("aPos", 2, fullQuad)
        p.setVertexAttribArray("aTex", 2, texQuad)
        // Four vertices in a strip make two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Binds tex to the given unit and points the named sampler at that unit; the caller must
     * already have made p the current program.
     */
    private fun bind2D(unit: Int, tex: Int, p: GlShader, name: String) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(p.getUniformLocation(name), unit)
    }

    /**
     * The copy program and the framebuffer are created once. dispose nulls copyProgram, so the
     * next render recreates both.
     */
    private fun ensureCopy() {
        if (copyProgram != null) return
        copyProgram = GlShader(VERTEX, COPY_OES_FRAGMENT)
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        fbo = ids[0]
    }

    // Compiles the low-pass and grade programs; independent of the frame size.
    private fun ensureGl() {
        // The programs do not depend on frame size, so they are compiled only once until dispose.
        if (ready) return

        lowpassProgram = GlShader(VERTEX, LOWPASS_FRAGMENT)
        gradeProgram = GlShader(VERTEX, GRADE_FRAGMENT)
        // Created here because it is only needed by the grade pass.
        neutralTex = makeNeutralTexture()
        ready = true
        Log.i(TAG, "GlGrade: shaders compiled, FBO ready.")
    }

    // Reallocates the size-dependent targets when the frame size changes.
    private fun ensureTargets(w: Int, h: Int) {
        // srcTex at 0 marks a first run or a disposed state and forces allocation even if the
        // stored size matches.
        if (srcTex != 0 && texW == w && texH == h) return
        // The readback texture is sized to the frame too, so it is freed here and reallocated by
        // render on next use.
        deleteTex(srcTex); deleteTex(lpTex); deleteTex(readbackTex)
        readbackTex = 0
        srcTex = allocTarget(w, h)
        lpTex = allocTarget(w, h)
        texW = w; texH = h
    }

    /**
     * Allocates RGBA8 storage with undefined contents; each pass then overwrites the whole texture
     * through the full-screen quad.
     */
    private fun allocTarget(w: Int, h: Int): Int {
        val id = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        // The texture is left bound to the 2D target; callers rebind as they need.
        return id
    }

    /**
     * Shares the monitor with the three setters, so a pending value and its flags are always read
     * as one consistent set.
     */
    @Synchronized
    private fun uploadPending() {
        // Clears run before uploads, so a clear followed by a new bitmap within one frame ends
        // with the new bitmap uploaded.
        if (clearLut) { deleteTex(lutTex); lutTex = 0; clearLut = false }
        if (clearSkin) { deleteTex(skinTex); deleteTex(bgTex); skinTex = 0; bgTex = 0; clearSkin = false }
        if (clearExcl) { deleteTex(exclTex); exclTex = 0; exclW = 0; exclH = 0; clearExcl = false }
        // Each upload deletes the texture it replaces, then drops its reference to the bitmap
        // without recycling it.
        pendingLut?.let { deleteTex(lutTex); lutTex = uploadBitmap(it); pendingLut = null }
        pendingSkin?.let { deleteTex(skinTex); skinTex = uploadBitmap(it); pendingSkin = null }
        pendingBg?.let { deleteTex(bgTex); bgTex = uploadBitmap(it); pendingBg = null }
        // The size is read before pendingExcl is nulled, under the same monitor the setter holds,
        // so the mask and its size belong together.
        pendingExcl?.let { mask ->
            val w = pendingExclW; val h = pendingExclH
            pendingExcl = null
            // A mask shorter than w*h is discarded, and the previous exclusion texture stays in
            // use.
            if (w > 0 && h > 0 && mask.size >= w * h) uploadExcl(mask, w, h)
        }
    }

    /**
     * Size of the current exclusion texture; uploadExcl uses it to choose between updating the
     * texture and reallocating it.
     */
    private var exclW = 0
    private var exclH = 0

    /** Upload the feature mask as a single-channel LUMINANCE texture, reusing the
     *  existing texture storage when the size is unchanged. */
    private fun uploadExcl(mask: ByteArray, w: Int, h: Int) {
        // Same size and an existing texture means only the contents need replacing, which avoids
        // reallocating texture storage each frame.
        val reuse = exclTex != 0 && exclW == w && exclH == h
        if (!reuse) {
            deleteTex(exclTex)
            exclTex = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D)
            exclW = w; exclH = h
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, exclTex)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)   // w is arbitrary
        // Direct buffer, reused across frames while it is large enough.
        val byteCount = w * h
        // Buffer reused while its capacity covers the mask.
        val buf = exclusionUploadBuffer?.takeIf { it.capacity() >= byteCount }
            ?: ByteBuffer.allocateDirect(byteCount).also {
                exclusionUploadBuffer = it
            }
        // clear, put and flip leave exactly byteCount bytes readable from position 0 for the
        // upload.
        buf.clear()
        buf.put(mask, 0, byteCount)
        buf.flip()
        if (reuse) {
            // Updates in place; the storage already has this size and format.
            GLES20.glTexSubImage2D(  // same size: update the existing storage
                GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buf,
            )
        } else {
            // Allocates storage at the new size and fills it in one call.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buf)
        }
        // Restores GL's default row alignment of 4, so later uploads are not affected by the
        // setting of 1 above.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
    }

    /**
     * Ignoring 0 lets callers pass texture ids that were never allocated without checking first.
     */
    private fun deleteTex(tex: Int) {
        if (tex != 0) GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
    }

    /**
     * GLUtils.texImage2D takes the format and size from the bitmap. The bitmap itself is left to
     * its owner and is not recycled here.
     */
    private fun uploadBitmap(bmp: Bitmap): Int {
        val id = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        return id
    }

    /**
     * Four zero bytes, i.e. one fully transparent black pixel.
     */
    private fun makeNeutralTexture(): Int {
        val id = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        // glTexImage2D reads from a direct buffer.
        val px = ByteBuffer.allocateDirect(4)
        px.put(byteArrayOf(0, 0, 0, 0)); px.rewind()
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px,
        )
        return id
    }

    /**
     * Must run on the GL thread with the same context current. It zeroes every id and clears
     * ready, so a later render rebuilds everything from scratch. Face tracking state, pending
     * bitmaps and the readback buffers are kept.
     */
    fun dispose() {
        // Only the mask upload buffer is dropped here; readbackBuf and readbackBytes remain for
        // reuse.
        exclusionUploadBuffer = null
        copyProgram?.release(); copyRgbProgram?.release(); lowpassProgram?.release(); gradeProgram?.release()
        copyProgram = null; copyRgbProgram = null; lowpassProgram = null; gradeProgram = null
        // The readback texture id is zeroed at once, so render reallocates it on next use.
        deleteTex(srcTex); deleteTex(lpTex); deleteTex(lutTex); deleteTex(readbackTex); readbackTex = 0
        deleteTex(skinTex); deleteTex(bgTex); deleteTex(exclTex); deleteTex(neutralTex)
        srcTex = 0; lpTex = 0; lutTex = 0; skinTex = 0; bgTex = 0; exclTex = 0; neutralTex = 0
        // The framebuffer is created in ensureCopy, so it is deleted only if one exists.
        if (fbo != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            fbo = 0
        }
        // Resetting the sizes and ready makes the next render go through ensureGl, ensureTargets
        // and uploadExcl's allocation path again.
        texW = 0; texH = 0; ready = false; exclW = 0; exclH = 0
    }
}
