/*
 * Passes a break only when it is not the NO_AD_BREAK sentinel and has not yet been watched; both
 * checks must hold.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.AdBreak
import io.reactivex.functions.Predicate

/**
 * Is pending ad break predicate
 */
internal object PendingAdBreakPredicate : Predicate<AdBreak> {
    override fun test(adBreak: AdBreak): Boolean =
        adBreak != AbcServerSideAds.NO_AD_BREAK && !adBreak.hasBeenWatched
}
