// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision, an AAR with native
// code that no registry here serves). There is no model, so by default it finds no face. A test or
// the example hands it a face with FaceLandmarker.handOver(xy, blendshapes, matrix): every
// landmarker returns that face for each frame that follows, until handOver(null). Results come
// back from detectForVideo in VIDEO mode and, in LIVE_STREAM mode, through the result listener,
// synchronously on the thread that called detectAsync. Thresholds and face count are ignored.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) {

    fun detectForVideo(image: MPImage, processing: ImageProcessingOptions, timestampMs: Long): FaceLandmarkerResult {
        check(options.mode == RunningMode.VIDEO) { "detectForVideo needs VIDEO mode" }
        return result(timestampMs)
    }

    fun detectAsync(image: MPImage, processing: ImageProcessingOptions, timestampMs: Long) {
        check(options.mode == RunningMode.LIVE_STREAM) { "detectAsync needs LIVE_STREAM mode" }
        options.listener?.run(result(timestampMs), image)
    }

    fun close() {}

    private fun result(timestampMs: Long): FaceLandmarkerResult {
        val face = handed
        val landmarks = face?.xy?.let { xy -> List(xy.size / 2) { NormalizedLandmark(xy[2 * it], xy[2 * it + 1], null) } }
        return FaceLandmarkerResult(listOfNotNull(landmarks),
            if (options.blendshapes) Optional.of(listOfNotNull(face?.blendshapes?.map { (k, v) -> Category(k, v) })) else Optional.empty(),
            if (options.matrixes) Optional.of(listOfNotNull(face?.matrix)) else Optional.empty(),
            timestampMs)
    }

    private class Face(val xy: FloatArray, val blendshapes: Map<String, Float>?, val matrix: FloatArray?)

    class FaceLandmarkerOptions private constructor() {
        internal var mode = RunningMode.IMAGE
        internal var blendshapes = false
        internal var matrixes = false
        internal var listener: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>? = null

        class Builder internal constructor() {
            private val o = FaceLandmarkerOptions()
            fun setBaseOptions(base: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = apply { o.mode = mode }
            fun setNumFaces(n: Int) = this
            fun setMinFaceDetectionConfidence(v: Float) = this
            fun setMinFacePresenceConfidence(v: Float) = this
            fun setMinTrackingConfidence(v: Float) = this
            fun setOutputFaceBlendshapes(on: Boolean) = apply { o.blendshapes = on }
            fun setOutputFacialTransformationMatrixes(on: Boolean) = apply { o.matrixes = on }
            fun setResultListener(l: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>) = apply { o.listener = l }
            fun setErrorListener(l: ErrorListener) = this
            fun build() = o
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        @Volatile private var handed: Face? = null

        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)

        /**
         * Stand-in only. [xy]: interleaved x, y in 0..1 (478 points for a full face), null for no
         * face; [blendshapes]: score by category name; [matrix]: the 4x4 facial transformation.
         */
        fun handOver(xy: FloatArray?, blendshapes: Map<String, Float>? = null, matrix: FloatArray? = null) {
            handed = xy?.let { Face(it.copyOf(), blendshapes, matrix) }
        }
    }
}

class FaceLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val blendshapes: Optional<List<List<Category>>>,
    private val matrixes: Optional<List<FloatArray>>,
    private val timestamp: Long,
) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = landmarks
    fun faceBlendshapes(): Optional<List<List<Category>>> = blendshapes
    fun facialTransformationMatrixes(): Optional<List<FloatArray>> = matrixes
    fun timestampMs(): Long = timestamp
}
