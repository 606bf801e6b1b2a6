/*
 * Bridges ad events raised by JavaScript in a WebView into RxJava streams that native player code
 * can subscribe to. Each @JavascriptInterface method logs the call through Groot.debug and pushes
 * one item onto its own PublishSubject. Consumers read the matching TrueXCallback observable
 * property, which is that subject wrapped with share(). reset() swaps every subject and observable
 * except the ad-free-pod pair for new instances, so subscribers must re-read the observable
 * properties after each reset. Nothing is replayed, so an event emitted before a subscriber
 * attaches is lost to that subscriber.
 */
package com.evtetec.datg.novacorps.player.ad.interactive

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.evtetec.datg.groot.Groot
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Suppresses the lint checks for enabling JavaScript and for exposing a JavaScript interface. The
 * class is open, but reset is final (see reset).
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
open class InteractiveAdReceiver(
        val webView: WebView?,
        javascriptInterface: String = "NativeInterface"
) : TrueXCallback {

    companion object {
        /**
         * Log tag used by every Groot.debug call in this class.
         */
        private const val TAG = "InteractiveAdReceiver"
    }

    /**
     * These subjects are the emitting side: callbacks call onNext on them, and reset replaces all
     * of them, which is why they are lateinit var rather than val. The init block assigns them
     * through reset before the constructor returns, so no callback can reach an unassigned one.
     */
    private lateinit var onHandShakeSubject: PublishSubject<String>
    private lateinit var adLoadedSubject: PublishSubject<Unit>
    private lateinit var adStartedSubject: PublishSubject<Unit>
    private lateinit var adStoppedSubject: PublishSubject<Unit>
    private lateinit var adSkippedSubject: PublishSubject<Unit>
    private lateinit var adSkippableStateChangeSubject: PublishSubject<Unit>
    private lateinit var adSizeChangeSubject: PublishSubject<Unit>
    private lateinit var adLinearChangeSubject: PublishSubject<Unit>
    private lateinit var adDurationChangeSubject: PublishSubject<Unit>
    private lateinit var adExpandedChangeSubject: PublishSubject<Unit>
    private lateinit var adVolumeChangeSubject: PublishSubject<Unit>
    private lateinit var adImpressionChangeSubject: PublishSubject<Unit>
    private lateinit var adVideoStartSubject: PublishSubject<Unit>
    private lateinit var adVideoFirstQuartileSubject: PublishSubject<Unit>
    private lateinit var adVideoMidpointSubject: PublishSubject<Unit>
    private lateinit var adVideoThirdQuartileSubject: PublishSubject<Unit>
    private lateinit var adVideoCompleteSubject: PublishSubject<Unit>
    /**
     * Carries all three click-through arguments exactly as received, nulls included, unlike the
     * String streams, which drop null.
     */
    private lateinit var adClickThruSubject: PublishSubject<VpaidCallback.ClickThru>
    private lateinit var adInteractionSubject: PublishSubject<String>
    private lateinit var adUserAcceptInvitationSubject: PublishSubject<Unit>
    private lateinit var adUserMinimizeSubject: PublishSubject<Unit>
    private lateinit var adUserCloseSubject: PublishSubject<Unit>
    private lateinit var adPausedSubject: PublishSubject<Unit>
    private lateinit var adPlayingSubject: PublishSubject<Unit>
    private lateinit var adLogSubject: PublishSubject<String>
    private lateinit var adErrorSubject: PublishSubject<String>

    /**
     * This is the public read side, each property being share() of the subject for the same event.
     * The property values change on every reset, so a reference read earlier keeps its
     * subscription but receives nothing afterwards.
     */
    override lateinit var onHandshakeObservable: Observable<String>
    override lateinit var adLoadedObservable: Observable<Unit>
    override lateinit var adStartedObservable: Observable<Unit>
    override lateinit var adStoppedObservable: Observable<Unit>
    override lateinit var adSkippedObservable: Observable<Unit>
    override lateinit var adSkippableStateChangeObservable: Observable<Unit>
    override lateinit var adSizeChangeObservable: Observable<Unit>
    override lateinit var adLinearChangeObservable: Observable<Unit>
    override lateinit var adDurationChangeObservable: Observable<Unit>
    override lateinit var adExpandedChangeObservable: Observable<Unit>
    override lateinit var adVolumeChangeObservable: Observable<Unit>
    /**
     * Fed by adImpressionChangeSubject, which the adImpression callback emits on.
     */
    override lateinit var adImpressionObservable: Observable<Unit>
    override lateinit var adVideoStartObservable: Observable<Unit>
    override lateinit var adVideoFirstQuartileObservable: Observable<Unit>
    override lateinit var adVideoMidpointObservable: Observable<Unit>
    override lateinit var adVideoThirdQuartileObservable: Observable<Unit>
    override lateinit var adVideoCompleteObservable: Observable<Unit>
    override lateinit var adClickThruObservable: Observable<VpaidCallback.ClickThru>
    override lateinit var adInteractionObservable: Observable<String>
    override lateinit var adUserAcceptInvitationObservable: Observable<Unit>
    override lateinit var adUserMinimizeObservable: Observable<Unit>
    override lateinit var adUserCloseObservable: Observable<Unit>
    override lateinit var adPausedObservable: Observable<Unit>
    override lateinit var adPlayingObservable: Observable<Unit>
    override lateinit var adLogObservable: Observable<String>
    override lateinit var adErrorObservable: Observable<String>

    /**
     * Kotlin runs property initializers and init blocks in source order, so this runs before
     * adFreePodSubject below is created. That order only works because reset never touches
     * adFreePodSubject.
     */
    init {
        reset()
    }

    /**
     * Created once and never rebuilt by reset, so subscribers to onAdFreePodObservable keep
     * receiving events across resets. It is exposed as the bare subject, without share().
     */
    private val adFreePodSubject = PublishSubject.create<Unit>()
    override val onAdFreePodObservable: Observable<Unit> = adFreePodSubject

    @JavascriptInterface
    override fun adClickThru(url: String?, id: String?, playerHandles: String?) {
        Groot.debug(TAG, "Ad Click Thru Callback: url: $url id: $id playerHandles: $playerHandles")
        adClickThruSubject.onNext(VpaidCallback.ClickThru(url, id, playerHandles))
    }

    @JavascriptInterface
    override fun adDurationChange() {
        Groot.debug(TAG, "Ad Duration Changed Callback")
        adDurationChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adError(s: String?) {
        Groot.debug(TAG, "Ad Error: $s")
        s?.let { adErrorSubject.onNext(it) }
    }

    @JavascriptInterface
    override fun adExpandedChange() {
        Groot.debug(TAG, "Ad Expanded Change Callback")
        adExpandedChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adImpression() {
        Groot.debug(TAG, "Ad Impression Callback")
        adImpressionChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adInteraction(id: String?) {
        Groot.debug(TAG, "Ad Interaction Callback $id")
        id?.let { adInteractionSubject.onNext(it) }
    }

    @JavascriptInterface
    override fun adLinearChange() {
        Groot.debug(TAG, "Ad Linear Change Callback")
        adLinearChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adLoaded() {
        Groot.debug(TAG, "Ad Loaded Callback")
        adLoadedSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adLog(s: String?) {
        Groot.debug(TAG, "Ad Log: $s")
        s?.let { adLogSubject.onNext(it) }
    }

    @JavascriptInterface
    override fun adPaused() {
        Groot.debug(TAG, "Ad Paused Callback")
        adPausedSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adPlaying() {
        Groot.debug(TAG, "Ad Playing Callback")
        adPlayingSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adSizeChange() {
        Groot.debug(TAG, "Ad Size Change Callback")
        adSizeChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adSkippableStateChange() {
        Groot.debug(TAG, "Ad Skippable State Change Callback")
        adSkippableStateChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adSkipped() {
        Groot.debug(TAG, "Ad Skipped Callback")
        adSkippedSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adStarted() {
        Groot.debug(TAG, "Ad Started Callback")
        adStartedSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adStopped() {
        Groot.debug(TAG, "Ad Stopped Callback")
        adStoppedSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adUserAcceptInvitation() {
        Groot.debug(TAG, "Ad User Accept Invitation Callback")
        adUserAcceptInvitationSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adUserClose() {
        Groot.debug(TAG, "Ad User Close Callback")
        adUserCloseSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adUserMinimize() {
        Groot.debug(TAG, "Ad User Minimize Callback")
        adUserMinimizeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adVideoComplete() {
        Groot.debug(TAG, "Ad Video Complete Callback")
        adVideoCompleteSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adVideoFirstQuartile() {
        Groot.debug(TAG, "Ad Video First Quartile Callback")
        adVideoFirstQuartileSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adVideoMidpoint() {
        Groot.debug(TAG, "Ad Video Midpoint Callback")
        adVideoMidpointSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adVideoStart() {
        Groot.debug(TAG, "Ad Video Start Callback")
        adVideoStartSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adVideoThirdQuartile() {
        Groot.debug(TAG, "Ad Video Third Quartile Callback")
        adVideoThirdQuartileSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun adVolumeChange() {
        Groot.debug(TAG, "Ad Volume Change Callback")
        adVolumeChangeSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun onAdFreePod() {
        Groot.debug(TAG, "Ad Free Pod Callback")
        adFreePodSubject.onNext(Unit)
    }

    @JavascriptInterface
    override fun onHandshake(version: String?) {
        Groot.debug(TAG, "Handshake version received: $version")
        version?.let { onHandShakeSubject.onNext(it) }
    }

    /**
     * Final because init calls it: an override in a subclass would run before that subclass's own
     * properties are initialized. Old subjects are replaced without onComplete, so existing
     * subscribers are neither notified nor disposed; they simply stop getting events because
     * callbacks now emit on the new subjects.
     */
    final override fun reset() {
        // All subjects are created before any observable is derived, so each observable below
        // wraps the new subject rather than the replaced one.
        onHandShakeSubject = PublishSubject.create()
        adLoadedSubject = PublishSubject.create()
        adStartedSubject = PublishSubject.create()
        adStoppedSubject = PublishSubject.create()
        adSkippedSubject = PublishSubject.create()
        adSkippableStateChangeSubject = PublishSubject.create()
        adSizeChangeSubject = PublishSubject.create()
        adLinearChangeSubject = PublishSubject.create()
        adDurationChangeSubject = PublishSubject.create()
        adExpandedChangeSubject = PublishSubject.create()
        adVolumeChangeSubject = PublishSubject.create()
        adImpressionChangeSubject = PublishSubject.create()
        adVideoStartSubject = PublishSubject.create()
        adVideoFirstQuartileSubject = PublishSubject.create()
        adVideoMidpointSubject = PublishSubject.create()
        adVideoThirdQuartileSubject = PublishSubject.create()
        adVideoCompleteSubject = PublishSubject.create()
        adClickThruSubject = PublishSubject.create()
        adInteractionSubject = PublishSubject.create()
        adUserAcceptInvitationSubject = PublishSubject.create()
        adUserMinimizeSubject = PublishSubject.create()
        adUserCloseSubject = PublishSubject.create()
        adPausedSubject = PublishSubject.create()
        adPlayingSubject = PublishSubject.create()
        adLogSubject = PublishSubject.create()
        adErrorSubject = PublishSubject.create()

        // share() multicasts each subject while at least one subscriber is attached. Because the
        // upstream is a PublishSubject, a subscriber that joins late still sees only events
        // emitted after it subscribed.
        onHandshakeObservable = onHandShakeSubject.share()
        adLoadedObservable = adLoadedSubject.share()
        adStartedObservable = adStartedSubject.share()
        adStoppedObservable = adStoppedSubject.share()
        adSkippedObservable = adSkippedSubject.share()
        adSkippableStateChangeObservable = adSkippableStateChangeSubject.share()
        adSizeChangeObservable = adSizeChangeSubject.share()
        adLinearChangeObservable = adLinearChangeSubject.share()
        adDurationChangeObservable = adDurationChangeSubject.share()
        adExpandedChangeObservable = adExpandedChangeSubject.share()
        adVolumeChangeObservable = adVolumeChangeSubject.share()
        adImpressionObservable = adImpressionChangeSubject.share()
        adVideoStartObservable = adVideoStartSubject.share()
        adVideoFirstQuartileObservable = adVideoFirstQuartileSubject.share()
        adVideoMidpointObservable = adVideoMidpointSubject.share()
        adVideoThirdQuartileObservable = adVideoThirdQuartileSubject.share()
        adVideoCompleteObservable = adVideoCompleteSubject.share()
        adClickThruObservable = adClickThruSubject.share()
        adInteractionObservable = adInteractionSubject.share()
        adUserAcceptInvitationObservable = adUserAcceptInvitationSubject.share()
        adUserMinimizeObservable = adUserMinimizeSubject.share()
        adUserCloseObservable = adUserCloseSubject.share()
        adPausedObservable = adPausedSubject.share()
        adPlayingObservable = adPlayingSubject.share()
        adLogObservable = adLogSubject.share()
        adErrorObservable = adErrorSubject.share()
    }
}
