/*
 * Looks up a Channel in a VideoPlayer's channel list, falling back to the first channel.
 */
package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.nebula.pluto.model.Channel
import com.evtetec.datg.nebula.pluto.model.module.VideoPlayer

fun getChannel(player: VideoPlayer?): Channel? {
    return player?.channels?.firstOrNull()
}

fun getChannel(player: VideoPlayer?, id: String?): Channel? {
    // A null id or an unmatched id falls back to the first channel, and a null player or channel
    // list yields null.
    return id?.let { player?.channels?.firstOrNull { it.id == id } } ?: player?.channels?.firstOrNull()
}
