// Stand-in for Tencent VAP's player callbacks (a renderer that no registry here serves): what the
// player reports, and how it asks the app for the content of mix sources.
package com.tencent.qgame.animplayer.inter

import android.graphics.Bitmap
import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.mix.Resource

interface IAnimListener {
    /** Returning false stops the play. */
    fun onVideoConfigReady(config: AnimConfig): Boolean = true
    fun onVideoStart()
    fun onVideoComplete()
    fun onVideoDestroy()
    fun onFailed(errorType: Int, errorMsg: String?)
}

interface IFetchResource {
    fun fetchImage(resource: Resource, result: (Bitmap?) -> Unit)
    fun fetchText(resource: Resource, result: (String?) -> Unit)
    fun releaseResource(resources: List<Resource>)
}
