/*
 * Connects interactive ads shown in a WebView to the player by forwarding each ad manager's events
 * onto long-lived observables. A start call builds an InteractiveAdReceiver and either a
 * TrueXManager or a VpaidManager for the view. It subscribes to that manager's streams and pushes
 * quartile, event, click-through, position and error values into this class's subjects. The
 * returned Single yields the manager's first completion result and clears those subscriptions when
 * it ends. The latest manager is kept so that pause, resume and stop reach it.
 */
package com.evtetec.datg.novacorps.player.ad

import android.webkit.WebView
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.ad.interactive.InteractiveAdReceiver
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXClientPlayer
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXEvent
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXManager
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidClientPlayer
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidManager
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import com.evtetec.datg.novacorps.player.ad.model.AdResult
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class VpaidPlayerEventsManager {

    private companion object {
        private const val NATIVE_INTERFACE = "NativeInterface"
    }

    /**
     * Replaced on every start whose view is non-null. The forwarding subscriptions belong to the
     * call that made them, not to this field.
     */
    private var vpaidManager: VpaidManager? = null
    private lateinit var interactiveAdReceiver: InteractiveAdReceiver

    /**
     * The subjects live as long as this object, so an observer that subscribes once keeps getting
     * events across consecutive ads. hide() stops callers from pushing values into them.
     */
    private val adFirstQuartileSubject: PublishSubject<AdInfo> = PublishSubject.create()
    private val adMidpointSubject: PublishSubject<AdInfo> = PublishSubject.create()
    private val adThirdQuartileSubject: PublishSubject<AdInfo> = PublishSubject.create()
    private val trueXEventSubject: PublishSubject<Pair<Ad, TrueXEvent>> = PublishSubject.create()
    private val vpaidEventSubject: PublishSubject<Pair<Ad, VpaidEvent>> = PublishSubject.create()
    private val clickThruEventSubject: PublishSubject<String> = PublishSubject.create()
    private val adPositionSubject: PublishSubject<Int> = PublishSubject.create()
    private val vastErrorBeaconSubject: PublishSubject<Oops> = PublishSubject.create()

    internal val adFirstQuartileObservable = adFirstQuartileSubject.hide()
    internal val adMidPointObservable = adMidpointSubject.hide()
    internal val adThirdQuartileObservable = adThirdQuartileSubject.hide()
    internal val trueXEventObservable = trueXEventSubject.hide()
    internal val vpaidEventObservable = vpaidEventSubject.hide()
    internal val clickThruEventObservable = clickThruEventSubject.hide()
    internal val adPositionObservable = adPositionSubject.hide()
    internal val vastErrorBeaconObservable = vastErrorBeaconSubject.hide()

    internal fun startTrueXAd(
        ad: Ad,
        currentAdInfo: AdInfo,
        view: WebView?,
        videoId: String,
        adBreak: AdBreak?,
        streamId: String
    ): Single<AdResult> {

        // Without a WebView there is nothing to host the ad, so it resolves at once as skipped. No
        // manager is created and the previous one stays in the field.
        if (view == null) {
            return Single.just(AdResult.TRUE_X_SKIPPED)
        }

        interactiveAdReceiver = InteractiveAdReceiver(view)

        // The last argument is true only for a non-null break starting at 0. A break at 600 or a
        // null break gives false. Missing ad fields are passed as empty strings.
        vpaidManager = TrueXManager(
            ad.domain ?: "",
            ad.assetUrl ?: "",
            ad.parameters ?: "",
            interactiveAdReceiver,
            TrueXClientPlayer(view, NATIVE_INTERFACE),
            videoId,
            streamId,
            adBreak != null && adBreak.start == 0
        )

        // Holds only this call's forwarding subscriptions; doFinally below clears them.
        val disposables = CompositeDisposable()

        // map is used for its side effects. A quartile event first fires its own subject with
        // currentAdInfo. Every event, quartiles included, then goes to vpaidEventSubject paired
        // with the ad.
        disposables.add((vpaidManager as TrueXManager).vpaidAdEventObservable.map {
            when (it) {
                VpaidEvent.VIDEO_FIRST_QUARTILE -> adFirstQuartileSubject.onNext(currentAdInfo)
                VpaidEvent.VIDEO_MIDPOINT -> adMidpointSubject.onNext(currentAdInfo)
                VpaidEvent.VIDEO_THIRD_QUARTILE -> adThirdQuartileSubject.onNext(currentAdInfo)
                else -> {}
            }
            vpaidEventSubject.onNext(Pair(ad, it))
        }.subscribe())
        disposables.add((vpaidManager as TrueXManager).trueXAdEventObservable.map { trueXEventSubject.onNext(Pair(ad, it)) }.subscribe())
        disposables.add((vpaidManager as TrueXManager).clickThruUrlObservable.map { clickThruEventSubject.onNext(it) }.subscribe())
        val positionUpdates = (vpaidManager as TrueXManager).positionUpdatedObservable.map { adPositionSubject.onNext(it) }
        // takeUntil stops forwarding positions once adCompletedObservable emits, so no position is
        // published after completion.
        disposables.add(positionUpdates.takeUntil((vpaidManager as TrueXManager).adCompletedObservable).subscribe())
        disposables.add((vpaidManager as TrueXManager).errorObservable.subscribe { vastErrorBeaconSubject.onNext(it) })

        // The subscriptions above are already live when this returns. They are cleared only when
        // the returned Single succeeds, fails or is disposed. If adCompletedObservable completes
        // empty, firstOrError signals NoSuchElementException.
        return (vpaidManager as TrueXManager).adCompletedObservable
            .firstOrError()
            .doFinally {
                disposables.clear()
            }
    }

    internal fun startVpaidAd(
        ad: Ad,
        currentAdInfo: AdInfo,
        view: WebView?,
        videoId: String
    ): Single<AdResult> {

        // A VPAID ad with no view resolves as ignored rather than skipped, and no manager is
        // built.
        if (view == null) {
            return Single.just(AdResult.VPAID_IGNORED)
        }

        interactiveAdReceiver = InteractiveAdReceiver(view)

        vpaidManager = VpaidManager(
            ad.domain ?: "",
            ad.assetUrl ?: "",
            ad.parameters ?: "",
            interactiveAdReceiver,
            VpaidClientPlayer(view, NATIVE_INTERFACE),
            videoId
        )

        val disposables = CompositeDisposable()

        // Same forwarding as the TrueX path, but without TrueX-specific events.
        vpaidManager?.let { manager ->
            disposables.add(manager.vpaidAdEventObservable.map {
                when (it) {
                    VpaidEvent.VIDEO_FIRST_QUARTILE -> adFirstQuartileSubject.onNext(currentAdInfo)
                    VpaidEvent.VIDEO_MIDPOINT -> adMidpointSubject.onNext(currentAdInfo)
                    VpaidEvent.VIDEO_THIRD_QUARTILE -> adThirdQuartileSubject.onNext(currentAdInfo)
                    else -> {}
                }
                vpaidEventSubject.onNext(Pair(ad, it))
            }.subscribe())

            disposables.add(manager.clickThruUrlObservable.map { clickThruEventSubject.onNext(it) }.subscribe())
            disposables.add(manager.positionUpdatedObservable.map { adPositionSubject.onNext(it) }.takeUntil(manager.adCompletedObservable).subscribe())
            disposables.add(manager.errorObservable.subscribe { vastErrorBeaconSubject.onNext(it) })
        }

        // The elvis fallback only applies if vpaidManager is null here. It was just assigned, so a
        // manager's completion normally decides the result.
        return vpaidManager?.adCompletedObservable
            ?.firstOrError()
            ?.doFinally {
                disposables.clear()
            } ?: Single.just(AdResult.VPAID_IGNORED)
    }

    /**
     * Like resume and stop, this acts on the most recently created manager and does nothing if no
     * start has built one.
     */
    internal fun pause() {
        vpaidManager?.pause()
    }

    internal fun resume() {
        vpaidManager?.resume()
    }

    internal fun stop() {
        vpaidManager?.stop()
    }
}
