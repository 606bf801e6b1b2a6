/*
 * Produces a Single that emits the ad info once playback reaches a given fraction of the ad,
 * polling the player position on its own timer rather than the shared interval.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Quartile observable function
 */
internal class QuartileObservableFunction(val ads: AbcServerSideAds,
                                          val percentage: Double) : Function<AdInfo, Single<AdInfo>> {
    /**
     * Integer division, e.g. 2000 ms gives 250, 30000 ms gives 500, and a duration under 8 ms
     * gives 0.
     */
    override fun apply(adInfo: AdInfo): Single<AdInfo> {
        // poll at an eighth of the ad duration, at most every 500 ms
        val interval = minOf(adInfo.ad.duration / 8L,
                500L)

        // The interval never completes on its own, so the Single waits until the threshold is met
        // or it is disposed; the first qualifying position is swapped for the ad info.
        return Observable.interval(interval, TimeUnit.MILLISECONDS)
                .map(QuartileCurrentPositionFunction(this))
                .filter(QuartileReachedPredicate(this, adInfo))
                .firstOrError()
                .map(ConstantAdInfoFunction(adInfo))
    }
}
