/*
 * Filters player position samples, passing one only while the ads object reports being in an ad
 * and the break's adjusted end is not yet passed.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.AdBreak
import io.reactivex.functions.Predicate

/**
 * Is ad break active predicate
 */
internal class AdBreakActivePredicate(val outer: AdBreakPositionFunction,
                                      val adBreak: AdBreak) : Predicate<Int> {
    /**
     * Equality passes, e.g. end 30000 at position 30000 gives 0.
     */
    override fun test(currentPositionMs: Int): Boolean {
        return outer.ads.isInAd && with(outer.ads) { adBreak.adjustedEndPosition } -
                currentPositionMs >= 0
    }
}
