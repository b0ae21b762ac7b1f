// Stand-in for MediaPipe Tasks' result containers (com.google.mediapipe:tasks-vision, not served
// here): a landmark in 0..1 image coordinates, and a named score (a blendshape).
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark internal constructor(private val px: Float, private val py: Float, private val vis: Float?) {
    fun x(): Float = px
    fun y(): Float = py
    fun visibility(): Optional<Float> = Optional.ofNullable(vis)
}

class Category internal constructor(private val name: String, private val value: Float) {
    fun categoryName(): String = name
    fun score(): Float = value
}
