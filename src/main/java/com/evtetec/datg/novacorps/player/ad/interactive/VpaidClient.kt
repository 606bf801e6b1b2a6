/*
 * Declares the native side that drives a VPAID ad unit inside a loaded page. The methods send it
 * commands such as init, start, resize and skip. The properties expose its state as Single values,
 * each yielding one result or an error when subscribed. loadPage returns an Observable<Unit>.
 */
package com.evtetec.datg.novacorps.player.ad.interactive

import io.reactivex.Observable
import io.reactivex.Single

internal interface VpaidClient {

    var adVolume: Single<Double>

    var adSkippableState: Single<Boolean>

    var adRemainingTime: Single<Int>

    var adExpanded: Single<Boolean>

    var adIcons: Single<Boolean>

    var adLinear: Single<Boolean>

    var adWidth: Single<Double>

    var adHeight: Single<Double>

    var adDuration: Single<Int>

    var adCompanions: Single<String>

    /**
     * vpaidCallback defaults to null, so callers may load the page without a bridge object.
     */
    fun loadPage(url: String?,
                 adTag: String?,
                 adCompleteCallback: String?,
                 vpaidCallback: VpaidCallback? = null): Observable<Unit>

    fun handshakeVersion(version: String?)

    fun initAd(width: String?,
               height: String?,
               viewMode: String?,
               bitrate: String?,
               creativeData: String?,
               environmentVars: String?)

    fun resizeAd(width: String?,
                 height: String?,
                 viewMode: String?)

    fun startAd()

    fun stopAd()

    fun pauseAd()

    fun resumeAd()

    fun expandAd()

    fun collapseAd()

    fun skipAd()

    fun forceStopPage()
}
