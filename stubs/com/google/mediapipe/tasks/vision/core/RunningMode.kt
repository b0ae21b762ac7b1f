// Stand-in for MediaPipe Tasks Vision's running modes and per-frame options
// (com.google.mediapipe:tasks-vision, not served here). The rotation is taken and ignored: the
// landmarks and masks handed to the stand-ins are returned as they are.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }

class ImageProcessingOptions private constructor() {
    class Builder internal constructor() {
        fun setRotationDegrees(degrees: Int) = this
        fun build() = ImageProcessingOptions()
    }

    companion object {
        fun builder() = Builder()
    }
}
