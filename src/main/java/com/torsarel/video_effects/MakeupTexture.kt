/*
 * Holds a texture as packed ARGB ints in row-major order, and fromBitmap copies a Bitmap's pixels
 * with a stride equal to its width.
 */
package com.torsarel.video_effects

import android.graphics.Bitmap

/** ARGB pixel texture. */
class MakeupTexture(
    val argb: IntArray,
    val width: Int,
    val height: Int
) {
    companion object {
        fun fromBitmap(bmp: Bitmap): MakeupTexture {
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            return MakeupTexture(px, bmp.width, bmp.height)
        }
    }
}
