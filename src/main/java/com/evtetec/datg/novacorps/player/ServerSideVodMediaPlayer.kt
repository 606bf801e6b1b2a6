/*
 * Plays on-demand video whose ads are stitched into the stream on the server, driving a Walkman
 * player through a ServerSideAds coordinator. Construction creates the data source, prepares the
 * ads and subscribes the telemetry streams (progress, completion, errors, stalling). All of these
 * go into one CompositeDisposable, and release() clears it. Positions given to callers are content
 * positions, converted from stream positions with the manifest's ad breaks. Seek targets go the
 * other way through getStreamPositionForSeekPosition. The first start() registers ad-break
 * listeners, and any start() may first play an unwatched ad break behind the playhead before
 * content resumes.
 */
package com.evtetec.datg.novacorps.player

import android.webkit.WebView

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.ad.ServerSideAds
import com.evtetec.datg.novacorps.player.event.trackCompleted
import com.evtetec.datg.novacorps.player.event.trackError
import com.evtetec.datg.novacorps.player.event.trackPlaybackCompleted
import com.evtetec.datg.novacorps.player.event.trackPlayerLoaded
import com.evtetec.datg.novacorps.player.event.trackVideoStalling
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.Restriction
import com.evtetec.datg.novacorps.player.multilanguage.LanguageRepository
import com.evtetec.datg.novacorps.player.util.Util
import com.evtetec.datg.rocket.Response
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.json
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.ExternalSubtitleDataSourceInfo
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.StallingEvent

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ServerSideVodMediaPlayer(
    private val player: Walkman,
    private val serverSideAds: ServerSideAds,
    private val manifest: PlayManifest,
    private val media: Media,
    private val webView: WebView?,
    override val videoEvent: VideoEvent,
    override val restrictions: List<Restriction> = listOf(),
    repository: LanguageRepository? = null,
    subtitleDataSourceInfo: ExternalSubtitleDataSourceInfo? = null
) : BaseMediaPlayer(player, repository) {

    /**
     * Need to hold onto the most recent metadata so it can be used for thumbnail URLs.
     */
    private var currentMetadata: Metadata? = null
    /**
     * Holds the subscriptions made in init, prepare and start, so that release() can dispose them
     * together.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Written by the stalling subscription and read by the progress timer, so progress is not
     * counted while the video is stalled.
     */
    private var stalled: Boolean = false

    override val ads: Ads = serverSideAds

    /**
     * Makes the first-start setup in start() run once, so its listeners are not subscribed twice.
     */
    private var startedPlayback = false

    /**
     * Uses the transactionId of the first ad break, or null when there are no ad breaks.
     */
    override val adEvent: AdEvent = AdEvent(
        ads.adBreaks?.getOrNull(0)?.transactionId,
        AdEvent.AdApproach.SERVER,
        media.id,
        media.showId,
        null,
        null
    )
    /**
     * Any missing concurrency field becomes an empty string rather than null.
     */
    override val concurrencyMonitoringData = ConcurrencyMonitoringData(
        token = manifest.concurrencyData?.token ?: "",
        id = manifest.concurrencyData?.id ?: "",
        contentId = manifest.concurrencyData?.contentId ?: ""
    )

    /**
     * The data source uses the first asset URL in the manifest, or an empty string if the manifest
     * lists no assets.
     */
    init {
        // create data source
        player.createDataSource(
            DataSourceInfo(
                manifest.video.assets.firstOrNull()?.url ?: "",
                Util.translateAssetProperties(manifest),
                subtitleDataSourceInfo
            )
        )
        // Passes this player, the Walkman, the manifest's ad breaks and the media id to the ads
        // coordinator so it can follow the breaks in the stream.
        serverSideAds.prepare(this, player, webView, manifest.adBreaks, media.id)

        compositeDisposable.add(
            metadataObservable()
                .subscribeOn(Schedulers.io())
                .subscribe()
        )

        // Report progress after 30 ticks of a 10 second interval while content is playing
        var timeCounter = 0
        // Ticks count only while content plays outside an ad and not stalled. For example, after
        // 20 counted ticks a pause leaves the counter at 20, and 10 more counted ticks after
        // resuming trigger the report.
        compositeDisposable.add(
            Observable.interval(10, TimeUnit.SECONDS)
                .filter { isPlaying && !isInAd() && !stalled }
                .map { ++timeCounter }
                .filter { timeCounter >= 30 }
                .map {
                    // Reports the content position in seconds, so ad time inside the stream is
                    // left out.
                    videoEvent.progress(
                        Util.getContentPositionFromStreamPosition(
                            manifest.adBreaks, player.getCurrentPosition(), serverSideAds, TimeUnit.SECONDS
                        ),
                        player.getStreamQuality()
                    )
                    // Resetting the counter starts the next 30-tick window.
                    timeCounter = 0
                }
                .subscribe()
        )

        // track "completed" event
        val completionObservable = completionObservable().subscribeOn(Schedulers.io())
        // Passes getDuration, so completion is measured against the content duration with ad time
        // removed.
        compositeDisposable.add(completionObservable.trackCompleted(videoEvent, ::getDuration).subscribe())

        val errorObservable = errorObservable().subscribeOn(Schedulers.io())
        compositeDisposable.add(errorObservable.trackError(media.id).subscribe())

        // track "stalling" event
        compositeDisposable.add(
            player.stallingObservable().filter {
                // Stalls during an ad are not reported as video stalling.
                !isInAd()
            }.trackVideoStalling(
                videoEvent, { player.getCurrentPosition(TimeUnit.SECONDS) }
            ).subscribe {
                // Only STARTED marks the player as stalled; any other stalling event clears the
                // flag.
                stalled = it == StallingEvent.STARTED
            }
        )
    }

    /**
     * Converts a content position to a stream position by adding the adjusted duration of each
     * break whose start is at or before the running position, in list order. Example: breaks at 0
     * and 60000, each adjusted to 30000, with target 90000. The first break gives 120000, and the
     * second starts at or before 120000, so the result is 150000.
     */
    private fun getStreamPositionForSeekPosition(position: Int): Int {
        var streamPosition = position
        val adBreaks = serverSideAds.adBreaks
        // A null or empty list of breaks leaves the position unchanged.
        if ((adBreaks?.size ?: 0) < 1) {
            return streamPosition
        }
        serverSideAds.adBreaks?.forEach { adBreak ->
            if (streamPosition < adBreak.start) {
                // Returns at the first break beyond the running position, which relies on the
                // breaks being listed in ascending order.
                return streamPosition
            }
            streamPosition += serverSideAds.getAdBreakAdjustedDuration(adBreak)
        }
        return streamPosition
    }

    /**
     * Send a beacon back to the Uplynk server to let it know our current position.
     *
     * @param startOfStream Flags the beacon to let Uplynk know that the stream is just starting.
     * @param seekEvent Some kind of seek event triggered the sync.
     * @return An observable that sends the beacon again once the position has passed the returned next time
     * and a seek has happened.
     */
    private fun uplynkSyncBeacon(startOfStream: Boolean, seekEvent: Boolean): Observable<Response> {
        var requestUrl = "${manifest.uplynkData.host}/session/ping/${manifest.uplynkData.sid}.json?v=1&pt=${(player.getCurrentPosition().toDouble()) / 1000}"
        if (startOfStream) {
            requestUrl += "&ev=start"
        }
        if (seekEvent) {
            requestUrl += "&ev=seek"
        }

        return Rocket.get(requestUrl).create().json()
            .map { it.optDouble("next_time", -1.0) }
            .filter { it != -1.0 } // -1 means the response had no next_time.
            .flatMapSingle { nextUpdate ->
                positionUpdatedObservable()
                    .filter { (it / 1000).toDouble() > nextUpdate } // Check position after each playhead callback.
                    .firstOrError()
            }
            // Then wait for a seek event.
            .takeUntil(player.seekObservable().firstOrError())
            .flatMapObservable {
                // After the seek, send the beacon again.
                uplynkSyncBeacon(false, false)
            }
            .subscribeOn(Schedulers.newThread())
    }

    /**
     * Gives the playhead as a content position in the requested unit.
     */
    override fun getCurrentPosition(timeUnit: TimeUnit): Int {
        return Util.getContentPositionFromStreamPosition(
            manifest.adBreaks,
            player.getCurrentPosition(),
            serverSideAds,
            timeUnit
        )
    }

    override fun getDuration(): Int {
        // The player's full stream duration minus ad time, in the default unit of the conversion.
        return Util.getContentPositionFromStreamPosition(manifest.adBreaks, player.duration, serverSideAds)
    }

    override fun getThumbnailUrlForTime(positionMs: Int, metadata: Metadata?): String {
        // Falls back to the metadata saved by the first start(); this is null before that.
        return Util.generateThumbnailUrl(positionMs, metadata ?: currentMetadata)
    }

    override fun pause() {
        // During an ad, pausing is allowed only if the ads coordinator allows it; outside an ad it
        // always goes ahead.
        if (canPause()) {
            Groot.info("Pausing playback")
            serverSideAds.pause()
            super.pause()
        }
    }

    /**
     * Adds player-loaded telemetry, and once preparation succeeds, also tracks playback completion
     * on the prepared player.
     */
    override fun prepare(): Single<MediaPlayer> = super.prepare()
        .trackPlayerLoaded(videoEvent)
        .doOnSuccess {
            compositeDisposable.add(
                it.trackPlaybackCompleted(videoEvent)
                    .subscribe()
            )
        }

    override fun release() {
        // Subscriptions are cleared before the ads and the base player are released.
        compositeDisposable.clear()
        serverSideAds.release()
        super.release()
    }

    override fun seekTo(timeInMs: Int) {
        // Seeks are ignored while an ad plays; the result is observed on the main thread.
        if (!serverSideAds.isInAd()) {
            seekToSingle(timeInMs).observeOn(AndroidSchedulers.mainThread()).subscribe()
        }
    }

    override fun seekToSingle(positionMs: Int): Single<MediaPlayer> {
        return if (!serverSideAds.isInAd()) {
            // The seek is recorded at the content position from before the seek.
            videoEvent.seek(getCurrentPosition(TimeUnit.SECONDS))
            // The ads coordinator performs the seek in stream time, so crossing into ad breaks is
            // handled there.
            serverSideAds.seekToSingle(getStreamPositionForSeekPosition(positionMs))
        } else {
            // During an ad, no seek happens and this player is returned as the result.
            Single.just(this)
        }
    }

    override fun start() {
        // If an interactive ad is playing, resume it.
        if (serverSideAds.isPlayingInteractiveAd()) {
            // Resumes the interactive ad and returns without touching content playback state.
            serverSideAds.resume()
            return
        }

        val playerPosition = player.getCurrentPosition()
        var startAdBreak: AdBreak? = null
        if (!startedPlayback) {
            startedPlayback = true
            // Stops the content stopwatch while an ad break plays and restarts it when the break
            // completes. Also keeps the latest metadata for thumbnail URLs.
            compositeDisposable.addAll(
                serverSideAds.playOnBoundaryCrossedObservable()
                    .subscribe(),
                ads.adBreakStartedObservable()
                    .subscribe { videoEvent.stopWatch.stop() },
                ads.adBreakCompletedObservable()
                    .subscribe { videoEvent.stopWatch.start() },
                metadataObservable()
                    .subscribe { currentMetadata = it }
            )
            // An unwatched break at position 0 is a pre-roll. The playback-start event is delayed
            // until that break completes and is then reported at 0.
            val adBreak = ads.getAdBreakForPosition(0)
            if (adBreak != null && !adBreak.hasBeenWatched) {
                compositeDisposable.add(
                    ads.adBreakCompletedObservable()
                        .firstOrError()
                        .subscribe { videoEvent.playbackStart(0) }
                )
                Groot.info("Starting playback")
                super.start()
                return
            } else {
                // The start is reported in whole seconds of the stream position, which is in
                // milliseconds.
                videoEvent.playbackStart(playerPosition / 1000)
            }
        }

        // Walks the breaks backwards to find the last one that starts before the playhead. For
        // example, with breaks at 0, 60000 and 120000 and the playhead at 90000, it picks the
        // break at 60000.
        val adBreaks = ads.adBreaks
        if (adBreaks != null) {
            val iterator = adBreaks.listIterator(adBreaks.size)
            while (iterator.hasPrevious()) {
                val adBreak = iterator.previous()
                if (adBreak.start < playerPosition) {
                    startAdBreak = adBreak
                    break
                }
            }
        }

        // Plays normally if no break lies behind the playhead, if that break was watched, if an ad
        // is already playing, or if an ad grace period is active.
        if (startAdBreak == null ||
            startAdBreak.hasBeenWatched ||
            isInAd() ||
            serverSideAds.isAdGraceActive()
        ) {
            Groot.info("Starting playback")
            super.start()
            return
        }

        // Seek to 200ms before the start of the unwatched ad break so that crossing its boundary plays it,
        // then seek back to the original position once the ad break has completed.
        compositeDisposable.add(player.seekToSingle((startAdBreak.start - 200)).flatMap {
            // Playback starts only after the seek completes. The return seek waits for the first
            // completed ad break and restores the stream position captured earlier.
            super.start()
            ads.adBreakCompletedObservable()
                .firstOrError()
        }.flatMap { player.seekToSingle(playerPosition) }.subscribe())
    }

    override fun authorizationUpdatedObservable(): Observable<PlayManifest> {
        // Never emits, so subscribers get no authorization updates from this player.
        return Observable.never()
    }

    override fun canPause(): Boolean {
        // Outside an ad, pausing is always allowed.
        return if (isInAd()) serverSideAds.canPause() else true
    }

    override fun contentChangedObservable(): Observable<Metadata> {
        // Never emits a content change.
        return Observable.never()
    }

    override fun isInAd(): Boolean {
        return serverSideAds.isInAd()
    }

    override fun mediaChangedObservable(): Observable<Media> {
        // Never emits a media change.
        return Observable.never()
    }

    override fun mediaStartedSingle(): Single<Media> {
        // Subscribers always receive an UnsupportedOperationException.
        return Single.error(UnsupportedOperationException("mediaStartedSingle() is not implemented."))
    }

    override fun startAt(timeMs: Int, autoPlay: Boolean) {
        // Converts the content start time to a stream position before handing it to the ads
        // coordinator.
        serverSideAds.startAt(getStreamPositionForSeekPosition(timeMs), autoPlay)
    }
}
