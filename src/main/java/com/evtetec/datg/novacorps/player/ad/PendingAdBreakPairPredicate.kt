/*
 * Passes an (ad, break) pair only when the break, the second element, has not been watched; the ad
 * is not looked at.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import io.reactivex.functions.Predicate

/**
 * Pending ad break Ad Break pair predicate
 */
internal object PendingAdBreakPairPredicate : Predicate<Pair<Ad, AdBreak>> {
    override fun test(input: Pair<Ad, AdBreak>): Boolean {
        return !input.second.hasBeenWatched
    }
}
