/*
 * Converts a mix Resource into a PlatformVapResource, copying id and tag. Only the IMG source type
 * maps to IMAGE, and every other type becomes TEXT.
 */
package app.misi.vap_player_android

import com.tencent.qgame.animplayer.mix.Resource
import com.tencent.qgame.animplayer.mix.Src

internal fun Resource.toPlatform(): PlatformVapResource =
    PlatformVapResource(
        id = id,
        type =
            when (type) {
                Src.SrcType.IMG -> PlatformResourceType.IMAGE
                else -> PlatformResourceType.TEXT
            },
        tag = tag,
    )
