package com.evtetec.datg.novacorps.player.ad.interactive

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.groot.telemetry.ErrorEvent
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.novacorps.player.ad.model.AdResult
import io.reactivex.functions.BiFunction
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import io.reactivex.Observable
import io.reactivex.Single

open class VpaidManager(domain: String, assetUrl: String, parameters: String, private val vpaidCallback: VpaidCallback,
                   internal val vpaidClient: VpaidClient, private val videoId: String?) {
    private var timeoutSubscription: Disposable? = null

    private val configurationTimeout = Guardians.videoPlayer?.ads?.timeout ?: 10000L
    /**
     * A configured value of 0, or none at all, falls back to 10000 ms, so the handshake and init
     * timeouts are never zero. For example, null gives 10000, 0 gives 10000 and 5000 gives 5000.
     */
    internal val defaultTimeout = if (configurationTimeout != 0L) configurationTimeout else 10000L
    /**
     * Counted down once a pending javascript call has responded, so a running timeout can tell whether it is still waiting.
     */
    private var timeout = CountDownLatch(0)
    protected val compositeDisposable = CompositeDisposable()
    protected open var adCompletedResult = AdResult.VPAID_COMPLETED
    internal val adCompletedObservable = PublishSubject.create<AdResult>()
    internal val vpaidAdEventObservable = PublishSubject.create<VpaidEvent>()
    internal val clickThruUrlObservable = PublishSubject.create<String>()
    internal val errorObservable = PublishSubject.create<Oops>()
    /**
     * The value is 0 when the remaining time is negative, and never below 0 when the remaining
     * time exceeds the duration. For example, a duration of 30 with 12 remaining gives 18.
     */
    internal val positionUpdatedObservable =
            Observable.interval(500, TimeUnit.MILLISECONDS)
                    .skipUntil(vpaidCallback.adLoadedObservable)
                    .flatMapSingle {
                        // Elapsed time of the ad, derived from its remaining time and duration
                        Single
                                .zip(vpaidClient.adRemainingTime, vpaidClient.adDuration,
                                        BiFunction<Int, Int, Int> { timeRemaining, duration ->
                                            if (timeRemaining >= 0) Math.max(0, duration - timeRemaining)
                                            else 0
                                        })
                    }
                    .share()

    protected open val adSkippedSubscription = {
        vpaidAdEventObservable.onNext(VpaidEvent.SKIP)
        adCompletedResult = AdResult.VPAID_COMPLETED
    }

    protected open val adImpressionSubscription = { vpaidAdEventObservable.onNext(VpaidEvent.IMPRESSION) }

    protected open val adInteractionSubscription = { _: String -> vpaidAdEventObservable.onNext(VpaidEvent.INTERACTION) }

    init {
        compositeDisposable.add(vpaidCallback.adLoadedObservable
                .subscribe {
                    stopTimeout()
                    // The init timeout is cancelled before starting, because a loaded ad means
                    // init responded. An ad that never reports started is forced to complete.
                    executeWithTimeout(false, "start", defaultTimeout) {
                        vpaidClient.startAd()
                    }
                })

        compositeDisposable.add(vpaidCallback.adStartedObservable
                .subscribe { stopTimeout() })

        compositeDisposable.add(vpaidCallback.adStoppedObservable
                .subscribe {
                    stopTimeout()
                    vpaidClient.forceStopPage()
                    // This emits adCompletedResult as it stands, which the skip handler resets
                    // before the stop arrives.
                    adCompletedObservable.onNext(adCompletedResult)
                    compositeDisposable.clear()
                })

        compositeDisposable.add(vpaidCallback.adPausedObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.PAUSE) })

        compositeDisposable.add(vpaidCallback.adPlayingObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.RESUME) })

        compositeDisposable.add(vpaidCallback.adSkippedObservable
                .subscribe { adSkippedSubscription() })

        compositeDisposable.add(vpaidCallback.adVideoStartObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.VIDEO_START) })

        compositeDisposable.add(vpaidCallback.adVideoFirstQuartileObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.VIDEO_FIRST_QUARTILE) })

        compositeDisposable.add(vpaidCallback.adVideoMidpointObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.VIDEO_MIDPOINT) })

        compositeDisposable.add(vpaidCallback.adVideoThirdQuartileObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.VIDEO_THIRD_QUARTILE) })

        compositeDisposable.add(vpaidCallback.adVideoCompleteObservable
                .subscribe { vpaidAdEventObservable.onNext(VpaidEvent.VIDEO_COMPLETE) })

        compositeDisposable.add(vpaidCallback.adClickThruObservable
                .subscribe { (url) ->
                    vpaidAdEventObservable.onNext(VpaidEvent.CLICK_THRU)
                    // A click-through without a URL still emits CLICK_THRU, but no URL.
                    url?.let { clickThruUrlObservable.onNext(it) }
                })

        compositeDisposable.add(vpaidCallback.adImpressionObservable
                .subscribe { adImpressionSubscription() })

        compositeDisposable.add(vpaidCallback.adInteractionObservable
                .subscribe { data: String ->
                    adInteractionSubscription(data)
                })

        compositeDisposable.add(vpaidCallback.adErrorObservable
                .subscribe { message ->
                    val oops = Oops(message, null, Component.NOVA_CORPS_PLAYER, Element.INTERACTIVE_ADS, ErrorCode.JAVASCRIPT_ERROR)
                    errorObservable.onNext(oops)
                    // A null message is reported as an empty string.
                    ErrorEvent().adError(oops.instrumentationCode(), oops.message ?: "", oops.cause, videoId)
                    vpaidClient.stopAd()
                })

        compositeDisposable.add(
                vpaidClient
                        .loadPage(domain, assetUrl, parameters, vpaidCallback)
                        .flatMap {
                            // The handshake is only sent once the page has loaded. The whole
                            // load-and-handshake chain shares the default timeout, and failing or
                            // exceeding it forces completion.
                            vpaidClient.handshakeVersion(supportedVpaidVersion)
                            vpaidCallback.onHandshakeObservable
                        }.firstOrError()
                        .timeout(defaultTimeout, TimeUnit.MILLISECONDS)
                        .subscribe({
                            if (isVersionSupported(it)) {
                                // Supported version: initialize the ad
                                executeWithTimeout(true, "init", defaultTimeout) {
                                    vpaidClient.initAd(
                                            "screen.width",
                                            "screen.height",
                                            "normal",
                                            "512",
                                            "creativeData",
                                            "env"
                                    )
                                }
                            } else {
                                // Unsupported version: stop the ad, forcing completion if the page
                                // does not acknowledge the stop in time
                                executeWithTimeout(false, "stop", defaultTimeout) {
                                    vpaidClient.stopAd()
                                }
                            }
                        }, { forceComplete("version check") })
        )
    }

    /**
     * Used to execute the given javascript method with a timeout of the given delay.
     * If the method times out, the ad is stopped and an error is reported when [stopAd] is set,
     * otherwise [forceComplete] is called.
     *
     * @param delay Wait time in milliseconds before the method is considered timed out.
     */
    internal fun executeWithTimeout(stopAd: Boolean, methodName: String, delay: Long, action: () -> Unit) {
        // The new latch is created before the action runs. If the action's response comes back at
        // once, stopTimeout then counts down this latch and the timer below sees a count of 0.
        timeout = CountDownLatch(1)

        action()

        // Only the most recent call keeps a running timer. Starting a new call cancels the
        // previous call's timeout.
        timeoutSubscription?.takeUnless { it.isDisposed }?.dispose()
        timeoutSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe { _ ->
                    if (timeout.count > 0) {
                        Groot.warn(TAG, "VPAID ad timeout occurred, stopping ad.")
                        // This branch does not emit a completion itself. Completion comes from the
                        // adStopped handler if the client reports a stop.
                        if (stopAd) {
                            vpaidClient.stopAd()
                            handleError(methodName)
                        } else {
                            // The latch is counted down before forcing completion, so a later
                            // stopTimeout has nothing left to wait on.
                            stopTimeout()
                            forceComplete(methodName)
                        }
                    }
                }
    }

    /**
     * Used to allow the ad to move on in the event that javascript failed to complete a method.
     *
     * @param methodName Used to name which method has timed out.
     */
    private fun forceComplete(methodName: String) {
        // The error is reported first. Completion is then always VPAID_COMPLETED, whatever
        // adCompletedResult holds.
        handleError(methodName)
        compositeDisposable.clear()
        // Force the client out of a possibly bad state
        vpaidClient.forceStopPage()
        adCompletedObservable.onNext(AdResult.VPAID_COMPLETED)
    }

    /**
     * Reports an error event and calls the error observable for the given `methodName` that timed out while executing.
     *
     * @param methodName Used to name which method has timed out.
     */
    private fun handleError(methodName: String) {
        val oops = Oops(
                "Vpaid ad timed out calling $methodName.",
                TimeoutException(),
                Component.NOVA_CORPS_PLAYER,
                Element.INTERACTIVE_ADS,
                ErrorCode.TIMEOUT)
        ErrorEvent().adError(oops.instrumentationCode(), oops.message ?: "", oops.cause, videoId)
        errorObservable.onNext(oops)
    }

    internal fun isVersionSupported(version: String): Boolean {
        val versionNumbers = version.split(".")
        val supportedVersionNumbers = supportedVpaidVersion.split(".")
        versionNumbers.forEachIndexed { index, s ->
            // The first component that differs from the supported version's decides, so 1.1 is
            // supported and 2.1 is not
            val supported = if (index < supportedVersionNumbers.size) Integer.parseInt(supportedVersionNumbers[index]) else 0
            if (supported != Integer.parseInt(s)) {
                return Integer.parseInt(s) < supported
            }
        }
        return true
    }

    private fun stopTimeout() {
        // Counting down a latch already at 0 does nothing, so repeated callbacks are harmless. The
        // running timer also checks the count, so it stays quiet even if it fires before it is
        // disposed.
        timeout.countDown()

        timeoutSubscription?.dispose()
    }

    internal fun stop() {
        // An explicit stop uses a fixed 2000 ms limit instead of the configured timeout, and forces
        // completion when the page does not report stopped within it.
        executeWithTimeout(false, "stop", 2000) {
            vpaidClient.stopAd()
        }
    }

    internal fun pause() {
        vpaidClient.pauseAd()
    }

    internal fun resume() {
        vpaidClient.resumeAd()
    }

    enum class State {
        RESUME, PAUSE, STOP
    }

    companion object {
        private const val TAG = "VpaidManager"
        private const val supportedVpaidVersion = "2.0.0"
    }
}
