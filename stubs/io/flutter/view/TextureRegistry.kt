// Stand-in for the Flutter embedding's TextureRegistry (Flutter is a host program that no registry here
// serves).
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
