package com.evtetec.datg.novacorps.player.ad.interactive

import p1.n_2
import p1.t_2

internal interface VpaidClient {

    var adVolume: t_2<Double>

    var adSkippableState: t_2<Boolean>

    var adRemainingTime: t_2<Int>

    var adExpanded: t_2<Boolean>

    var adIcons: t_2<Boolean>

    var adLinear: t_2<Boolean>

    var adWidth: t_2<Double>

    var adHeight: t_2<Double>

    var adDuration: t_2<Int>

    var adCompanions: t_2<String>

    /**
     * vpaidCallback is optional; callers that pass none still get the returned value.
     */
    fun loadPage(url: String?,
                 adTag: String?,
                 adCompleteCallback: String?,
                 vpaidCallback: VpaidCallback? = null): n_2<Unit>

    /**
     * handshakeVersion, initAd and startAd follow the VPAID call sequence.
     */
    fun handshakeVersion(version: String?)

    /**
     * Every argument is a string, so the caller formats numbers such as width, height and bitrate.
     */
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
