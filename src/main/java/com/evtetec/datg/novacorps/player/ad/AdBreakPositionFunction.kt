/*
 * Turns an ad break into a stream of (break, milliseconds remaining) pairs, sampled from the
 * player position on the ads object's shared interval.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.AdBreak
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Gets current position of the Ad Break
 */
internal class AdBreakPositionFunction(val ads: AbcServerSideAds) : Function<AdBreak, Observable<Pair<AdBreak, Int>>> {
    /**
     * Ticks stop once the break completes; each is mapped to the current position, dropped when
     * not in an ad or past the break's end, then turned into remaining time.
     */
    override fun apply(adBreak: AdBreak): Observable<Pair<AdBreak, Int>> =
        ads.intervalObservable.takeUntil(ads.adBreakCompletedObservable())
            .map(CurrentBreakPositionFunction(this))
            .filter(AdBreakActivePredicate(this, adBreak))
            .map(AdBreakRemainingFunction(this, adBreak))
}
