/*
 * Maps an ad into a stream of (ad info, position relative to the ad's adjusted start) pairs,
 * sampled on the ads object's shared interval.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Gets current position of the Ad
 */
internal class AdInfoPositionFunction(val ads: AbcServerSideAds) : Function<AdInfo, Observable<Pair<AdInfo, Int>>> {
    override fun apply(adInfo: AdInfo): Observable<Pair<AdInfo, Int>> {
        // Sampling ends when ad completion is signalled; no in-ad filter is applied, so positions
        // before the adjusted start come out negative.
        return ads.intervalObservable.takeUntil(ads.adCompletedObservable())
                .map(CurrentPlayerPositionFunction(this))
                .map(AdjustedPositionFunction(this, adInfo))
    }
}
