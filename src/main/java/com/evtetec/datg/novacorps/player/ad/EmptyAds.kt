/*
 * Implements Ads for when ads are unavailable, so callers can keep one code path. Every event
 * observable is Observable.never(), so subscribers stay attached but receive nothing. Position
 * queries report zero and break lookups find nothing.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidEvent
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import java.util.concurrent.TimeUnit
import io.reactivex.Observable

/**
 * Represents ads that are disabled or somehow not available.
 */
class EmptyAds : Ads {
    /**
     * Both flags stay false, so nothing waits on interactive playback or a grace period.
     */
    override val isPlayingInteractiveAd: Boolean
        get() = false
    override val isAdGraceActive: Boolean
        get() = false

    /**
     * Returns zero whatever unit is asked for, since no ad ever plays.
     */
    override fun getCurrentPosition(timeUnit: TimeUnit): Int {
        return 0
    }

    /**
     * never(), unlike empty(), does not complete, so completion handlers downstream are not
     * triggered at subscription.
     */
    override fun adBreakStartedObservable(): Observable<AdBreak> = Observable.never()

    override fun adBreakCompletedObservable(): Observable<AdBreak> = Observable.never()

    override fun adStartedObservable(): Observable<AdInfo> = Observable.never()

    override fun clickThruUrlObservable(): Observable<String> = Observable.never()

    override fun adCompletedObservable(): Observable<AdInfo> = Observable.never()

    override fun adFirstQuartileObservable(): Observable<AdInfo> = Observable.never()

    override fun adMidpointObservable(): Observable<AdInfo> = Observable.never()

    override fun adThirdQuartileObservable(): Observable<AdInfo> = Observable.never()

    override fun adBreakProgressObservable(): Observable<Pair<AdBreak, Int>> = Observable.never()

    override fun adProgressObservable(): Observable<Pair<AdInfo, Int>> = Observable.never()

    override fun vpaidAdEventObservable(): Observable<Pair<Ad, VpaidEvent>> = Observable.never()

    override fun trueXAdEventObservable(): Observable<Pair<Ad, TrueXEvent>> = Observable.never()

    override fun adBreakUnlockedObservable(): Observable<AdBreak> = Observable.never()

    /**
     * Overrides any default lookup so that no position ever maps to a break.
     */
    override fun getAdBreakForPosition(timeMillis: Int): AdBreak? {
        return null
    }

    /**
     * Returns an empty list rather than null, so callers iterating the breaks simply see none.
     */
    override val adBreaks: List<AdBreak>?
        get() = emptyList()

    /**
     * Holds no resources of its own, so it only runs the inherited release.
     */
    override fun release() {
        super.release()
    }
}
