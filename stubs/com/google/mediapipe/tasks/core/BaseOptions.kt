// Stand-in for MediaPipe Tasks' core options and listener types (com.google.mediapipe:tasks-core,
// not served here). There is no model to run: the model path and delegate are taken and ignored,
// and a missing model file is not an error (the callers have no fallback that a failure would
// start; a failed build only switches their effect off).
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor() {
    class Builder internal constructor() {
        fun setModelAssetPath(path: String) = this
        fun setDelegate(delegate: Delegate) = this
        fun build() = BaseOptions()
    }

    companion object {
        fun builder() = Builder()
    }
}

class OutputHandler private constructor() {
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}

fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
