package com.evtetec.datg.novacorps.player

import android.view.SurfaceHolder
import android.webkit.WebView

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.ad.ClientSideAds
import com.evtetec.datg.novacorps.player.event.trackCompleted
import com.evtetec.datg.novacorps.player.event.trackError
import com.evtetec.datg.novacorps.player.event.trackPlaybackCompleted
import com.evtetec.datg.novacorps.player.event.trackPlayerLoaded
import com.evtetec.datg.novacorps.player.event.trackVideoStalling
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.Restriction
import com.evtetec.datg.novacorps.player.multilanguage.LanguageRepository
import com.evtetec.datg.novacorps.player.util.Util
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.WalkmanException
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.ExternalSubtitleDataSourceInfo
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.StallingEvent

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ClientSideVodMediaPlayer(
    assetUrl: String,
    extras: Map<Any, Any>?,
    private val player: Walkman,
    adsPlayer: Walkman,
    private val clientSideAds: ClientSideAds,
    private val webView: WebView?,
    private val videoId: String,
    private val adBreaks: List<AdBreak>,
    override val videoEvent: VideoEvent,
    override val adEvent: AdEvent,
    override val restrictions: List<Restriction> = emptyList(),
    val languageRepository: LanguageRepository? = null,
    info: ExternalSubtitleDataSourceInfo? = null
) : BaseMediaPlayer(player, languageRepository) {

    private var surfaceHolder: SurfaceHolder? = null
    private var startedPlayback = false
    private val compositeSubscription = CompositeDisposable()
    private val adsPlayer = QueuePlayer(adsPlayer)
    private var stalled = false
    override val ads: Ads = clientSideAds
    private var currentMetadata: Metadata? = null

    init {
        player.createDataSource(DataSourceInfo(assetUrl, extras, info))
        // Only seconds of playing content count; seconds in ads, paused or stalled never advance
        // the counter.
        compositeSubscription.add(
            Observable.interval(1, TimeUnit.SECONDS)
                .filter { isPlaying && !isInAd() && !stalled }
                .map { 1 }
                .scan { accumulated, current ->
                    var x = accumulated + current
                    // The count runs 1 to 30, then the next counted second resets it to 0, so
                    // progress is reported at the 30th counted second and every 31 counted seconds
                    // after that.
                    if (x > 30) x = 0
                    x
                }
                .filter { it >= 30 }
                .subscribe {
                    videoEvent.progress(
                        player.getCurrentPosition(TimeUnit.SECONDS),
                        player.getStreamQuality()
                    )
                }
        )

        compositeSubscription.add(
            completionObservable()
                .subscribeOn(Schedulers.io())
                .trackCompleted(videoEvent, player::getDuration)
                .subscribe()
        )

        compositeSubscription.add(
            player.errorObservable()
                .subscribeOn(Schedulers.io())
                .trackError(videoId)
                .subscribe()
        )

        compositeSubscription.add(
            player.stallingObservable()
                .subscribeOn(Schedulers.io())
                .trackVideoStalling(
                    videoEvent,
                    { player.getCurrentPosition(TimeUnit.SECONDS) }
                )
                .subscribe {
                    // Any stalling event other than STARTED clears the flag, so progress counting
                    // resumes.
                    stalled = it == StallingEvent.STARTED
                }
        )
    }

    override fun bufferingUpdateObservable(): Observable<Int> {
        return Observable.merge(player.bufferingUpdateObservable(), adsPlayer.bufferingUpdateObservable())
    }

    override fun contentChangedObservable(): Observable<Metadata> {
        throw UnsupportedOperationException()
    }

    override fun errorObservable(): Observable<WalkmanException> {
        return Observable.merge(player.errorObservable(), adsPlayer.errorObservable())
    }

    override fun getCurrentPosition(timeUnit: TimeUnit): Int {
        return player.getCurrentPosition(timeUnit)
    }

    override fun getThumbnailUrlForTime(time: Int, metadata: Metadata?): String {
        return Util.generateThumbnailUrl(time, metadata ?: currentMetadata)
    }

    /**
     * Each player's info is passed on only while that player is the one showing.
     */
    override fun infoObservable(): Observable<Pair<String, String>> {
        return Observable.merge(
            player.infoObservable().filter { !isInAd() },
            adsPlayer.infoObservable().filter { isInAd() }
        )
    }

    /**
     * The content player is always paused, and the ad is paused only if it allows it.
     */
    override fun pause() {
        player.pause()
        if (clientSideAds.canPause()) {
            clientSideAds.pause()
        }
    }

    override fun prepare(): Single<MediaPlayer> {
        // The surface must be set through setDisplay before prepare, because the ads need it.
        val holder = surfaceHolder
        if (holder != null) {
            clientSideAds.prepare(
                this,
                player,
                adsPlayer,
                holder,
                webView,
                adBreaks,
                videoId,
                adEvent
            )
            // Sharing lets overlapping subscribers use one run of the prepare chain, so completion
            // tracking is added once for that run.
            return super.prepare()
                .trackPlayerLoaded(videoEvent)
                .doOnSuccess { player ->
                    compositeSubscription.add(
                        player.trackPlaybackCompleted(videoEvent).subscribe()
                    )
                }
                .toObservable()
                .share()
                .firstOrError()
        } else {
            return Single.error(IllegalStateException("SurfaceHolder is null"))
        }
    }

    override fun release() {
        // Subscriptions are cleared first so none are still attached when the ads and players are
        // released.
        compositeSubscription.clear()
        clientSideAds.release()
        adsPlayer.release()
        super.release()
    }

    override fun seekTo(millis: Int) {
        if (!isInAd()) {
            compositeSubscription.add(seekToSingle(millis).subscribe())
        } else {
            // During an ad, seeking moves only the ad player.
            adsPlayer.seekTo(millis)
        }
    }

    override fun seekToSingle(millis: Int): Single<MediaPlayer> {
        return if (!isInAd()) {
            // The reported seek position is where playback was before the seek, in seconds.
            videoEvent.seek(player.getCurrentPosition(TimeUnit.SECONDS))
            // Content seeks go through the ads, which may place an ad break before the target.
            clientSideAds.seekToSingle(millis)
        } else {
            adsPlayer.seekToSingle(millis).map { this }
        }

    }

    override fun setDisplay(surfaceHolder: SurfaceHolder?) {
        // The holder is kept even during an ad so that prepare and later calls can use it.
        this.surfaceHolder = surfaceHolder
        if (isInAd()) {
            adsPlayer.setDisplay(surfaceHolder)
        } else {
            super.setDisplay(surfaceHolder)
        }
    }

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        adsPlayer.setScreenOnWhilePlaying(screenOn)
        player.setScreenOnWhilePlaying(screenOn)
    }

    override fun setStreamQuality(quality: Int) {
        player.setStreamQuality(quality)
        adsPlayer.setStreamQuality(quality)
    }

    override fun stallingObservable(): Observable<StallingEvent> {
        return Observable.merge(player.stallingObservable(), adsPlayer.stallingObservable())
    }

    /**
     * Starts playing from the current playback position.
     */
    override fun start() {
        Groot.info("Starting playback")
        // Ad break and metadata listeners are added only on the first start, so later calls do not
        // subscribe twice. The stopwatch is paused for each ad break.
        if (!startedPlayback) {
            startedPlayback = true
            compositeSubscription.addAll(
                ads.adBreakStartedObservable().subscribe { videoEvent.stopWatch.stop() },
                ads.adBreakCompletedObservable().subscribe { videoEvent.stopWatch.start() },
                ads.adBreakProgressObservable().subscribe(),
                metadataObservable().subscribe { currentMetadata = it }
            )
            // An unwatched break at position 0 plays before content. The playback start event
            // waits until that break completes and content has moved past 0, and the early return
            // keeps the content player from starting.
            val adBreak = ads.getAdBreakForPosition(0)
            adBreak?.apply {
                if (!hasBeenWatched) {
                    Groot.debug("starting first ad break")
                    compositeSubscription.add(
                        ads.adBreakCompletedObservable()
                            .firstOrError()
                            .flatMapObservable { positionUpdatedObservable() }
                            .filter { it > 0 }
                            .firstOrError()
                            .subscribe { _ ->
                                videoEvent.playbackStart(0)
                            }
                    )
                    // This return also skips the resume and ad check below for this first call.
                    clientSideAds.startAdBreakAtPosition(0)
                    return
                }
            }
            if (adBreak == null || adBreak.hasBeenWatched) {
                videoEvent.playbackStart(player.getCurrentPosition(TimeUnit.SECONDS))
            }
        }
        // A paused ad is resumed rather than restarting content.
        if (isInAd() && !adsPlayer.isPlaying()) {
            clientSideAds.resume()
        } else {
            // Only a break that begins strictly before the current position is found. If it is
            // unwatched and no ad grace is active, that break plays instead of the content.
            val position = player.getCurrentPosition()
            val adBreak =
                ads.adBreaks?.findLast { adBreak -> adBreak.start < position }
            if (adBreak == null || adBreak.hasBeenWatched || clientSideAds.isAdGraceActive()) {
                if (!player.isPlaying()) {
                    player.start()
                }
            } else {
                clientSideAds.startAdBreakAtPosition(adBreak.start)
            }
        }
    }

    override fun authorizationUpdatedObservable(): Observable<PlayManifest> {
        throw UnsupportedOperationException()
    }

    override fun canPause(): Boolean {
        // Outside an ad, pausing is always allowed.
        return if (clientSideAds.isInAd()) {
            clientSideAds.canPause()
        } else {
            true
        }
    }

    override fun getConcurrencyMonitoringData(): ConcurrencyMonitoringData {
        throw UnsupportedOperationException()
    }

    override fun getDuration(): Int {
        return player.getDuration()
    }

    override fun getStreamQuality(): Int {
        return if (isInAd()) adsPlayer.getStreamQuality() else player.getStreamQuality()
    }

    override fun isInAd(): Boolean {
        return clientSideAds.isInAd()
    }

    override val isPlaying: Boolean
        get() = if (!isInAd()) player.isPlaying() else adsPlayer.isPlaying()

    override fun mediaChangedObservable(): Observable<Media> {
        throw UnsupportedOperationException()
    }

    override fun mediaStartedSingle(): Single<Media> {
        // This returns an error Single instead of throwing, unlike the other unsupported members.
        return Single.error(UnsupportedOperationException("mediaStartedSingle() is not implemented."))
    }

    override fun startAt(position: Int, play: Boolean) {
        // The ads decide whether a break plays before the requested position.
        clientSideAds.startAt(position, play)
    }

    override fun stop() {
        super.stop()
        adsPlayer.stop()
    }

    override fun videoSizeChangedObservable(): Observable<Pair<Int, Int>> {
        return Observable.merge(super.videoSizeChangedObservable(), adsPlayer.videoSizeChangedObservable())
    }

}
