/*
 * Replaces each tick of the quartile poll with the player's current position, ignoring the tick
 * count.
 */
package com.evtetec.datg.novacorps.player.ad

import io.reactivex.functions.Function

/**
 * Quartile current position function
 */
internal class QuartileCurrentPositionFunction(val outer: QuartileObservableFunction) : Function<Long, Int> {
    override fun apply(it: Long): Int {
        return outer.ads.player.getCurrentPosition()
    }
}
