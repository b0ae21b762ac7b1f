/*
 * Parses a little-endian binary makeup mesh into UV coordinates, triangle vertex triples and
 * per-feature triangle lists. parse checks the eight-byte header, then parseBody reads UVs,
 * triangles and features in that order. An out-of-range value returns null directly, and a read
 * past the end throws and becomes null through runCatching.
 */
package com.torsarel.video_effects

import java.nio.ByteBuffer
import java.nio.ByteOrder

// UMK1 makeup-mesh wire format. Out-of-range data rejects the whole file,
// so a mesh that reaches the renderer has in-range indices.
class MakeupMesh private constructor(
    val uv: FloatArray,
    val tris: ShortArray,
    private val features: Array<ShortArray?>
) {
    /**
     * Integer division: the array holds three vertex indices per triangle.
     */
    val triCount: Int get() = tris.size / 3

    fun feature(featureId: Int): ShortArray? =
        if (featureId in 0 until FEATURE_COUNT) features[featureId] else null

    companion object {
        const val LANDMARKS = 468
        const val FEATURE_COUNT = 9

        // Fixed feature IDs.
        const val FEATURE_LIPS = 0
        const val FEATURE_EYE_L = 1
        const val FEATURE_EYE_R = 2
        const val FEATURE_BLUSH_L = 3
        const val FEATURE_BLUSH_R = 4
        const val FEATURE_BROW_L = 5
        const val FEATURE_BROW_R = 6
        const val FEATURE_CONTOUR = 7
        const val FEATURE_HIGHLIGHT = 8

        // Any defect yields null.
        fun parse(bytes: ByteArray): MakeupMesh? = runCatching {
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Eight bytes cover the four-byte tag, the version and the landmark count.
            if (bytes.size < 8) return null
            if (b.get() != 0x55.toByte() || b.get() != 0x4D.toByte() || b.get() != 0x4B.toByte() ||
                b.get() != 0x31.toByte()) return null
            // Shorts are masked so they read as unsigned 16-bit values.
            val version = b.short.toInt() and 0xFFFF
            val lm = b.short.toInt() and 0xFFFF
            if (version != 1 || lm != LANDMARKS) return null
            parseBody(b, lm)
        }.getOrNull()

        private fun parseBody(b: ByteBuffer, lm: Int): MakeupMesh? {
            // uv: 468 x 2 float32
            val uv = FloatArray(lm * 2) { b.float }
            // Each coordinate must lie in 0..1, and NaN fails every comparison, so it is checked
            // separately.
            for (v in uv) if (v.isNaN() || v < 0f || v > 1f) return null

            val triangleCount = b.short.toInt() and 0xFFFF
            val tris = ShortArray(triangleCount * 3) {
                val v = b.short.toInt() and 0xFFFF
                // Vertex indices must name a landmark, so a value of 468 or more rejects the file.
                if (v >= lm) return null
                v.toShort()
            }

            val featureCount = b.get().toInt() and 0xFF
            // Unknown feature IDs are skipped; a later duplicate replaces the earlier one.
            val features = arrayOfNulls<ShortArray>(FEATURE_COUNT)
            repeat(featureCount) {
                val id = b.get().toInt() and 0xFF
                val n = b.short.toInt() and 0xFFFF
                val idx = ShortArray(n) {
                    val v = b.short.toInt() and 0xFFFF
                    // Feature entries index triangles, not vertices, so each must be below
                    // triangleCount.
                    if (v >= triangleCount) return null
                    v.toShort()
                }
                if (id < FEATURE_COUNT) features[id] = idx
            }

            return MakeupMesh(uv, tris, features)
        }
    }
}
