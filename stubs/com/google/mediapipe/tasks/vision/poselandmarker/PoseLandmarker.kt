// Stand-in for MediaPipe's PoseLandmarker (com.google.mediapipe:tasks-vision, an AAR with native
// code that no registry here serves). There is no model, so by default it finds no pose. A test or
// the example hands it a pose with PoseLandmarker.handOver(xy, visibility): every landmarker
// returns that pose for each frame that follows, until handOver(null). LIVE_STREAM results go
// through the result listener, synchronously on the thread that called detectAsync. Thresholds,
// pose count and segmentation masks are ignored.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) {

    fun detectAsync(image: MPImage, processing: ImageProcessingOptions, timestampMs: Long) {
        check(options.mode == RunningMode.LIVE_STREAM) { "detectAsync needs LIVE_STREAM mode" }
        val pose = handed?.let { (xy, vis) -> List(xy.size / 2) { NormalizedLandmark(xy[2 * it], xy[2 * it + 1], vis?.get(it)) } }
        options.listener?.run(PoseLandmarkerResult(listOfNotNull(pose), timestampMs), image)
    }

    fun close() {}

    class PoseLandmarkerOptions private constructor() {
        internal var mode = RunningMode.IMAGE
        internal var listener: OutputHandler.ResultListener<PoseLandmarkerResult, MPImage>? = null

        class Builder internal constructor() {
            private val o = PoseLandmarkerOptions()
            fun setBaseOptions(base: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = apply { o.mode = mode }
            fun setNumPoses(n: Int) = this
            fun setMinPoseDetectionConfidence(v: Float) = this
            fun setMinPosePresenceConfidence(v: Float) = this
            fun setMinTrackingConfidence(v: Float) = this
            fun setOutputSegmentationMasks(on: Boolean) = this
            fun setResultListener(l: OutputHandler.ResultListener<PoseLandmarkerResult, MPImage>) = apply { o.listener = l }
            fun setErrorListener(l: ErrorListener) = this
            fun build() = o
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        @Volatile private var handed: Pair<FloatArray, FloatArray?>? = null

        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)

        /** Stand-in only. [xy]: interleaved x, y in 0..1 (33 points), null for no pose; [visibility]: one per point. */
        fun handOver(xy: FloatArray?, visibility: FloatArray? = null) {
            handed = xy?.let { it.copyOf() to visibility?.copyOf() }
        }
    }
}

class PoseLandmarkerResult internal constructor(private val poses: List<List<NormalizedLandmark>>, private val timestamp: Long) {
    fun landmarks(): List<List<NormalizedLandmark>> = poses
    fun timestampMs(): Long = timestamp
}
