package com.evtetec.datg.novacorps.player.ad.interactive

import android.webkit.JavascriptInterface

import p1.n_2

internal interface VpaidCallback {

    /**
     * Event names in lower camel case, matching the VPAID ad event names.
     */
    companion object {
        const val AD_CLICK_THRU = "adClickThru"
        const val AD_DURATION_CHANGE = "adDurationChange"
        const val AD_ERROR = "adError"
        const val AD_EXPANDED_CHANGE = "adExpandedChange"
        const val AD_IMPRESSION = "adImpression"
        const val AD_INTERACTION = "adInteraction"
        const val AD_LINEAR_CHANGE = "adLinearChange"
        const val AD_LOADED = "adLoaded"
        const val AD_LOG = "adLog"
        const val AD_PAUSED = "adPaused"
        const val AD_PLAYING = "adPlaying"
        const val AD_SIZE_CHANGE = "adSizeChange"
        const val AD_SKIPPABLE_STATE_CHANGE = "adSkippableStateChange"
        const val AD_SKIPPED = "adSkipped"
        const val AD_STARTED = "adStarted"
        const val AD_STOPPED = "adStopped"
        const val AD_USER_ACCEPT_INVITATION = "adUserAcceptInvitation"
        const val AD_USER_CLOSE = "adUserClose"
        const val AD_USER_MINIMIZE = "adUserMinimize"
        const val AD_VIDEO_COMPLETE = "adVideoComplete"
        const val AD_VIDEO_FIRST_QUARTILE = "adVideoFirstQuartile"
        const val AD_VIDEO_MIDPOINT = "adVideoMidpoint"
        const val AD_VIDEO_START = "adVideoStart"
        const val AD_VIDEO_THIRD_QUARTILE = "adVideoThirdQuartile"
        const val AD_VOLUME_CHANGE = "adVolumeChange"
    }

    /**
     * The String-typed properties carry the argument of their callback; adClickThruObservable
     * carries all three click-through arguments as one ClickThru.
     */
    val onHandshakeObservable: n_2<String>
    val adLoadedObservable: n_2<Unit>
    val adStartedObservable: n_2<Unit>
    val adStoppedObservable: n_2<Unit>
    val adSkippedObservable: n_2<Unit>
    val adPlayingObservable: n_2<Unit>
    val adPausedObservable: n_2<Unit>
    val adLinearChangeObservable: n_2<Unit>
    val adExpandedChangeObservable: n_2<Unit>
    val adVideoFirstQuartileObservable: n_2<Unit>
    val adVideoMidpointObservable: n_2<Unit>
    val adVideoThirdQuartileObservable: n_2<Unit>
    val adVideoCompleteObservable: n_2<Unit>
    val adClickThruObservable: n_2<ClickThru>
    val adInteractionObservable: n_2<String>
    val adVideoStartObservable: n_2<Unit>
    val adUserAcceptInvitationObservable: n_2<Unit>
    val adUserMinimizeObservable: n_2<Unit>
    val adUserCloseObservable: n_2<Unit>
    val adSkippableStateChangeObservable: n_2<Unit>
    val adSizeChangeObservable: n_2<Unit>
    val adVolumeChangeObservable: n_2<Unit>
    val adImpressionObservable: n_2<Unit>
    val adDurationChangeObservable: n_2<Unit>
    val adErrorObservable: n_2<String>
    val adLogObservable: n_2<String>

    /**
     * Every field is nullable because the page may pass null or omit any argument.
     */
    data class ClickThru(val url: String?, val id: String?, val playerHandles: String?)

    fun reset()

    /**
     * Parameters across this bridge are nullable because JavaScript can call with null or missing
     * values.
     */
    @JavascriptInterface
    fun onHandshake(handshake: String?)

    @JavascriptInterface
    fun adLoaded()

    @JavascriptInterface
    fun adStarted()

    @JavascriptInterface
    fun adStopped()

    @JavascriptInterface
    fun adSkipped()

    @JavascriptInterface
    fun adPlaying()

    @JavascriptInterface
    fun adPaused()

    @JavascriptInterface
    fun adLinearChange()

    @JavascriptInterface
    fun adExpandedChange()

    @JavascriptInterface
    fun adVideoFirstQuartile()

    @JavascriptInterface
    fun adVideoMidpoint()

    @JavascriptInterface
    fun adVideoThirdQuartile()

    @JavascriptInterface
    fun adVideoComplete()

    /**
     * All three values arrive as strings, including playerHandles.
     */
    @JavascriptInterface
    fun adClickThru(url: String?, id: String?, playerHandles: String?)

    @JavascriptInterface
    fun adInteraction(id: String?)

    @JavascriptInterface
    fun adVideoStart()

    @JavascriptInterface
    fun adUserAcceptInvitation()

    @JavascriptInterface
    fun adUserMinimize()

    @JavascriptInterface
    fun adUserClose()

    @JavascriptInterface
    fun adSkippableStateChange()

    @JavascriptInterface
    fun adSizeChange()

    @JavascriptInterface
    fun adVolumeChange()

    @JavascriptInterface
    fun adImpression()

    @JavascriptInterface
    fun adDurationChange()

    /**
     * message may be null if the page supplies none.
     */
    @JavascriptInterface
    fun adError(message: String?)

    @JavascriptInterface
    fun adLog(message: String?)
}
