package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.AdBreak
import io.reactivex.functions.Predicate

/**
 * is not no ad break predicate
 */
internal object NotNoAdBreakPredicate : Predicate<AdBreak> {
    /**
     * Drops the NO_AD_BREAK sentinel, compared by equality rather than identity.
     */
    override fun test(adBreak: AdBreak): Boolean = adBreak != AbcServerSideAds.NO_AD_BREAK
}
