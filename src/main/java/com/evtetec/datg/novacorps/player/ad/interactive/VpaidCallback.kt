/*
 * Declares the JavaScript bridge for a VPAID ad: page script calls the @JavascriptInterface
 * methods, and each of them has a same-named observable in the interface. Methods that take
 * arguments pair with String or ClickThru observables, and the others with Unit ones. The
 * companion holds the event names as strings. reset carries no annotation and is not exposed to
 * JavaScript.
 */
package com.evtetec.datg.novacorps.player.ad.interactive

import android.webkit.JavascriptInterface

import io.reactivex.Observable

internal interface VpaidCallback {

    /**
     * Twenty-five event-name strings, one for each event method below except onHandshake, each
     * equal to its method's name.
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
     * The stream types are non-null while the bridge arguments are nullable; RxJava 2 rejects null
     * items, so a null handshake, interaction id, error or log message cannot go into these
     * streams as received.
     */
    val onHandshakeObservable: Observable<String>
    val adLoadedObservable: Observable<Unit>
    val adStartedObservable: Observable<Unit>
    val adStoppedObservable: Observable<Unit>
    val adSkippedObservable: Observable<Unit>
    val adPlayingObservable: Observable<Unit>
    val adPausedObservable: Observable<Unit>
    val adLinearChangeObservable: Observable<Unit>
    val adExpandedChangeObservable: Observable<Unit>
    val adVideoFirstQuartileObservable: Observable<Unit>
    val adVideoMidpointObservable: Observable<Unit>
    val adVideoThirdQuartileObservable: Observable<Unit>
    val adVideoCompleteObservable: Observable<Unit>
    val adClickThruObservable: Observable<ClickThru>
    val adInteractionObservable: Observable<String>
    val adVideoStartObservable: Observable<Unit>
    val adUserAcceptInvitationObservable: Observable<Unit>
    val adUserMinimizeObservable: Observable<Unit>
    val adUserCloseObservable: Observable<Unit>
    val adSkippableStateChangeObservable: Observable<Unit>
    val adSizeChangeObservable: Observable<Unit>
    val adVolumeChangeObservable: Observable<Unit>
    val adImpressionObservable: Observable<Unit>
    val adDurationChangeObservable: Observable<Unit>
    val adErrorObservable: Observable<String>
    val adLogObservable: Observable<String>

    /**
     * Groups the three adClickThru arguments, each nullable just as the page supplies them.
     */
    data class ClickThru(val url: String?, val id: String?, val playerHandles: String?)

    fun reset()

    /**
     * A WebView exposes only annotated methods to JavaScript and invokes them on its own bridge
     * thread, not the main thread.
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
     * The page passes three strings, any of which may be null, and they map onto ClickThru field
     * for field.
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
     * adError and adLog take a free-form message, matching the String-typed adErrorObservable and
     * adLogObservable.
     */
    @JavascriptInterface
    fun adError(message: String?)

    @JavascriptInterface
    fun adLog(message: String?)
}
