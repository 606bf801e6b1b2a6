/*
 * Plays one ad break as a queue, choosing linear playback on the queue player or an interactive
 * manager for each ad. prepare loads the break's eligible ads and total duration, then startNextAd
 * takes the queue head, plays it and reports the result. It then either moves to the next ad or
 * emits the break's completion. Start, quartile, completion and progress events flow out through
 * subjects, and currentAdInfo holds the ad in progress. All timers and beacon subscriptions are
 * released through compositeDisposable.
 */
package com.evtetec.datg.novacorps.player.ad

import android.webkit.WebView
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.QueuePlayer
import com.evtetec.datg.novacorps.player.ad.extension.errorBeacon
import com.evtetec.datg.novacorps.player.ad.extension.isTrueXAd
import com.evtetec.datg.novacorps.player.ad.extension.translateErrorCodeToVastError
import com.evtetec.datg.novacorps.player.ad.interactive.TrueXEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidEvent
import com.evtetec.datg.novacorps.player.ad.interactive.VpaidManager
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import com.evtetec.datg.novacorps.player.ad.model.AdQuartile
import com.evtetec.datg.novacorps.player.ad.model.AdResult
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.WalkmanException
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

class AdQueue(
    val webView: WebView?,
    private val streamId: String,
    private val queuePlayer: QueuePlayer,
    private val videoId: String? = null
) : Ads, AdControls {

  private val adFirstQuartileSubject: PublishSubject<AdInfo> = PublishSubject.create()
  private val adMidpointSubject: PublishSubject<AdInfo> = PublishSubject.create()
  private val adThirdQuartileSubject: PublishSubject<AdInfo> = PublishSubject.create()
  /**
   * Eligible ads of the current break in play order; the head stays in place while it plays and is
   * polled only after its result arrives.
   */
  private val adList: Queue<Ad> = ConcurrentLinkedQueue()
  private val adBreakStartedSubject: PublishSubject<AdBreak> = PublishSubject.create()
  private val adBreakCompletedSubject: PublishSubject<AdBreak> = PublishSubject.create()
  private val trueXEventSubject: PublishSubject<Pair<Ad, TrueXEvent>> = PublishSubject.create()
  private val adStartedSubject: PublishSubject<AdInfo> = PublishSubject.create()
  private val adCompletedSubject: PublishSubject<AdInfo> = PublishSubject.create()
  private val vpaidEventSubject: PublishSubject<Pair<Ad, VpaidEvent>> = PublishSubject.create()
  private val clickThruEventSubject: PublishSubject<String> = PublishSubject.create()
  private val vpaidStateChangeSubject: PublishSubject<VpaidManager.State> = PublishSubject.create()
  private val compositeDisposable = CompositeDisposable()
  // The current interactive ad's subscriptions, replaced for each interactive ad and released
  // with compositeDisposable.
  private val interactiveAdDisposable = CompositeDisposable().also { compositeDisposable.add(it) }
  private val vpaidPlayerEventsManager = VpaidPlayerEventsManager()

  /**
   * One shared one-second ticker, so the break and ad progress streams run on a single upstream
   * timer while subscribed.
   */
  internal val intervalObservable = Observable.interval(1L, TimeUnit.SECONDS).share()

  private var adBreak: AdBreak? = null
  /**
   * Total duration of the ads not yet finished: set in prepare and reduced as each ad ends, so
   * break progress counts down across the whole break.
   */
  private var adBreakDuration = 0
  /**
   * Ad count taken in prepare; it is not reduced as ads finish, so every AdInfo reports the full
   * break size.
   */
  private var adBreakSize = 0
  /**
   * While true, isInAd reports an ad and getCurrentPosition reads vpaidAdPosition instead of the
   * queue player.
   */
  private var isVpaidAdPlaying = false
  /**
   * Interactive ad position in seconds, as fed by the manager's position stream and converted from
   * SECONDS in getCurrentPosition.
   */
  private var vpaidAdPosition = 0

  /**
   * The beacon carries the VAST form of the error and the player position in milliseconds. Its
   * subscription joins compositeDisposable so release cancels it, and a failed send is only
   * logged.
   */
  private fun fireVastErrorBeacon(
      ad: Ad? = currentAdInfo?.ad,
      oops: Oops,
      isLinearAd: Boolean
  ) {
    val beacon = ad.errorBeacon(
        oops.translateErrorCodeToVastError(isLinearAd),
        queuePlayer.getCurrentPosition(TimeUnit.MILLISECONDS)
    )
    compositeDisposable.add(
        beacon.subscribe(
            { },
            {
              Groot.debug(
                  "Failed to fire ad beacon"
              )
            }
        )
    )
  }

  private fun setupInteractiveAdsObservables(ad: Ad) {
    // Drops the previous interactive ad's subscriptions first, so state changes and beacons are
    // not handled twice or tied to an older ad.
    interactiveAdDisposable.clear()
    interactiveAdDisposable.add(vpaidStateChangeSubject
        .map {
          when (it) {
            VpaidManager.State.PAUSE -> vpaidPlayerEventsManager.pause()
            VpaidManager.State.RESUME -> vpaidPlayerEventsManager.resume()
            VpaidManager.State.STOP -> vpaidPlayerEventsManager.stop()
          }
        }.subscribe())

    interactiveAdDisposable
        .add(vpaidPlayerEventsManager.adPositionObservable.subscribe { vpaidAdPosition = it })
    interactiveAdDisposable
        .add(vpaidPlayerEventsManager.vastErrorBeaconObservable.subscribe { fireVastErrorBeacon(ad, it, false) })
  }

  /**
   * Prepares the player, emits ad start, runs quartile tracking on the computation scheduler, then
   * starts playback and waits for completion. The first completion becomes LINEAR_COMPLETED. Any
   * error becomes LINEAR_AD_ERROR, and the quartile subscription is disposed either way.
   */
  private fun startLinearAd(): Single<AdResult> {
    // Held outside the chain because it is created inside flatMapObservable but must be disposed
    // in doFinally.
    var quartileDisposable: Disposable? = null
    return queuePlayer.prepare().doOnSuccess {
      adStartedSubject.onNext(currentAdInfo!!)
    }.flatMapObservable { player ->
      quartileDisposable = quartileObservable(adQuartilesFromAd)
          .subscribeOn(Schedulers.computation())
          .subscribe({}, { Groot.error("AdQueue", "Linear Ad Quartile") })
      player.start()

      player.completionObservable()
    }.map {
      AdResult.LINEAR_COMPLETED
    }.doOnError {
      // Only Walkman failures stop the player on IO errors and fire a beacon; other errors just
      // map to LINEAR_AD_ERROR.
      val oops = it as? WalkmanException
      oops?.run {
        if (errorCode == ErrorCode.IO) {
          queuePlayer.stop()
        }

        fireVastErrorBeacon(oops = this, isLinearAd = true)
      }
    }.onErrorReturn {
      AdResult.LINEAR_AD_ERROR
    }.doFinally {
      quartileDisposable?.dispose()
    }.firstOrError()
  }

  /**
   * Set for each ad before it is dispatched; start, quartile and completion events read it with
   * !!.
   */
  internal var currentAdInfo: AdInfo? = null

  private val adBreakProgressObservable: Observable<Pair<AdBreak, Int>> =
      intervalObservable
          .filter { isInAd() }
          .map {
            // Remaining break time. For ads of 30 and 15 it starts at 45; 10 into the first ad
            // gives 35. After the first ad ends it is 15, and 5 into the second gives 10.
            adBreakDuration - getCurrentPosition()
          }
          .distinctUntilChanged()
          .filter { it >= 0 && adBreak != null }
          .map {
            return@map adBreak!! to it
          }
          .share()

  /**
   * For each started ad, emits the ad with its position once a second until the next ad
   * completion.
   */
  private val adProgressObservable: Observable<Pair<AdInfo, Int>> =
      adStartedObservable().flatMap { adInfo ->
        intervalObservable
            .takeUntil(adCompletedObservable())
            .map { adInfo to getCurrentPosition() }
      }.share()

  private fun startTrueXAd(ad: Ad): Single<AdResult> {
    // Set before the start event so position and isInAd already read the interactive state;
    // doFinally clears it whatever the result.
    isVpaidAdPlaying = true
    adStartedSubject.onNext(currentAdInfo!!)
    setupInteractiveAdsObservables(ad)
    return vpaidPlayerEventsManager.startTrueXAd(
        ad,
        currentAdInfo!!,
        webView,
        videoId ?: "",
        adBreak,
        streamId
    ).doFinally { isVpaidAdPlaying = false }
  }

  // region Ad

  private fun startVpaidAd(ad: Ad): Single<AdResult> {
    isVpaidAdPlaying = true
    adStartedSubject.onNext(currentAdInfo!!)
    setupInteractiveAdsObservables(ad)
    return vpaidPlayerEventsManager.startVpaidAd(ad, currentAdInfo!!, webView, videoId ?: "")
        .doFinally { isVpaidAdPlaying = false }
  }

  /**
   * Computes ad quartiles based on the player's media duration
   *
   * @return the list of AdQuartiles that represent this Ad Quartiles
   */
  internal val adQuartilesFromAd: List<AdQuartile>
    get() {
      // A duration of 20000 gives quartile marks at 5000, 10000 and 15000, all unfired because the
      // list is rebuilt for each call.
      val duration = queuePlayer.duration
      val quartileDuration = duration / 4f
      return listOf(
          AdQuartile(AdQuartile.Type.FIRST_QUARTILE, quartileDuration, false),
          AdQuartile(AdQuartile.Type.MIDPOINT, quartileDuration * 2, false),
          AdQuartile(AdQuartile.Type.THIRD_QUARTILE, quartileDuration * 3, false)
      )
    }
  // endregion

  // region AdControls
  override fun canPause(): Boolean = true

  override fun getCurrentPosition(timeUnit: TimeUnit): Int {
    // For example, 12 seconds is reported as 12000 when asked in milliseconds.
    return if (isVpaidAdPlaying)
      timeUnit.convert(
          vpaidAdPosition.toLong(),
          TimeUnit.SECONDS
      ).toInt()
    else
      queuePlayer.getCurrentPosition(timeUnit)
  }

  override fun getAdBreaks(): List<AdBreak>? = adBreak?.let { listOf(it) }

  override fun getAdBreakForPosition(positionInMillis: Int): AdBreak = throw UnsupportedOperationException()

  override fun isInAd(): Boolean {
    return queuePlayer.isPlaying || isVpaidAdPlaying
  }

  override fun isPlayingInteractiveAd(): Boolean = isVpaidAdPlaying

  override fun pause() {
    // Sent on every pause; a PublishSubject drops it when no interactive ad has subscribed.
    vpaidStateChangeSubject.onNext(VpaidManager.State.PAUSE)

    if (queuePlayer.isPlaying)
      queuePlayer.pause()
  }

  override fun release() {
    // Releasing disposes the beacon and the interactive ad's subscriptions.
    compositeDisposable.clear()
  }

  override fun resume() {
    vpaidStateChangeSubject.onNext(VpaidManager.State.RESUME)

    // Only linear ads play on the queue player, so only they are restarted here.
    if (currentAdInfo?.ad?.adType == Ad.AdType.LINEAR_AD)
      queuePlayer.start()
  }

  override fun seekToSingle(positionInMilliseconds: Int): Single<MediaPlayer> = throw UnsupportedOperationException()

  override fun startAt(positionInMilliseconds: Int, autoStart: Boolean) = throw UnsupportedOperationException()

  override fun stop() {
    vpaidStateChangeSubject.onNext(VpaidManager.State.STOP)
    queuePlayer.stop()
  }

  override fun isAdGraceActive(): Boolean = false
  // endregion

  fun prepare(adBreak: AdBreak?) {
    // Must run before startNextAd; it resets the queue and duration for the new break.
    this.adBreak = adBreak
    adList.clear()
    adBreakDuration = 0
    this.adBreak?.adGroups?.forEach {
      it.ads
          ?.filter { !it.assetUrl.isNullOrEmpty() }
          ?.filter { it.adType !== Ad.AdType.NON_LINEAR_AD && it.adType !== Ad.AdType.UNKNOWN }
          ?.forEach {
            adList.add(it)
            adBreakDuration += it.duration
          }
    }
    adBreakSize = adList.size

    // Only non-interactive playable ads are handed to the queue player as sources, in queue order.
    adList.filterNot { it.isInteractive || !it.isPlayable || it.assetUrl == null }
        .forEach { queuePlayer.setDataSource(it.assetUrl!!) }
  }

  /**
   * Samples the player position eight times per duration, e.g. every 2500 ms for a 20000 ms ad. Ad
   * completion injects the full duration so any unfired quartile still fires at the end. Each
   * sample is paired with every quartile, and a quartile is emitted once its mark is reached.
   */
  internal fun quartileObservable(currentQuartiles: List<AdQuartile>): Observable<AdQuartile> {
    val adCompleteTime = Observable.merge(
        Observable.interval(
            queuePlayer.duration / 8L,
            TimeUnit.MILLISECONDS
        )
            .map { queuePlayer.getCurrentPosition() },
        adCompletedObservable().map { queuePlayer.duration }
    ).concatMap { position ->
      return@concatMap Observable.fromIterable(currentQuartiles)
          .map { it to position }
    }
    val quartileEvents = adCompleteTime
        .filter { (quartile, position) ->
          quartile.fired.not() && position >= quartile.position
        }
        .map { (quartile, _) ->
          when (quartile.type) {
            AdQuartile.Type.FIRST_QUARTILE -> adFirstQuartileSubject.onNext(currentAdInfo!!)
            AdQuartile.Type.MIDPOINT -> adMidpointSubject.onNext(currentAdInfo!!)
            AdQuartile.Type.THIRD_QUARTILE -> adThirdQuartileSubject.onNext(currentAdInfo!!)
          }
          // Marks the quartile so later samples past its mark do not emit it again.
          quartile.fired = true
          quartile
        }
    return quartileEvents
  }

  fun startNextAd(): Observable<Walkman> {
    // With a null break no start event is sent and playback begins directly with the first ad.
    adBreakStartedSubject.onNext(adBreak ?: return startNextAd(1))

    return startNextAd(1)
  }

  private fun startNextAd(adIndex: Int): Observable<Walkman> {
    // Deferred until the last ad ends: emits break completion, then hands back the queue player.
    val resultObs: Observable<Walkman> = Observable
        .fromCallable {
          adBreak?.run {
            adBreakCompletedSubject.onNext(this)
          }
          // A callable must not return null, so a missing break still completes the queue.
          Unit
        }
        .map { queuePlayer }

    return Observable.just(adList.peek())
        .flatMapSingle { ad ->
          currentAdInfo = AdInfo(ad, adIndex, adBreak?.index ?: -1, adBreakSize)
          // Both kinds of interactive ad stay enabled when the config is missing. TrueX is tested
          // before the general interactive case.
          val truexEnabled = Guardians.videoPlayer?.ads?.truexEnabled ?: true
          val vpaidEnabled = Guardians.videoPlayer?.ads?.vpaidEnabled ?: true
          when {
            ad.isTrueXAd -> {
              if (truexEnabled) {
                startTrueXAd(ad)
              } else {
                Single.just(AdResult.TRUE_X_IGNORED)
              }
            }
            ad.isInteractive -> {
              if (vpaidEnabled) {
                startVpaidAd(ad)
              } else {
                Single.just(AdResult.VPAID_IGNORED)
              }
            }
            else -> startLinearAd()
          }
        }
        .flatMap {
          // Removes the finished ad's duration so break progress covers only the ads still to
          // play.
          adBreakDuration -= adList.peek()!!.duration
          when (it) {
            AdResult.TRUE_X_COMPLETED -> {
              adCompletedSubject.onNext(currentAdInfo!!)
              // A completed TrueX ad ends the break: the remaining ads are dropped and break
              // completion follows.
              adList.clear()
              resultObs
            }
            AdResult.TRUE_X_SKIPPED,
            AdResult.VPAID_IGNORED,
            AdResult.TRUE_X_IGNORED,
            AdResult.LINEAR_AD_ERROR,
            AdResult.VPAID_COMPLETED,
            AdResult.LINEAR_COMPLETED -> {

              when(it) {
                // Skipped, ignored and failed ads still complete but are flagged with an error;
                // VPAID_COMPLETED and LINEAR_COMPLETED are not.
                AdResult.TRUE_X_SKIPPED,
                AdResult.VPAID_IGNORED,
                AdResult.TRUE_X_IGNORED,
                AdResult.LINEAR_AD_ERROR -> currentAdInfo!!.completedWithError = true
              }

              adCompletedSubject.onNext(currentAdInfo!!)
              // Removes the finished ad, then recurses with the next one-based index or ends the
              // break when the queue is empty.
              adList.poll()

              if (adList.peek() != null) {
                startNextAd(adIndex + 1)
              } else {
                resultObs
              }
            }
          }
        }
  }

  // region Ads
  override fun adBreakCompletedObservable(): Observable<AdBreak> = adBreakCompletedSubject

  override fun adBreakProgressObservable(): Observable<Pair<AdBreak, Int>> = adBreakProgressObservable

  override fun adBreakStartedObservable(): Observable<AdBreak> = adBreakStartedSubject

  override fun adBreakUnlockedObservable(): Observable<AdBreak> = throw UnsupportedOperationException()

  override fun adCompletedObservable(): Observable<AdInfo> = adCompletedSubject

  override fun adFirstQuartileObservable(): Observable<AdInfo> = adFirstQuartileSubject

  override fun adMidpointObservable(): Observable<AdInfo> = adMidpointSubject

  override fun adProgressObservable(): Observable<Pair<AdInfo, Int>> = adProgressObservable

  override fun adStartedObservable(): Observable<AdInfo> = adStartedSubject

  override fun adThirdQuartileObservable(): Observable<AdInfo> = adThirdQuartileSubject

  override fun clickThruUrlObservable(): Observable<String> = clickThruEventSubject

  override fun trueXAdEventObservable(): Observable<Pair<Ad, TrueXEvent>> = trueXEventSubject

  override fun vpaidAdEventObservable(): Observable<Pair<Ad, VpaidEvent>> = vpaidEventSubject
// endregion Ads
}
