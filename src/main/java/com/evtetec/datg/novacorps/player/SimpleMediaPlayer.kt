/*
 * Plays one ad-free asset through a Walkman player and reports playback telemetry. Construction
 * creates the data source and subscribes the segment-change polling, heartbeat, completion, error
 * and stalling trackers into one CompositeDisposable, which release() clears. For live streams,
 * the polled media feeds mediaChangedSubject, and start() completes mediaStartedSubject. For
 * on-demand assets, completion is tracked and the player's duration is reported. The stalled flag,
 * set from stalling events, pauses the heartbeat count.
 */
package com.evtetec.datg.novacorps.player

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.ad.EmptyAds
import com.evtetec.datg.novacorps.player.event.SegmentChangeService
import com.evtetec.datg.novacorps.player.event.trackCompleted
import com.evtetec.datg.novacorps.player.event.trackError
import com.evtetec.datg.novacorps.player.event.trackPlaybackCompleted
import com.evtetec.datg.novacorps.player.event.trackPlayerLoaded
import com.evtetec.datg.novacorps.player.event.trackVideoStalling
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.multilanguage.LanguageRepository
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.ExternalSubtitleDataSourceInfo
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.StallingEvent
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.TimeUnit

/**
 * media is mutable and is replaced whenever the segment change service returns a different value;
 * assetUrl, tags and externalSubtitleInfo are used only once, in init, to build the
 * DataSourceInfo.
 */
class SimpleMediaPlayer(
    assetUrl: String,
    tags: Map<Any, Any>?,
    private val isLive: Boolean,
    private val player: Walkman,
    override val videoEvent: VideoEvent,
    private var media: Media? = null,
    languageRepository: LanguageRepository? = null,
    externalSubtitleInfo: ExternalSubtitleDataSourceInfo? = null,
    private val segmentChangeService: SegmentChangeService? = null,
) : BaseMediaPlayer(player, languageRepository) {

    /**
     * Collects every subscription made in init, prepare() and start(), so release() can stop them
     * all at once.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * A PublishSubject does not replay, so observers only see media changes that arrive after they
     * subscribe.
     */
    private val mediaChangedSubject: PublishSubject<Media> = PublishSubject.create()
    /**
     * A SingleSubject accepts only its first onSuccess, so calling start() again on a live stream
     * does not emit a second media.
     */
    private val mediaStartedSubject: SingleSubject<Media> = SingleSubject.create()

    override fun mediaChangedObservable(): Observable<Media> =
        if (isLive) mediaChangedSubject else Observable.never()

    override fun mediaStartedSingle(): Single<Media> = mediaStartedSubject
    override fun isInAd(): Boolean = false

    override val ads: Ads = EmptyAds()

    private var currentPlayingAssetId: String? = null

    // Emits content (non-ad) assets whose id differs from the one currently playing, skipping the first one
    private val contentChangedObservable: Observable<Metadata> =
        metadataObservable()
            .filter {
                // Example: assets A, A, an ad, then B pass the filter as A and B, and skip(1)
                // drops A, so only B is emitted; because of share(), currentPlayingAssetId only
                // updates while something observes this.
                when (it.getAssetInfo()) {
                    null -> false
                    else -> !it.getAssetInfo().isAd() && it.getAssetInfo().getAssetId() != currentPlayingAssetId
                }
            }
            .doOnNext { it -> currentPlayingAssetId = it.getAssetId() }
            .skip(1L)
            .share()

    override fun contentChangedObservable(): Observable<Metadata> = contentChangedObservable

    override fun getAdEvent(): AdEvent {
        throw UnsupportedOperationException()
    }

    override fun getConcurrencyMonitoringData(): ConcurrencyMonitoringData {
        throw UnsupportedOperationException()
    }

    init {
        // The data source is created during construction, before any of the subscriptions below.
        player.createDataSource(
            DataSourceInfo(
                assetUrl,
                tags,
                externalSubtitleInfo
            )
        )
        // Polling runs only when a service is given; an error is logged and ends the polling,
        // because repeatWhen resubscribes only after completion.
        segmentChangeService?.let { service ->
            compositeDisposable.add(
                service.getSegmentChange()
                    // Query the segment change service again five minutes after each completion
                    .repeatWhen { completed -> completed.delay(5, TimeUnit.MINUTES) }
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { newMedia ->
                            if (newMedia != media) {
                                // media is updated before the emission, so anything reading media
                                // while handling the change sees the new value.
                                media = newMedia
                                mediaChangedSubject.onNext(newMedia)
                            }
                        },
                        { error ->
                            Groot.error("Segment Change Service Error", error)
                        }
                    )
            )
        }

        // Track Heart Beats
        var timeCounter = 0
        // The counter advances only in seconds when the player is playing, not in an ad and not
        // stalled, then resets after reporting. Example: a 10-second stall delays a heartbeat to
        // 40 wall-clock seconds.
        compositeDisposable.add(
            Observable
                .interval(1, TimeUnit.SECONDS)
                .filter { isPlaying && !isInAd() && !stalled }
                .map { ++timeCounter }
                .filter { timeCounter >= 30 }
                .map {
                    // A live heartbeat reports only stream quality; an on-demand heartbeat also
                    // sends the player's current position.
                    if (isLive) {
                        videoEvent.progressLive(streamQuality)
                    } else {
                        videoEvent.progress(player.getCurrentPosition(), player.getStreamQuality())
                    }
                    timeCounter = 0
                }.subscribe()
        )

        if (!isLive) {
            // Completion is tracked only for on-demand assets, using getDuration to supply the
            // length.
            val track = completionObservable().subscribeOn(Schedulers.io())
            compositeDisposable.add(
                track.trackCompleted(videoEvent, this::getDuration)
                    .subscribe()
            )
        }

        // media's id is read once here, so a later segment change does not alter the id used for
        // error tracking.
        val track = errorObservable().subscribeOn(Schedulers.io())
        compositeDisposable.add(
            track.trackError(media?.getId())
                .subscribe()
        )

        // stalled becomes true on STARTED and false on any other stalling event, which gates the
        // heartbeat above.
        compositeDisposable.add(
            player.stallingObservable()
                .filter { !isInAd() }
                .trackVideoStalling(
                    videoEvent,
                    { player.getCurrentPosition(TimeUnit.SECONDS) }
                )
                .subscribe { stalled = it == StallingEvent.STARTED }
        )
    }


    private var stalled = false

    /**
     * canPause() is false for live streams, so pause() does nothing there.
     */
    override fun pause() {
        if (canPause())
            super.pause()
    }

    /**
     * Each successful prepare of an on-demand asset adds another playback-completed subscription.
     */
    override fun prepare(): Single<MediaPlayer> =
        super.prepare()
            .trackPlayerLoaded(videoEvent)
            .doOnSuccess { mediaPlayer ->
                if (!isLive) {
                    compositeDisposable.add(mediaPlayer.trackPlaybackCompleted(videoEvent).subscribe())
                }
            }

    /**
     * The seek happens before start(), so playback begins from the requested time.
     */
    override fun startAt(time: Int, autoStart: Boolean) {
        player.seekTo(time)
        if (autoStart) start()
    }

    override fun authorizationUpdatedObservable(): Observable<PlayManifest> = Observable.never()


    override fun release() {
        // clear() disposes the subscriptions but leaves the container reusable, unlike dispose().
        compositeDisposable.clear()
        super.release()
    }

    private var startedPlayback = false

    override fun start() {
        val position = player.getCurrentPosition()

        // Only the first start() subscribes to metadata and sends playbackStart. For on-demand
        // assets, the raw position is divided by 1000, so 45000 becomes 45; live streams pass it
        // unchanged.
        if (!startedPlayback) {
            startedPlayback = true
            compositeDisposable.add(
                metadataObservable().subscribe { currentMetadata = it }
            )
            videoEvent.playbackStart(
                if (isLive) {
                    position
                } else {
                    position / 1000
                }
            )
        }

        Groot.info("Starting playback")

        super.start()
        if (isLive) {
            media?.let {
                mediaStartedSubject.onSuccess(it)
            }
        }
    }

    override fun getCurrentPosition(timeUnit: TimeUnit): Int =
        player.getCurrentPosition(timeUnit)

    override fun canPause(): Boolean = !isLive

    /**
     * Live streams report -1 instead of asking the player.
     */
    override fun getDuration(): Int =
        if (isLive) -1
        else player.getDuration()


    /**
     * No thumbnails are offered; every time returns an empty string.
     */
    override fun getThumbnailUrlForTime(time: Int, metadata: Metadata): String = ""
    /**
     * Stays null until the first start() subscribes to metadata.
     */
    private var currentMetadata: Metadata? = null
}
