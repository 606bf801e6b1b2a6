/*
 * Plays one ad break through an AdQueue that renders ads into the given WebView and drives the
 * shared QueuePlayer, exposing the result as a MediaPlayer. Callers set a display, then prepare,
 * which fails without a SurfaceHolder, then start. The first start begins the next ad, and later
 * calls resume. Telemetry and ad subscriptions live in one CompositeDisposable that release
 * disposes. Content operations such as seeking, metadata and concurrency data throw
 * UnsupportedOperationException.
 */
package com.evtetec.datg.novacorps.player

import android.view.SurfaceHolder
import android.webkit.WebView
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.player.ad.AdQueue
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.ad.TelemetryAdDisposable
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.walkman.model.Metadata
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.atomic.AtomicBoolean

class AdBreakPlayer(mediaId: String, webView: WebView, private val adEvent: AdEvent, private val adBreak: AdBreak, private val player: QueuePlayer) : BaseMediaPlayer(player) {

    private val adQueue = AdQueue(webView, mediaId, player)
    private val compositeDisposable = CompositeDisposable()
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Flips to true once, on the first start, so later start calls resume rather than begin the
     * queue again. Nothing resets it, so a start after stop also resumes.
     */
    private var startedPlayback = AtomicBoolean()

    override fun getAds(): Ads = adQueue

    /**
     * The holder is kept because prepare checks it before doing any work.
     */
    override fun setDisplay(surfaceHolder: SurfaceHolder?) {
        this.surfaceHolder = surfaceHolder
        super.setDisplay(surfaceHolder)
    }

    override fun prepare(): Single<MediaPlayer> {
        // setDisplay must first be given a non-null holder. Otherwise the Single errors and the ad
        // queue stays unprepared.
        if (surfaceHolder != null) {
            adQueue.prepare(adBreak)
            // The telemetry subscription is held until release disposes the composite.
            compositeDisposable.add(TelemetryAdDisposable(adQueue, adEvent, this, player).subscribe())
            return Single.just(this)
        } else {
            return Single.error(IllegalStateException("SurfaceHolder is null"))
        }
    }

    override fun canPause(): Boolean {
        return adQueue.canPause()
    }

    override fun start() {
        // compareAndSet lets only one caller, even across threads, take the starting branch.
        if (startedPlayback.compareAndSet(false, true)) {
            // An error from startNextAd is only logged and does not reach the caller. The start
            // and completion streams are subscribed with empty handlers, and all three
            // subscriptions are held until release.
            compositeDisposable.addAll(
                    // Start the current ad
                    adQueue.startNextAd()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, { Groot.error("Error when starting ads") }),
                    adQueue.adBreakStartedObservable().subscribe { },
                    // Subscribe to completion
                    adQueue.adBreakCompletedObservable().subscribe { }
            )
        } else {
            adQueue.resume()
        }
    }

    override fun pause() {
        adQueue.pause()
    }

    override fun stop() {
        adQueue.stop()
    }

    override fun release() {
        // After dispose, any disposable later added to the composite is disposed at once, so this
        // player cannot be started again.
        compositeDisposable.dispose()
        super.release()
    }

    override fun startAt(position: Int, autoPlay: Boolean) {
        throw UnsupportedOperationException()
    }

    override fun completionObservable(): Observable<MediaPlayer> {
        // Each completion of the break is reported as this player.
        return adQueue.adBreakCompletedObservable()
                .map { this }
    }

    override fun contentChangedObservable(): Observable<Metadata?> {
        throw UnsupportedOperationException()
    }

    override fun authorizationUpdatedObservable(): Observable<PlayManifest?> {
        throw UnsupportedOperationException()
    }

    override fun mediaChangedObservable(): Observable<Media?> {
        throw UnsupportedOperationException()
    }

    override fun mediaStartedSingle(): Single<Media?> {
        // Fails through the returned Single rather than throwing, so callers see the error only on
        // subscribe.
        return Single.error(UnsupportedOperationException("mediaStartedSingle() is not implemented."))
    }

    override fun isInAd(): Boolean {
        return adQueue.isInAd()
    }

    override fun seekTo(position: Int) {
        throw UnsupportedOperationException()
    }

    override fun getVideoEvent(): VideoEvent {
        throw UnsupportedOperationException()
    }

    /**
     * This is the same AdEvent handed to the telemetry subscription in prepare.
     */
    override fun getAdEvent(): AdEvent = adEvent

    override fun getConcurrencyMonitoringData(): ConcurrencyMonitoringData {
        throw UnsupportedOperationException()
    }

    override fun seekObservable(): Observable<MediaPlayer> {
        throw UnsupportedOperationException()
    }

    override fun getThumbnailUrlForTime(time: Int, metadata: Metadata): String {
        throw UnsupportedOperationException()
    }
}
