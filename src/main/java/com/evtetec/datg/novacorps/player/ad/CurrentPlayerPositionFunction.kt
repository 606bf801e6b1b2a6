/*
 * Replaces each tick of the ad position stream with the player's current position; the tick count
 * is not used.
 */
package com.evtetec.datg.novacorps.player.ad

import io.reactivex.functions.Function

/**
 * Gets the player's current position
 */
internal class CurrentPlayerPositionFunction(val outer: AdInfoPositionFunction) : Function<Long, Int> {
    override fun apply(input: Long): Int {
        return outer.ads.player.getCurrentPosition()
    }
}
