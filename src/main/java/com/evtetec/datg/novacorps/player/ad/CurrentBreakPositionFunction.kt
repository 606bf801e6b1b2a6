/*
 * Replaces each interval tick with the player's current position, read when the tick arrives; the
 * tick count itself is unused.
 */
package com.evtetec.datg.novacorps.player.ad

import io.reactivex.functions.Function

/**
 * Current position of ad break function
 */
internal class CurrentBreakPositionFunction(val outer: AdBreakPositionFunction) : Function<Long, Int> {
    override fun apply(t: Long): Int {
        return outer.ads.player.getCurrentPosition()
    }
}
