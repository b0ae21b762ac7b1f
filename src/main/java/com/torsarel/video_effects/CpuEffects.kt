package com.torsarel.video_effects

import android.graphics.Bitmap
import kotlin.math.ceil
import kotlin.math.floor

/**
 * CPU mirror of GlGrade's per-pixel colour stages for one colour: [gradeTint] runs a colour through
 * the filter LUT at [filterIntensity], then whitening, with GRADE_FRAGMENT's constants and LUT
 * layout, so makeup drawn over graded pixels matches them.
 */
class CpuEffects {
    @Volatile var filterIntensity: Float = 1f
    @Volatile var whitening: Float = 0f
    @Volatile private var lut: MakeupTexture? = null

    /** The same LUT bitmap GlGrade.setLutBitmap takes; its pixels are copied, null removes it. */
    fun setLutBitmap(bmp: Bitmap?) {
        lut = bmp?.let { MakeupTexture.fromBitmap(it) }
    }

    fun gradeTint(pixel: Int): Int {
        var r = (pixel ushr 16 and 0xFF) / 255f
        var g = (pixel ushr 8 and 0xFF) / 255f
        var b = (pixel and 0xFF) / 255f
        // uLutMix: the filter intensity, only while a LUT is set.
        val lut = this.lut
        val mix = filterIntensity.coerceIn(0f, 1f)
        if (lut != null && mix > 0f) {
            val o = sampleCube(lut, r, g, b)
            r += (o[0] - r) * mix; g += (o[1] - g) * mix; b += (o[2] - b) * mix
        }
        // Whitening: one luminance lift added to all three channels, falling off with luma squared.
        val wh = whitening.coerceIn(0f, 1f)
        if (wh > 0f) {
            val head = (1f - (WLUM_R * r + WLUM_G * g + WLUM_B * b)).coerceIn(0f, 1f)
            val lift = wh * WHITEN_COEFF * head * head
            r = (r + lift).coerceIn(0f, 1f); g = (g + lift).coerceIn(0f, 1f); b = (b + lift).coerceIn(0f, 1f)
        }
        return (pixel and 0xFF000000.toInt()) or (to8(r) shl 16) or (to8(g) shl 8) or to8(b)
    }

    // GRADE_FRAGMENT's lut(): 8x8 tiles of 64 in a 512x512 strip, bilinear in r,g inside a tile
    // and mixed across the two nearest blue tiles (trilinear).
    private fun sampleCube(lut: MakeupTexture, r: Float, g: Float, b: Float): FloatArray {
        val blue = b.coerceIn(0f, 1f) * 63f
        val sx = 0.125f - 1f / 512f
        val ox = 0.5f / 512f + sx * r.coerceIn(0f, 1f)
        val oy = 0.5f / 512f + sx * g.coerceIn(0f, 1f)
        val c1 = tile(lut, floor(blue), ox, oy); val c2 = tile(lut, ceil(blue), ox, oy)
        val f = blue - floor(blue)
        return FloatArray(3) { i ->
            val s = 16 - 8 * i
            val a = (c1 ushr s and 0xFF) / 255f
            a + ((c2 ushr s and 0xFF) / 255f - a) * f
        }
    }

    // texture2D with GL_LINEAR and CLAMP_TO_EDGE at normalised (tile + offset).
    private fun tile(lut: MakeupTexture, t: Float, ox: Float, oy: Float): Int {
        val ty = floor(t / 8f)
        val tx = t - ty * 8f
        // GL texel centres sit at (i + 0.5) / size; MeshRaster's fetch puts them at i / (size - 1).
        val u = ((tx * 0.125f + ox) * lut.width - 0.5f) / (lut.width - 1)
        val v = ((ty * 0.125f + oy) * lut.height - 0.5f) / (lut.height - 1)
        return MeshRaster.bilinearFetchArgb(lut, u, v)
    }

    private fun to8(v: Float): Int = (v * 255f + 0.5f).toInt().coerceIn(0, 255)

    companion object {
        // GRADE_FRAGMENT's WLUM and WHITEN_COEFF.
        private const val WLUM_R = 0.30078125f
        private const val WLUM_G = 0.5859375f
        private const val WLUM_B = 0.11328125f
        private const val WHITEN_COEFF = 0.6f
    }
}
