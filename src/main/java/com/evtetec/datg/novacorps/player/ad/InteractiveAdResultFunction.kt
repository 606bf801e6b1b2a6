/*
 * Runs interactive ad handling for a (break, ad) pair and yields its result as a Single.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.ad.model.AdResult
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Interactive ad result function
 */
internal class InteractiveAdResultFunction(val ads: AbcServerSideAds) : Function<Pair<AdBreak, Ad>, Single<AdResult>> {
    override fun apply(input: Pair<AdBreak, Ad>): Single<AdResult> {
        val currentAdBreak = input.first
        val currentAd = input.second
        // The break's adjusted end is passed along with the break and ad; doFinally clears the
        // interactive flag and restarts the player whether the Single succeeds, errors or is
        // disposed.
        return ads.handleInteractiveAd(currentAdBreak, currentAd,
                with(ads) { currentAdBreak.adjustedEndPosition })
                .doFinally(SetNotPlayingAction(this))
    }
}
