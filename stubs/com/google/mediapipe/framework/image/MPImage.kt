// Stand-in for MediaPipe's image container (com.google.mediapipe:tasks-vision, an AAR with native
// code that no registry here serves). An MPImage only carries its size, plus the pixels of the
// masks the task stand-ins return.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(val width: Int, val height: Int, internal val buffer: ByteBuffer? = null)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap.width, bitmap.height)
}

object ByteBufferExtractor {
    /** The image's pixels, read-only, from position 0. */
    fun extract(image: MPImage): ByteBuffer = requireNotNull(image.buffer) { "not a ByteBuffer image" }.asReadOnlyBuffer()
}
