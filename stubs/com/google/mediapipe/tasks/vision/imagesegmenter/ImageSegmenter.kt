// Stand-in for MediaPipe's ImageSegmenter (com.google.mediapipe:tasks-vision, an AAR with native
// code that no registry here serves). There is no model, so by default a result holds no masks. A
// test or the example hands it masks with ImageSegmenter.handOver(category, width, height,
// confidence), in the model's own classes: every segmenter returns them for each frame that
// follows, until handOver(null). The category mask is one byte per pixel, the confidence mask
// (the first class's) one native-order float per pixel. LIVE_STREAM results go through the result
// listener, synchronously on the thread that called segmentAsync.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

class ImageSegmenter private constructor(private val options: ImageSegmenterOptions) {

    fun segmentAsync(image: MPImage, timestampMs: Long) {
        check(options.mode == RunningMode.LIVE_STREAM) { "segmentAsync needs LIVE_STREAM mode" }
        val m = handed
        options.listener?.run(ImageSegmenterResult(
            Optional.ofNullable(m?.first?.takeIf { options.category }),
            Optional.ofNullable(m?.second?.takeIf { options.confidence }?.let { listOf(it) })), image)
    }

    fun segmentAsync(image: MPImage, processing: ImageProcessingOptions, timestampMs: Long) = segmentAsync(image, timestampMs)

    fun close() {}

    class ImageSegmenterOptions private constructor() {
        internal var mode = RunningMode.IMAGE
        internal var category = false
        internal var confidence = true
        internal var listener: OutputHandler.ResultListener<ImageSegmenterResult, MPImage>? = null

        class Builder internal constructor() {
            private val o = ImageSegmenterOptions()
            fun setBaseOptions(base: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = apply { o.mode = mode }
            fun setOutputCategoryMask(on: Boolean) = apply { o.category = on }
            fun setOutputConfidenceMasks(on: Boolean) = apply { o.confidence = on }
            fun setResultListener(l: OutputHandler.ResultListener<ImageSegmenterResult, MPImage>) = apply { o.listener = l }
            fun setErrorListener(l: ErrorListener) = this
            fun build() = o
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        @Volatile private var handed: Pair<MPImage, MPImage?>? = null

        fun createFromOptions(context: Context, options: ImageSegmenterOptions) = ImageSegmenter(options)

        /** Stand-in only. [category]: width × height class bytes, null for no masks; [confidence]: width × height floats. */
        fun handOver(category: ByteArray?, width: Int = 0, height: Int = 0, confidence: FloatArray? = null) {
            handed = category?.let {
                require(it.size == width * height && (confidence == null || confidence.size == it.size))
                MPImage(width, height, ByteBuffer.wrap(it.copyOf())) to confidence?.let { c ->
                    val b = ByteBuffer.allocate(4 * c.size).order(ByteOrder.nativeOrder())
                    b.asFloatBuffer().put(c)
                    MPImage(width, height, b)
                }
            }
        }
    }
}

class ImageSegmenterResult internal constructor(private val category: Optional<MPImage>, private val confidence: Optional<List<MPImage>>) {
    fun categoryMask(): Optional<MPImage> = category
    fun confidenceMasks(): Optional<List<MPImage>> = confidence
}
