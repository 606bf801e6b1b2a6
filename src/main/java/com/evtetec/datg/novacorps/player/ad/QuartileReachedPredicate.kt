/*
 * Tests whether a player position has reached the configured fraction of an ad.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.functions.Predicate

/**
 * Predicate for Quartile reached
 */
internal class QuartileReachedPredicate(val outer: QuartileObservableFunction,
                                        val adInfo: AdInfo) : Predicate<Int> {
    override fun test(position: Int): Boolean {
        // Threshold is adjusted start plus duration times percentage, e.g. start 10000, duration
        // 20000, 0.25 gives 15000; the comparison is done in floating point.
        return position >= outer.ads.getAdjustedStartPosition(adInfo.ad) +
                (adInfo.ad.duration * outer.percentage)
    }
}
