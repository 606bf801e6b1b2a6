/*
 * Turns a stitched stream's metadata changes into ad-break and ad events, tracks which breaks have
 * been watched, and hands TrueX and VPAID ads to a VpaidPlayerEventsManager. prepare must run
 * first: it stores the player, breaks and WebView, indexes ad ids and adjusted positions, picks a
 * stream id and only then builds the lateinit observables that the override getters return. Asset
 * changes feed boundary crossing, break start and ad start. Ad start feeds progress, quartiles and
 * completion, and break completion marks breaks watched, emits on the unlock subject and may open
 * a grace period during which breaks are not started. The chains share mutable state
 * (currentAdInfo, isInAd, isAdGraceActive, isPlayingInteractiveAd and each break's
 * hasBeenWatched), and release disposes what compositeDisposable holds.
 */
package com.evtetec.datg.novacorps.player.ad

import android.webkit.WebView
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.ad.extension.durationMinusInteractiveAds
import com.evtetec.datg.novacorps.player.ad.extension.endMinusInteractiveAds
import com.evtetec.datg.novacorps.player.ad.extension.errorBeacon
import com.evtetec.datg.novacorps.player.ad.extension.isTrueXAd
import com.evtetec.datg.novacorps.player.ad.extension.startMinusInteractiveAds
import com.evtetec.datg.novacorps.player.ad.extension.translateErrorCodeToVastError
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidManager
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import com.evtetec.datg.novacorps.player.ad.model.AdResult
import com.evtetec.datg.novacorps.player.creation.VodPlayerCreation
import com.evtetec.datg.walkman.Walkman
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.HashSet
import java.util.Random
import java.util.concurrent.TimeUnit

class AbcServerSideAds : ServerSideAds {

    companion object {
        /**
         * Sentinels built from empty JSON: lookups return them instead of null, and the chains
         * drop them with != checks.
         */
        internal val NO_AD_BREAK = AdBreak(JSONObject("{}"))
        private val NO_AD = Ad(JSONObject("{}"))
        /**
         * Marks that no ad is current; with -1 indexes it is never a real ad's info, so ad start
         * checks it before reporting the previous ad as completed.
         */
        internal val EMPTY_AD_INFO = AdInfo(NO_AD, -1, -1, -1)

        private const val MAX_QUARTILE_INTERVAL_MS = 500L
    }

    /**
     * Null means the stream has no breaks, and every lookup then falls back to NO_AD_BREAK or
     * NO_AD.
     */
    private var adBreaks: List<AdBreak>? = null

    private lateinit var streamId: String
    private lateinit var videoId: String
    private var webView: WebView? = null

    private var isPlayingInteractiveAd: Boolean = false
    private var isAdGraceActive: Boolean = false
    private var isInAd: Boolean = false
    /**
     * The ad now playing; getCurrentPosition measures time into the ad from its start.
     */
    private var currentAdInfo = EMPTY_AD_INFO

    /**
     * Asset ids that mark ad content: an ad's id for interactive ads, otherwise its uplynkId.
     * Metadata asset ids are tested against this set.
     */
    private var adUplynkIds: HashSet<String> = HashSet()
    /**
     * Keyed by Ad.hashCode() and filled once in prepare; ads missing from it fall back to their
     * raw start and end.
     */
    private var adjustedAdsStreamValues: HashMap<Int, AdjustedStreamValues> = HashMap()
    /**
     * Keyed by break id, with an empty string used when a break has no id.
     */
    private var adjustedAdBreaksStreamValues: HashMap<String, AdjustedStreamValues> = HashMap()

    private lateinit var mediaPlayer: MediaPlayer
    lateinit var player: Walkman

    private val interactiveAdBreakCompletedSubject: PublishSubject<AdBreak> = PublishSubject.create()
    private val interactiveAdStartedSubject: PublishSubject<Pair<AdBreak, Ad>> = PublishSubject.create()
    private val adCompletedSubject: PublishSubject<AdInfo> = PublishSubject.create()

    private val vpaidStateChangeSubject: PublishSubject<VpaidManager.State> = PublishSubject.create()

    private val adBreakUnlockedSubject: PublishSubject<AdBreak> = PublishSubject.create()

    private lateinit var adBreakProgressChangedObservable: Observable<Pair<AdBreak, Int>>
    private lateinit var adBreakStartedObservable: Observable<AdBreak>
    private lateinit var adFirstQuartileObservable: Observable<AdInfo>
    private lateinit var adMidPointObservable: Observable<AdInfo>
    private lateinit var adThirdQuartileObservable: Observable<AdInfo>
    private lateinit var adProgressObservable: Observable<Pair<AdInfo, Int>>
    private lateinit var adBreakCompletedObservable: Observable<AdBreak>
    private lateinit var adBreakBoundaryCrossedObservable: Observable<AdBreak>
    private lateinit var adStartedObservable: Observable<AdInfo>

    /**
     * Built at declaration because its subject already exists, unlike the observables assigned in
     * prepareObservables.
     */
    private val adCompletedObservable: Observable<AdInfo> = adCompletedSubject.share()

    /**
     * Grace length in milliseconds taken from config; 0 or a missing value turns the grace period
     * off.
     */
    private var adGracePeriod: Long = Guardians.videoPlayer?.ads?.freeTime ?: 0L

    private val vpaidPlayerEventsManager: VpaidPlayerEventsManager = VpaidPlayerEventsManager()

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * The current interactive ad's subscriptions, replaced for each interactive ad and disposed on
     * release with compositeDisposable.
     */
    private val interactiveAdDisposable: CompositeDisposable = CompositeDisposable().also { compositeDisposable.add(it) }

    /**
     * A 200 ms tick; each subscriber gets its own timer, so every polling chain below samples
     * independently.
     */
    private val intervalObservable: Observable<Long> = Observable.interval(200L, TimeUnit.MILLISECONDS)

    /**
     * Both feature flags default to true when config is absent. The main player is paused before
     * the ad starts, and a completed TrueX ad unlocks its break and returns to the position
     * captured when the ad began.
     */
    internal fun handleInteractiveAd(adBreak: AdBreak, ad: Ad, position: Int): Single<AdResult> {
        val adInfo = adInfo(ad, adBreak)
        val truexEnabled = Guardians.videoPlayer?.ads?.truexEnabled ?: true
        val vpaidEnabled = Guardians.videoPlayer?.ads?.vpaidEnabled ?: true

        // With both kinds disabled, this returns before pausing, so content keeps playing.
        if (!truexEnabled && !vpaidEnabled) {
            return Single.just(AdResult.VPAID_IGNORED)
        }

        player.pause()

        return when {
            // Order matters: a TrueX ad with TrueX off gives TRUE_X_IGNORED even when it is
            // interactive and VPAID is on.
            ad.isTrueXAd() && truexEnabled -> startTrueXAd(ad, adBreak, adInfo)
            ad.isTrueXAd() && !truexEnabled -> Single.just(AdResult.TRUE_X_IGNORED)
            ad.isInteractive && vpaidEnabled -> startVpaidAd(ad, adInfo)
            else -> Single.just(AdResult.VPAID_IGNORED)
        }
              .doOnSuccess {
                  when (it) {
                      AdResult.TRUE_X_COMPLETED -> {
                          adBreak.hasBeenWatched = true
                          adBreakUnlockedSubject.onNext(adBreak)
                          // The seek back happens before the break completion is emitted, so
                          // completion handlers see the restored position.
                          player.seekTo(position, true)
                          interactiveAdBreakCompletedSubject.onNext(adBreak)
                      }
                      else -> Unit
                  }
              }
              .doOnError { adInfo.completedWithError = true }
    }

    private fun prepareObservables(videoId: String) {
        this.videoId = videoId

        // Repeated metadata for the same asset is ignored, and share lets all the chains below use
        // one upstream subscription.
        val metadataChangedObservable = mediaPlayer.metadataObservable()
              .distinctUntilChanged { metadata -> metadata.assetId }
              .share()

        // The boolean is de-duplicated, so only the step from content into ad content emits;
        // consecutive ads inside one break produce a single crossing.
        adBreakBoundaryCrossedObservable = metadataChangedObservable
              .map { (assetId) -> adUplynkIds.contains(assetId) }
              .distinctUntilChanged()
              .filter { it }
              .map {
                  // the break at the current position, otherwise the one starting nearest to it
                  val position = player.getCurrentPosition()
                  getAdBreakForPosition(position)
                        ?: adBreaks?.minByOrNull { Math.abs(position - it.start) }
                        ?: NO_AD_BREAK
              }
              .filter { it != NO_AD_BREAK }
              .share()

        // Watched breaks and crossings during grace never count as a break start.
        adBreakStartedObservable = adBreakBoundaryCrossedObservable
              .filter {
                  !it.hasBeenWatched && !this.isAdGraceActive
              }.share()

        // Each started break polls the position on the main thread and emits (break, position)
        // while the position lies between a break's start and its adjusted end.
        adBreakProgressChangedObservable = adBreakStartedObservable
              .observeOn(AndroidSchedulers.mainThread())
              .flatMap { _ ->
                  intervalObservable.map {
                      player.getCurrentPosition()
                  }.distinctUntilChanged()
                        .filter { position ->
                            adBreaks?.any {
                                position in it.start..getAdjustedEndPosition(it)
                            } ?: false
                        }
                        .map { position ->
                            adBreaks?.first {
                                position >= it.start && position <= getAdjustedEndPosition(it)
                            }!! to position
                        }
              }
              .share()

        // Every asset change first reports the previous ad as completed, including a change back
        // to content. Only ad assets outside grace then become a new ad start.
        adStartedObservable = metadataChangedObservable
              .doOnNext {
                  if (currentAdInfo != EMPTY_AD_INFO) {
                      adCompletedSubject.onNext(currentAdInfo)
                  }
              }
              .filter { adUplynkIds.contains(it.assetId) && !this.isAdGraceActive }
              .map {
                  // Resolves the ad from the current position plus the asset id; an unknown id
                  // yields NO_AD, whose break is NO_AD_BREAK, so the next filter drops it.
                  val ad = getAdForPosition(player.getCurrentPosition(), ccid = it.assetId)
                  ad to getAdBreakForAd(ad)
              }
              .filter { (_, adBreak) -> adBreak != NO_AD_BREAK }
              .map { (ad, adBreak) ->
                  currentAdInfo = adInfo(ad, adBreak)
                  // Set here and cleared when a break completes; adProgressObservable polls only
                  // while it stays true.
                  isInAd = true

                  if (ad.isInteractive) {
                      // Interactive ads are routed through this subject to handleInteractiveAd via
                      // the subscription further down.
                      interactiveAdStartedSubject.onNext(adBreak to ad)
                  }

                  currentAdInfo
              }
              .share()

        // For each ad start, polls the milliseconds into the ad every tick and emits only changed
        // values while isInAd holds.
        adProgressObservable = adStartedObservable()
              .flatMap { adInfo ->
                  intervalObservable
                        .takeWhile { isInAd }
                        .map { adInfo to getCurrentPosition(TimeUnit.MILLISECONDS) }
                        .distinctUntilChanged()
              }
              .share()

        // Each quartile merges position polling for regular ads with the events the VPAID manager
        // reports for interactive ones.
        adFirstQuartileObservable = Observable.merge(quartileObservable(.25), vpaidPlayerEventsManager.adFirstQuartileObservable).share()
        adMidPointObservable = Observable.merge(quartileObservable(.50), vpaidPlayerEventsManager.adMidPointObservable).share()
        adThirdQuartileObservable = Observable.merge(quartileObservable(.75), vpaidPlayerEventsManager.adThirdQuartileObservable).share()

        // The last completed non-interactive ad of a known break emits that break, marks it
        // watched and unlocks it; interactive breaks arrive through
        // interactiveAdBreakCompletedSubject instead.
        adBreakCompletedObservable = Observable.merge(adCompletedObservable.filter {
            // A break completes when its last non-interactive ad completes. For ads A, B and C
            // with C interactive, A's completion emits the break.
            !it.ad.isInteractive && it.ad == getAdBreakForAd(it.ad).adGroups?.flatMap { group -> group.ads.orEmpty() }
                ?.lastOrNull { ad -> !ad.isInteractive }
        }.map {
            getAdBreakForAd(it.ad)
        }.filter { it != NO_AD_BREAK }.doOnNext {
            it.hasBeenWatched = true
            adBreakUnlockedSubject.onNext(it)
        }.share(), interactiveAdBreakCompletedSubject)
              .doOnNext { currentAdInfo = EMPTY_AD_INFO }
              .share()

        compositeDisposable.add(TelemetryAdDisposable(
              this,
              mediaPlayer.adEvent,
              mediaPlayer,
              player,
              videoId).subscribe())

        // A failed ad is flagged on its AdInfo and ends only that ad, not the handling of later ones.
        compositeDisposable.add(interactiveAdStartedSubject.flatMapMaybe {
            // The position at the moment the interactive ad starts, later used to seek back after
            // a completed TrueX ad.
            val position = player.getCurrentPosition()
            // A failed ad is dropped here, so one failure does not end the whole subscription.
            handleInteractiveAd(it.first, it.second, position).toMaybe().onErrorComplete()
        }.subscribe())

        // After each break completion, isInAd is cleared. If grace is configured, the flag is
        // raised, the event is delayed by the grace length and the flag is then lowered; with
        // 30000 ms, no break starts for 30 s.
        compositeDisposable.add(adBreakCompletedObservable
              .doOnNext { isInAd = false }
              .filter { adGracePeriod > 0L }
              .map {
                  setAdGraceActive(true)
                  Groot.debug("Ad grace period started")
              }
              .delay(adGracePeriod, TimeUnit.MILLISECONDS)
              .doFinally {
                  // Also lowers the flag when the chain is disposed mid-delay, so grace cannot
                  // stay stuck on.
                  setAdGraceActive(false)
              }
              .subscribe {
                  setAdGraceActive(false)
                  Groot.debug("Ad grace period finished")
                  // Marks the last break starting before the current position as watched. At
                  // 700000 ms with breaks at 0 and 600000, the 600000 break is unlocked.
                  getPrecedingAdBreak(player.getCurrentPosition()).also {
                      it.hasBeenWatched = true
                  }.takeIf { it != NO_AD_BREAK }
                        ?.let { adBreakUnlockedSubject.onNext(it) }
              })
    }

    /**
     * For each regular ad start, emits once, on the first tick where the milliseconds into the ad
     * reach duration times quartile; a 30000 duration at .25 fires at 7500 or later.
     */
    private fun quartileObservable(quartile: Double): Observable<AdInfo> = adStartedObservable()
          .filter { !it.ad.isInteractive }
          .flatMapSingle { adInfo ->
              intervalObservable
                    .map { getCurrentPosition(TimeUnit.MILLISECONDS) }
                    .filter { position -> position >= adInfo.ad.duration * quartile }
                    .firstOrError()
                    .map { adInfo }
          }

    private fun setupInteractiveAdsObservables(ad: Ad) {
        // Drops the previous interactive ad's subscriptions, so controls, position and error
        // beacons reach only the current ad.
        interactiveAdDisposable.clear()
        interactiveAdDisposable.add(vpaidStateChangeSubject.map {
            when (it) {
                VpaidManager.State.PAUSE -> vpaidPlayerEventsManager.pause()
                VpaidManager.State.RESUME -> vpaidPlayerEventsManager.resume()
                VpaidManager.State.STOP -> vpaidPlayerEventsManager.stop()
                else -> Unit // do nothing
            }
        }.subscribe())

        interactiveAdDisposable.add(vpaidPlayerEventsManager.adPositionObservable.subscribe {
            // Stored in seconds; getCurrentPosition converts it from TimeUnit.SECONDS.
            vpaidAdPosition = it
        })

        interactiveAdDisposable.add(vpaidPlayerEventsManager.vastErrorBeaconObservable.subscribe {
            fireVastErrorBeacon(ad, it, false)
        })
    }

    private fun startTrueXAd(ad: Ad, adBreak: AdBreak, adInfo: AdInfo): Single<AdResult> {
        // The flag is raised before the ad starts, so pause, resume and stop go to the interactive
        // ad. doFinally lowers it on success, error or dispose.
        setPlayingInteractiveAd(true)
        setupInteractiveAdsObservables(ad)
        return vpaidPlayerEventsManager.startTrueXAd(
              ad,
              adInfo,
              webView,
              videoId,
              adBreak,
              streamId
        ).doFinally {
            setPlayingInteractiveAd(false)
        }
    }

    private fun startVpaidAd(ad: Ad, adInfo: AdInfo): Single<AdResult> {
        // Same flag handling as startTrueXAd, without the break or stream id.
        setPlayingInteractiveAd(true)
        setupInteractiveAdsObservables(ad)
        return vpaidPlayerEventsManager.startVpaidAd(
              ad,
              adInfo,
              webView,
              videoId
        ).doFinally {
            setPlayingInteractiveAd(false)
        }
    }

    @Throws(JSONException::class)
    private fun getAdStreamPositions(ad: Ad): AdjustedStreamValues {
        // Interactive ads use vpaidDuration as their length; other ads use their stream duration.
        return AdjustedStreamValues(
              start = ad.startMinusInteractiveAds(this),
              end = ad.endMinusInteractiveAds(this),
              duration = if (ad.isInteractive)  ad.vpaidDuration else ad.duration
        )
    }

    private fun getAdBreakStreamPositions(ab: AdBreak): AdjustedStreamValues {
        // A break keeps its start, while its end and duration leave out interactive ads.
        return AdjustedStreamValues(
              start = ab.start,
              end = ab.endMinusInteractiveAds(),
              duration = ab.durationMinusInteractiveAds()
        )
    }

    private fun fireVastErrorBeacon(ad: Ad, error: Oops, showVPAIDErrorAlt: Boolean) {
        val vastError = translateErrorCodeToVastError(error, showVPAIDErrorAlt)
        // Fire and forget: the beacon result and any error are ignored, and the subscription is
        // held only for disposal.
        compositeDisposable.add(ad.errorBeacon(vastError, player.getCurrentPosition(TimeUnit.MILLISECONDS)).subscribe({}, {}))
    }

    internal fun getAdjustedStartPosition(ad: Ad): Int {
        // Falls back to the ad's raw start when prepare stored no adjusted values for it.
        return adjustedAdsStreamValues[ad.hashCode()]?.start ?: ad.start
    }

    private fun getAdjustedEndPosition(ad: Ad): Int {
        return adjustedAdsStreamValues[ad.hashCode()]?.end ?: ad.end
    }

    private fun getAdjustedDuration(adBreak: AdBreak): Int {
        return adjustedAdBreaksStreamValues[adBreak.id]?.duration ?: adBreak.duration
    }

    private fun getAdjustedEndPosition(adBreak: AdBreak): Int {
        return adjustedAdBreaksStreamValues[adBreak.id]?.end ?: adBreak.end
    }

    /**
     * Without ccid, this always returns NO_AD. Otherwise it takes the break starting nearest to
     * the position, then among that break's groups whose first ad matches the id, the one starting
     * nearest; the result is that group's first ad.
     */
    private fun getAdForPosition(position: Int, ccid: String? = null): Ad {
        // nearest ad break, then the nearest of its ad groups whose first ad matches the id
        return ccid?.let {
            adBreaks?.minByOrNull { Math.abs(position - it.start) }
                  ?.adGroups?.filter { adGroup ->
                      val firstAd = adGroup.ads?.firstOrNull()
                      (if (firstAd != null && !firstAd.isInteractive) firstAd.uplynkId else firstAd?.id) == ccid
                  }
                  ?.minByOrNull { adGroup ->  Math.abs(position - getAdjustedStartPosition(adGroup.ads?.firstOrNull() ?: NO_AD)) }
                  ?.ads?.firstOrNull()
        } ?: NO_AD
    }

    private fun adInfo(ad: Ad, adBreak: AdBreak): AdInfo {
        // Index is 1-based within the break, the break index is -1 when the list is null or lacks
        // the break, and size counts every ad in the break.
        return AdInfo(
              ad,
              getIndex(ad),
              adBreaks?.indexOf(adBreak) ?: -1,
              getSize(adBreak)
        )
    }

    private fun getIndex(ad: Ad): Int {
        // Ads are matched by equal start and end. A miss gives -1 + 1 = 0, and a break with no
        // groups gives 0 + 1 = 1.
        return (getAdBreakForAd(ad).adGroups?.flatMap { it.ads.orEmpty() }?.indexOfFirst { ad.start == it.start && ad.end == it.end } ?: 0).plus(1)
    }

    private fun getSize(adBreak: AdBreak?): Int {
        return adBreak?.adGroups?.flatMap { it.ads.orEmpty() }?.size ?: 0
    }

    private fun getAdBreakForAd(ad: Ad): AdBreak {
        // The first break with any group containing an equal ad; NO_AD_BREAK otherwise.
        return adBreaks?.firstOrNull { adBreak ->  adBreak.adGroups?.any { adGroup -> adGroup.ads.orEmpty().contains(ad) } ?: false } ?: NO_AD_BREAK
    }

    private fun getPrecedingAdBreak(position: Int): AdBreak {
        // Strictly before: at position 0, a pre-roll starting at 0 is not found.
        return adBreaks?.findLast { it.start < position } ?: NO_AD_BREAK
    }

    override fun adBreakCompletedObservable(): Observable<AdBreak> = adBreakCompletedObservable

    override fun adBreakProgressObservable(): Observable<Pair<AdBreak, Int>> = adBreakProgressChangedObservable

    override fun adBreakStartedObservable(): Observable<AdBreak> = adBreakStartedObservable

    /**
     * The subject is a PublishSubject, so subscribers receive only unlocks emitted after they
     * subscribe.
     */
    override fun adBreakUnlockedObservable(): Observable<AdBreak> = adBreakUnlockedSubject.share()

    override fun adCompletedObservable(): Observable<AdInfo> = adCompletedObservable

    override fun adFirstQuartileObservable(): Observable<AdInfo> = adFirstQuartileObservable

    override fun adMidpointObservable(): Observable<AdInfo> = adMidPointObservable

    override fun adProgressObservable(): Observable<Pair<AdInfo, Int>> = adProgressObservable

    override fun adStartedObservable(): Observable<AdInfo> = adStartedObservable

    override fun adThirdQuartileObservable(): Observable<AdInfo> = adThirdQuartileObservable

    override fun canPause(): Boolean = true

    override fun clickThruUrlObservable(): Observable<String> = vpaidPlayerEventsManager.clickThruEventObservable

    override fun getAdBreaks(): List<AdBreak>? = adBreaks

    override fun isAdGraceActive() = isAdGraceActive

    fun setAdGraceActive(isAdGraceActive: Boolean) {
        this.isAdGraceActive = isAdGraceActive
    }

    override fun isInAd(): Boolean = isInAd

    override fun isPlayingInteractiveAd(): Boolean = isPlayingInteractiveAd

    fun setPlayingInteractiveAd(isPlayingInteractiveAd: Boolean) {
        this.isPlayingInteractiveAd = isPlayingInteractiveAd
    }

    override fun trueXAdEventObservable(): Observable<Pair<Ad, TrueXEvent>> = vpaidPlayerEventsManager.trueXEventObservable

    override fun vpaidAdEventObservable(): Observable<Pair<Ad, VpaidEvent>> = vpaidPlayerEventsManager.vpaidEventObservable

    /**
     * While an interactive ad plays, control goes to it through vpaidStateChangeSubject, not to
     * the stream player.
     */
    override fun pause() {
        if (isPlayingInteractiveAd()) {
            vpaidStateChangeSubject.onNext(VpaidManager.State.PAUSE)
        } else {
            player.pause()
        }
    }

    override fun resume() {
        if (isPlayingInteractiveAd()) {
            vpaidStateChangeSubject.onNext(VpaidManager.State.RESUME)
        } else {
            player.start()
        }
    }

    override fun stop() {
        if (isPlayingInteractiveAd()) {
            vpaidStateChangeSubject.onNext(VpaidManager.State.STOP)
        } else {
            player.stop()
        }
    }

    private var vpaidAdPosition = 0

    override fun getCurrentPosition(timeUnit: TimeUnit): Int {
        // An interactive ad's position of 12 s gives 12000 in milliseconds. Otherwise a player
        // position of 65000 with an ad starting at 60000 gives 5000 ms, or 5 in seconds.
        return if (isPlayingInteractiveAd()) {
            timeUnit.convert(vpaidAdPosition.toLong(), TimeUnit.SECONDS).toInt()
        } else {
            val position = player.getCurrentPosition()
            val ad = currentAdInfo.ad
            val adStartTime = ad.start
            val timeSinceAdStart = position - adStartTime
            timeUnit.convert(timeSinceAdStart.toLong(), TimeUnit.MILLISECONDS).toInt()
        }
    }

    /**
     * For crossings into watched breaks or during grace, jumps to the break's adjusted end unless
     * already past it, then emits the resulting player position.
     */
    override fun playOnBoundaryCrossedObservable(): Observable<Int> {
        return adBreakBoundaryCrossedObservable
              .filter { it.hasBeenWatched || isAdGraceActive }
              .flatMapSingle {
                  if (player.getCurrentPosition() > getAdjustedEndPosition(it)) {
                      Single.just(Unit)
                  } else {
                      player.seekToSingle(getAdjustedEndPosition(it))
                  }
              }
              .map { player.getCurrentPosition() }
    }

    @Throws(JSONException::class)
    override fun prepare(mediaPlayer: MediaPlayer, player: Walkman, webView: WebView?, adBreaks: List<AdBreak>?, videoId: String) {
        this.adBreaks = adBreaks
        this.mediaPlayer = mediaPlayer
        this.player = player
        this.webView = webView

        adBreaks?.let {
            adUplynkIds.addAll(it.flatMap { it.adGroups.orEmpty() }
                  .flatMap { it.ads.orEmpty() }
                  .mapNotNull {
                      if (it.isInteractive) it.id else it.uplynkId
                  })
        }

        adBreaks?.let { adBreaks ->
            adBreaks
                  .flatMap { it.adGroups.orEmpty() }
                  .flatMap { it.ads.orEmpty() }
                  .forEach {
                      adjustedAdsStreamValues[it.hashCode()] = getAdStreamPositions(it)
                  }
        }

        adBreaks?.forEach {
            adjustedAdBreaksStreamValues[it.id ?: ""] = getAdBreakStreamPositions(it)
        }

        // Stream ids are kept per video in a map shared through VodPlayerCreation, so a later
        // prepare for the same video reuses it. Otherwise the video id is suffixed with a random
        // non-negative int.
        if (VodPlayerCreation.videoStreamIds[videoId] != null) {
            streamId = VodPlayerCreation.videoStreamIds[videoId]!!
        } else {
            streamId = (videoId + Random().nextInt(Integer.MAX_VALUE))
            VodPlayerCreation.videoStreamIds[videoId] = streamId
        }

        prepareObservables(videoId)
    }

    override fun release() {
        // A disposed CompositeDisposable disposes anything added later, so this instance cannot be
        // prepared again.
        compositeDisposable.dispose()
    }

    override fun seekToSingle(millis: Int): Single<MediaPlayer> {
        // Decides whether the seek target lies after a break that must still be played.
        val adBreak = getPrecedingAdBreak(millis)
        val wasPaused = player.isPlaying().not()

        // A playing player first goes to the unwatched break's start, waits for the next break
        // completion and only then reaches the target; a paused player seeks straight there and
        // stays paused.
        return if (adBreak != NO_AD_BREAK && !adBreak.hasBeenWatched && !isAdGraceActive) {
            if (wasPaused) {
                player.seekToSingle(millis)
                      .map { mediaPlayer.pause() }
                      .map { mediaPlayer }
            } else {
                // With breaks at 0 and 600000, seeking to 900000 while playing goes to 600000
                // first, then on to 900000 once a break completes.
                player.seekToSingle(adBreak.start)
                      .flatMap { adBreakCompletedObservable.firstOrError() }
                      .flatMap { player.seekToSingle(millis) }
                      .map { mediaPlayer }
            }
        } else {
            player.seekToSingle(millis)
                  .map { if (wasPaused) mediaPlayer.pause() }
                  .map { mediaPlayer }
        }
    }

    override fun startAt(millis: Int, playAds: Boolean) {
        // With no breaks, this just seeks and starts, since the logic below indexes the list.
        if ((adBreaks?.size ?: 0) < 1) {
            player.seekTo(millis)
            mediaPlayer.start()
            return
        }
        // index of the last ad break starting before the requested position
        val index = adBreaks?.indexOfLast { it.start < millis }?.coerceAtLeast(0) ?: 0
        // A break starting at 0 counts as the pre-roll.
        val preRollBreak = adBreaks?.firstOrNull { it.start == 0 }

        // Playback starts from the beginning so the pre-roll plays. On the first break completion,
        // the break before the target is marked watched and the player seeks there; with breaks at
        // 0 and 600000 and a target of 900000, index 1 is marked.
        if (playAds && preRollBreak != null) {
            compositeDisposable.add(adBreakCompletedObservable.observeOn(AndroidSchedulers.mainThread()).firstOrError().subscribe {
                adBreaks?.get(index)?.hasBeenWatched = true
                player.seekTo(millis)
                if (index != 0) {
                    // Re-arms the pre-roll when the target lies past a later break, so a return to
                    // the start shows it again.
                    adBreaks?.get(0)?.hasBeenWatched = false
                }
            })

            mediaPlayer.start()
        } else {
            adBreaks?.let {
                // Marks the pre-roll and the break before the target as watched, so startup lands
                // at the target without a break starting.
                it[0].hasBeenWatched = true

                it[index].hasBeenWatched = true
                adBreakUnlockedSubject.onNext(it[index])
            }
            player.seekTo(millis)
            mediaPlayer.start()

            if (index != 0) {
                // As above, the pre-roll is made unwatched again after startup unless it is the
                // break at the target.
                adBreaks?.get(0)?.hasBeenWatched = false
            }
        }
    }

    /**
     * Public access to the adjusted positions stored in prepare.
     */
    override fun getAdAdjustedEndPosition(ad: Ad): Int = getAdjustedEndPosition(ad)

    override fun getAdAdjustedStartPosition(ad: Ad): Int = getAdjustedStartPosition(ad)

    override fun getAdBreakAdjustedDuration(adBreak: AdBreak): Int = getAdjustedDuration(adBreak)

    override fun getAdBreakAdjustedEndPosition(adBreak: AdBreak): Int = getAdjustedEndPosition(adBreak)
}
