/*
 * Pairs an ad break with the time left until its adjusted end.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.AdBreak
import io.reactivex.functions.Function

/**
 * Remaining ad break function
 */
internal class AdBreakRemainingFunction(val outer: AdBreakPositionFunction,
                                        val adBreak: AdBreak) : Function<Int, Pair<AdBreak, Int>> {
    override fun apply(currentPositionMs: Int): Pair<AdBreak, Int> {
        // Remaining is adjusted end minus position, e.g. end 60000 at 45000 gives 15000; in
        // AdBreakPositionFunction the active filter keeps it at zero or above.
        return Pair(adBreak, with(outer.ads) { adBreak.adjustedEndPosition } - currentPositionMs)
    }
}
