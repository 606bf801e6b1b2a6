/*
 * Runs client-side ads for one video by moving a single display surface between the content media
 * player and a separate queue player. prepare must be called first: it splits the given ad breaks
 * into playable and empty ones, records their start positions, builds an AdQueue and wires all the
 * observable chains. Boundary crossings, seeks and manual requests feed adBreakStartedObserver,
 * which pauses content, hands the surface to the queue player and starts the queue. The queue's
 * completion flows back through adBreakCompletedObserver, which restores content and marks the
 * break watched. The isPlayingAds and isAdGraceActive flags stop a new break from starting while
 * one is playing or during the optional grace period after a break.
 */
package com.evtetec.datg.novacorps.player.ad

import android.view.SurfaceHolder
import android.webkit.WebView

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.QueuePlayer
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidEvent
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import com.evtetec.datg.novacorps.player.creation.VodPlayerCreation
import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.walkman.Walkman

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.Random
import java.util.concurrent.TimeUnit

class AbcClientSideAds : ClientSideAds {

    private lateinit var adBreakCompletedObserver: Observable<AdBreak>
    private lateinit var adBreakProgressObserver: Observable<Pair<AdBreak, Int>>
    private lateinit var adBreakStartedObserver: Observable<AdBreak>
    private lateinit var adProgressObserver: Observable<Pair<AdInfo, Int>>
    private lateinit var adEvent: AdEvent
    private lateinit var clickThruUrlObserver: Observable<String>
    private lateinit var emptyAdBreakCrossedObserver: Observable<AdBreak>
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var player: Walkman
    private lateinit var queuePlayer: Walkman
    private lateinit var streamId: String
    private lateinit var surfaceHolder: SurfaceHolder
    private lateinit var trueXAdEventObserver: Observable<Pair<Ad, TrueXEvent>>
    private lateinit var vpaidAdEventObserver: Observable<Pair<Ad, VpaidEvent>>
    private lateinit var adQueue: AdQueue
    private var adBreaks: List<AdBreak>? = null
    private var currentAdBreak: AdBreak? = null
    private var emptyAdBreaks: List<AdBreak>? = null
    /**
     * True only while the post-break grace delay runs; it blocks adBreakStartedObserver and makes
     * seekToSingle skip ads.
     */
    private var isAdGraceActive = false
    /**
     * Set by toggleAdStart and cleared by toggleAdEnd, so a second start or end request while
     * already in that state does nothing.
     */
    private var isPlayingAds = false
    private var webView: WebView? = null

    /**
     * Receives a break start from seekToSingle, so a seek past an unwatched break starts that
     * break.
     */
    private val seekAdBreakStartedSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Fed by startAdBreakAtPosition.
     */
    private val manualAdBreakStartedSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Fed by seekToSingle and startAt when an unwatched empty break lies before the target
     * position.
     */
    private val emptyAdBreakSubject: PublishSubject<AdBreak> = PublishSubject.create()
    /**
     * Emits every break that is marked watched, whether played, empty or skipped by startAt.
     */
    private val adBreakUnlockedSubject: PublishSubject<AdBreak> = PublishSubject.create()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Holds the starts of playable breaks greater than zero, so a break at 0 is never started by a
     * boundary crossing.
     */
    private lateinit var adBreakBoundaryPositions: IntArray
    /**
     * Unlike the playable array, this keeps starts of zero.
     */
    private lateinit var emptyAdBreakBoundaryPositions: IntArray

    /**
     * Grace period in ms to be used after completing an ad break.
     * Get information from Guardians -> ads -> freeTime
     * If none provided, will be zero (No grace period behavior)
     */
    private var adGracePeriod: Long = Guardians.videoPlayer?.ads?.freeTime ?: 0L

    /**
     * Matches within 200 ms either side, so a break at 30000 matches positions 29800 to 30200; the
     * first match in list order wins.
     */
    private fun getEmptyAdBreakForPosition(position: Int): AdBreak? {
        return emptyAdBreaks?.firstOrNull {
            (it.start - 200 <= position) && (it.start + 200 >= position)
        }
    }

    /**
     * Marks the instance stored in adBreaks that equals the argument; if none equals it, nothing
     * is marked or emitted.
     */
    private fun markAdBreakAsWatched(adBreak: AdBreak) {
        adBreaks?.firstOrNull { it == adBreak }?.apply {
            hasBeenWatched = true
            adBreakUnlockedSubject.onNext(this)
        }
    }

    /**
     * Reads mediaPlayer, adQueue, adEvent and both boundary arrays, so these must be set before it
     * runs, as prepare does.
     */
    private fun prepareObservers(videoAssetId: String) {
        // The !! throws when getAdBreakForPosition finds no break for an emitted position, which
        // ends this stream with an error.
        adBreakStartedObserver = manualAdBreakStartedSubject
            .mergeWith(mediaPlayer.positionBoundaryCrossedObservable(adBreakBoundaryPositions))
            .mergeWith(seekAdBreakStartedSubject)
            .observeOn(AndroidSchedulers.mainThread())
            .map { position ->
                getAdBreakForPosition(position)!!
            }
            .filter {
                // Watched breaks, a running ad and an active grace period each drop the request,
                // so a repeat crossing of the same start does nothing.
                !it.hasBeenWatched
            }
            .filter { !isInAd() }
            .filter { !isAdGraceActive }
            .map {
                // These side effects sit before share(), so they run once for each emission
                // however many subscribers there are, but only while at least one subscriber is
                // attached.
                currentAdBreak = it
                adQueue.prepare(it)
                toggleAdStart()
                return@map currentAdBreak!!
            }
            .share()

        // flatMap drops crossings that no empty break matches within the 200 ms window.
        emptyAdBreakCrossedObserver = mediaPlayer.positionBoundaryCrossedObservable(emptyAdBreakBoundaryPositions)
            .flatMap { position ->
                getEmptyAdBreakForPosition(position)?.let {
                    return@flatMap Observable.just(it)
                }

                return@flatMap Observable.empty<AdBreak>()
            }
            .share()
            .mergeWith(emptyAdBreakSubject)
            .observeOn(AndroidSchedulers.mainThread())
            .filter { !isInAd() }
            .filter { !it.isValid() }
            .doOnNext {
                // Empty breaks play nothing; marking them watched and unlocking them stands in for
                // completing them.
                it.hasBeenWatched = true
                adBreakUnlockedSubject.onNext(it)
            }
            .share()

        // Relies on currentAdBreak having been set when the break started.
        adBreakCompletedObserver = adQueue.adBreakCompletedObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                toggleAdEnd()
                return@map currentAdBreak!!
            }
            .share()

        adBreakProgressObserver = adQueue.adBreakProgressObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .share()

        adProgressObserver = adQueue.adProgressObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .share()

        vpaidAdEventObserver = adQueue.vpaidAdEventObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .share()

        trueXAdEventObserver = adQueue.trueXAdEventObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .share()

        clickThruUrlObserver = adQueue.clickThruUrlObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .share()

        // This subscription stays active until release, so it keeps the shared completion chain
        // connected and toggleAdEnd runs even without outside subscribers; the grace filter sits
        // downstream of it.
        compositeDisposable.add(adBreakCompletedObserver
            .filter {
                adGracePeriod > 0
            }
            .map {
                this.isAdGraceActive = true
                Groot.debug("Ad grace period started")
            }
            .delay(adGracePeriod, TimeUnit.MILLISECONDS)
            .doOnDispose {
                // Clears the flag if release disposes this chain while the delay is still pending.
                this.isAdGraceActive = false
            }
            .subscribe {
                this.isAdGraceActive = false
                Groot.debug("Ad grace period finished")

                // With breaks at 0 and 600000 and content at 605000, this marks the break at
                // 600000 watched.
                getPrecedingAdBreak(mediaPlayer.getCurrentPosition())?.let {
                    it.hasBeenWatched = true
                    adBreakUnlockedSubject.onNext(it)
                }
            })

        compositeDisposable.add(TelemetryAdDisposable(this, adEvent, mediaPlayer, queuePlayer, videoAssetId).subscribe())
    }

    /**
     * Detaches the queue player before the content player takes the surface, and marks the break
     * watched before content resumes.
     */
    private fun toggleAdEnd() {
        if (isPlayingAds) {
            queuePlayer.setDisplay(null)
            isPlayingAds = false
            mediaPlayer.setDisplay(surfaceHolder)
            markAdBreakAsWatched(currentAdBreak!!)
            mediaPlayer.start()
        }
    }

    /**
     * Content is paused and detached before the queue player gets the surface; a failed start is
     * only logged, and isPlayingAds stays true.
     */
    private fun toggleAdStart() {
        if (!isPlayingAds) {
            mediaPlayer.pause()
            mediaPlayer.setDisplay(null)
            isPlayingAds = true
            queuePlayer.setDisplay(surfaceHolder)

            compositeDisposable.add(adQueue.startNextAd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    //do nothing
                }, {
                    Groot.error("Failed to start next ad.")
                }))
        }
    }

    override fun canPause(): Boolean = true

    /**
     * Reports the ad queue's position, not the content position.
     */
    override fun getCurrentPosition(timeUnit: TimeUnit) = adQueue.getCurrentPosition(timeUnit)

    override fun prepare(mediaPlayer: MediaPlayer, player: Walkman, queuePlayer: Walkman, surfaceHolder: SurfaceHolder, webView: WebView?, adBreaks: List<AdBreak>?, videoId: String, adEvent: AdEvent) {
        this.mediaPlayer = mediaPlayer
        this.player = player
        this.queuePlayer = queuePlayer
        this.surfaceHolder = surfaceHolder
        this.webView = webView
        this.adEvent = adEvent

        // Reuse the stream id of this video if one was already created, else create and store one
        if (VodPlayerCreation.videoStreamIds[videoId] != null) {
            this.streamId = VodPlayerCreation.videoStreamIds[videoId]!!
        } else {
            this.streamId = videoId + Random().nextInt(Integer.MAX_VALUE)
            VodPlayerCreation.videoStreamIds[videoId] = streamId
        }

        // The cast throws ClassCastException when queuePlayer is not a QueuePlayer.
        this.adQueue = AdQueue(webView, streamId, queuePlayer as QueuePlayer, videoId)

        val tempAdBreaks = mutableListOf<AdBreak>()
        val startPositions = mutableListOf<Int>()

        // Keeps breaks that start at zero or later and have at least one ad with a non-empty
        // assetUrl; a break whose ads all lack assetUrl is left out of the playable list.
        adBreaks?.filter {
            it.start >= 0
        }?.filter {
            it.adGroups?.any { it.ads?.any { !it.assetUrl.isNullOrEmpty() } ?: false } ?: false
        }?.forEach {
            tempAdBreaks.add(it)
            if (it.start > 0) {
                startPositions.add(it.start)
            }
        }

        this.adBreakBoundaryPositions = startPositions.toIntArray()
        this.adBreaks = tempAdBreaks

        val tempAdBreaks2 = mutableListOf<AdBreak>()
        val emptyAdBreakStartPositions = mutableListOf<Int>()

        // Built from the full input, so empty breaks with negative starts are kept too.
        adBreaks?.filter { !it.isValid() }
                ?.forEach {
                    tempAdBreaks2.add(it)
                    emptyAdBreakStartPositions.add(it.start)
                }

        this.emptyAdBreakBoundaryPositions = emptyAdBreakStartPositions.toIntArray()
        this.emptyAdBreaks = tempAdBreaks2

        prepareObservers(videoId)
    }

    /**
     * Once it is disposed, the CompositeDisposable disposes anything added later, so this instance
     * cannot be prepared again.
     */
    override fun release() {
        adQueue.release()
        compositeDisposable.dispose()
    }

    /**
     * An unwatched empty break before the target is unlocked first. If no break precedes the
     * target, that break is watched, or grace is active, this only seeks. If content is paused, it
     * also seeks without ads. Otherwise it plays the preceding break and seeks when a break
     * completes; with an unwatched break at 600000, a seek from 100000 to 700000 plays that break,
     * then seeks.
     */
    override fun seekToSingle(millis: Int): Single<MediaPlayer> {

        val emptyAdBreak = getPrecedingEmptyAdBreak(millis)
        val adBreak = getPrecedingAdBreak(millis)
        // Reads playing state from player, not mediaPlayer.
        val wasPaused = !player.isPlaying()

        if (emptyAdBreak != null && !emptyAdBreak.hasBeenWatched) {
            emptyAdBreakSubject.onNext(emptyAdBreak)
        }

        if (adBreak == null
                || adBreak.hasBeenWatched
                || isAdGraceActive()) {
            return player
                .seekToSingle(millis)
                .map {
                    if (wasPaused) {
                        mediaPlayer.pause()
                    }
                }
                .map {
                    mediaPlayer
                }
        } else {
            if (wasPaused) {
                return player
                    .seekToSingle(millis)
                    .map {
                        mediaPlayer.pause()
                    }
                    .map {
                        mediaPlayer
                    }
            } else {
                // If adBreakStartedObserver filters this request out, for example while an ad is
                // already playing, the Single waits for whichever break completes next.
                return Single.fromCallable { seekAdBreakStartedSubject.onNext(adBreak.start)  }
                .flatMap { adBreakCompletedObserver.firstOrError() }
                .flatMap {
                    player
                        .seekToSingle(millis)
                }
                .map {
                    mediaPlayer
                }
            }
        }
    }

    override fun startAt(timeMs: Int, autoPlay: Boolean) {
        // With no playable breaks, it seeks and starts content directly and ignores autoPlay.
        if ((adBreaks?.size ?: 0) < 1) {
            player.seekTo(timeMs)
            mediaPlayer.start()
            return
        }

        val emptyAdBreak = emptyAdBreaks?.lastOrNull { it.start < timeMs }

        if (emptyAdBreak != null && !emptyAdBreak.hasBeenWatched) {
            emptyAdBreakSubject.onNext(emptyAdBreak)
        }


        // With breaks at 0, 600000 and 1200000, timeMs 900000 gives index 1; timeMs 0 gives -1
        // from indexOfLast, clamped to 0.
        val index: Int = Math.max(adBreaks?.indexOfLast { it.start < timeMs } ?: 0, 0)

        if (autoPlay) {

            // When a break covers position 0, content starts and the method waits for the first
            // completed break, then marks the break at index watched and starts player.
            val newAdBreak = getAdBreakForPosition(0)
            if (newAdBreak != null) {

                player.seekTo(timeMs)

                compositeDisposable.add(
                    Single.fromCallable {
                        mediaPlayer.start()
                    }
                        .flatMap { adBreakCompletedObserver.firstOrError() }
                        .map {
                            adBreaks?.get(index)?.run {
                                hasBeenWatched = true
                                adBreakUnlockedSubject.onNext(this)
                            }
                        }
                        .map {
                            if (index != 0)
                                // Sets the break at 0 back to unwatched, so only the break at
                                // index stays watched.
                                adBreaks?.get(0)?.hasBeenWatched = false
                        }
                        .subscribe {
                            player.start()
                        }
                )

                return
            } else {
                // With no break at 0, an unwatched empty break within 200 ms of 0 is unlocked
                // instead.
                val newEmptyAdBreak = getEmptyAdBreakForPosition(0)
                if (newEmptyAdBreak != null && !newEmptyAdBreak.hasBeenWatched) {
                    emptyAdBreakSubject.onNext(newEmptyAdBreak)
                }
            }
        }

            // Break 0 counts as watched while content starts, then goes back to unwatched below
            // unless index is 0.
            adBreaks?.get(0)?.hasBeenWatched = true

        // Marks the last break before the start position watched, so starting past it does not
        // replay it.
        adBreaks?.get(index)?.apply {
            hasBeenWatched = true
            adBreakUnlockedSubject.onNext(this)
        }

        player.seekTo(timeMs)

        compositeDisposable.add(
            Observable.fromCallable {
                mediaPlayer.start()
            }
                .map {
                    if (index != 0)
                        adBreaks?.get(0)?.hasBeenWatched = false
                }
                .subscribe()
        )
    }

    /**
     * Uses a strict comparison: a break that starts exactly at timeMs does not precede it.
     */
    private fun getPrecedingAdBreak(timeMs: Int) = adBreaks?.lastOrNull { it.start < timeMs }

    private fun getPrecedingEmptyAdBreak(timeMs: Int) = emptyAdBreaks?.lastOrNull { it.start < timeMs }

    override fun adBreakCompletedObservable(): Observable<AdBreak> = adBreakCompletedObserver

    override fun adBreakProgressObservable(): Observable<Pair<AdBreak, Int>> = adBreakProgressObserver

    override fun adBreakStartedObservable(): Observable<AdBreak> = adBreakStartedObserver

    /**
     * The subject is hot, so subscribers see only unlocks that happen after they subscribe.
     */
    override fun adBreakUnlockedObservable(): Observable<AdBreak> = adBreakUnlockedSubject.share()

    override fun adCompletedObservable(): Observable<AdInfo> = adQueue.adCompletedObservable()

    override fun adFirstQuartileObservable(): Observable<AdInfo> = adQueue.adFirstQuartileObservable()

    override fun adMidpointObservable(): Observable<AdInfo> = adQueue.adMidpointObservable()

    override fun adProgressObservable(): Observable<Pair<AdInfo, Int>> = adProgressObserver

    override fun adStartedObservable(): Observable<AdInfo>  = adQueue.adStartedObservable()

    override fun adThirdQuartileObservable(): Observable<AdInfo> = adQueue.adThirdQuartileObservable()

    override fun clickThruUrlObservable(): Observable<String> = clickThruUrlObserver

    internal fun emptyAdBreakCrossedObservable(): Observable<AdBreak> {
        return emptyAdBreakCrossedObserver
    }

    override fun getAdBreaks(): List<AdBreak>? = adBreaks

    override fun isAdGraceActive(): Boolean = isAdGraceActive

    override fun isInAd(): Boolean  = isPlayingAds

    override fun isPlayingInteractiveAd(): Boolean  = adQueue.isPlayingInteractiveAd()

    override fun pause() = adQueue.pause()

    override fun resume() = adQueue.resume()

    /**
     * Sets the flag directly; a pending grace delay still clears it when the delay ends.
     */
    fun setAdGraceActive(active: Boolean) {
        this.isAdGraceActive = active
    }

    /**
     * The start goes through the same filters as a boundary crossing and must resolve through
     * getAdBreakForPosition, or the started stream errors.
     */
    override fun startAdBreakAtPosition(start: Int) {
        manualAdBreakStartedSubject.onNext(start)
    }

    override fun stop() = adQueue.stop()

    override fun trueXAdEventObservable(): Observable<Pair<Ad, TrueXEvent>> = trueXAdEventObserver

    override fun vpaidAdEventObservable(): Observable<Pair<Ad, VpaidEvent>> = vpaidAdEventObserver
}
