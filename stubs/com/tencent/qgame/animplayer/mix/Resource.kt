// Stand-in for Tencent VAP's mix sources (a renderer that no registry here serves): one source of an
// animation's "src" list, and what the app gave for it.
package com.tencent.qgame.animplayer.mix

import android.graphics.Bitmap

class Src {
    enum class SrcType(val type: String) {
        UNKNOWN("unknown"), IMG("img"), TXT("txt");

        companion object {
            fun of(type: String) = values().firstOrNull { it.type == type } ?: UNKNOWN
        }
    }
}

class Resource(val id: String, val type: Src.SrcType, val tag: String) {
    var bitmap: Bitmap? = null

    /** Stand-in only: the text fetched for a TXT source. */
    var text: String? = null
}
