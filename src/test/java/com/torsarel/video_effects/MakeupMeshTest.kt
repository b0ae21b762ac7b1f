/*
 * Builds UMK1 bytes with umk, where each parameter can spoil one field, and checks that
 * MakeupMesh.parse accepts the default and returns null for each defect.
 */
package com.torsarel.video_effects

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MakeupMeshTest {
    private fun umk(magic: String = "UMK1", version: Int = 1, landmarks: Int = 468, uv: Float = 0.5f,
                    corner: Int = 2, featureTri: Int = 0, cut: Int = 0): ByteArray {
        // 3772 bytes are allocated but 3771 are written. Copying up to position drops the unused
        // byte, and cut trims further to make a truncated mesh.
        val b = ByteBuffer.allocate(8 + 936 * 4 + 2 + 6 + 1 + 5 + 1 + 3 + 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put(magic.toByteArray()).putShort(version.toShort()).putShort(landmarks.toShort())
        // Only the eighth UV float takes uv, so a single out-of-range value must reject the whole
        // mesh.
        repeat(936) { b.putFloat(if (it == 7) uv else 0.5f) }
        // One triangle, (0, 1, corner). A corner of 468 is one past the last of the 468 landmarks.
        b.putShort(1).putShort(0).putShort(1).putShort(corner.toShort())
        // Lips on triangle [featureTri], then an unknown feature 9, skipped.
        b.put(2).put(0).putShort(1).putShort(featureTri.toShort()).put(9).putShort(1).putShort(0)
        return b.array().copyOf(b.position() - cut)
    }

    @Test fun parsesAWellFormedMesh() {
        val m = MakeupMesh.parse(umk())!!
        // The one triangle's vertices come back as listed.
        assertArrayEquals(shortArrayOf(0, 1, 2), m.tris)
        assertArrayEquals(shortArrayOf(0), m.feature(MakeupMesh.FEATURE_LIPS))
        // A feature the file does not define comes back as null.
        assertNull(m.feature(MakeupMesh.FEATURE_BROW_L))
    }

    @Test fun rejectsEachDefect() {
        for ((what, bytes) in listOf("short header" to umk().copyOf(7), "magic" to umk(magic = "UMK2"),
            "version" to umk(version = 2), "landmark count" to umk(landmarks = 467), "uv above 1" to umk(uv = 1.01f),
            "uv below 0" to umk(uv = -0.01f), "uv NaN" to umk(uv = Float.NaN), "vertex index" to umk(corner = 468),
            "triangle index" to umk(featureTri = 1), "truncated" to umk(cut = 1)))
            assertNull(what, MakeupMesh.parse(bytes))
    }
}
