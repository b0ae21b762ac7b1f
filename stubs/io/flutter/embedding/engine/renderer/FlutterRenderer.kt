// Stand-in for the Flutter embedding's FlutterRenderer (Flutter is a host program that no registry here
// serves): hands out SurfaceTextures under increasing ids; nothing composites them.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import io.flutter.view.TextureRegistry

class FlutterRenderer : TextureRegistry {
    private var nextId = 0L

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId++
        val texture = SurfaceTexture(false)
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture() = texture
            override fun release() = texture.release()
        }
    }
}
