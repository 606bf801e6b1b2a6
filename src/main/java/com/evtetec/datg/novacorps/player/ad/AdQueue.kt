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
import p1.n_2
import p1.t_2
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
  private val interactiveAdDisposable = CompositeDisposable().also { compositeDisposable.b(it) }
  private val vpaidPlayerEventsManager = VpaidPlayerEventsManager()

  internal val intervalObservable = n_2.P(1L, TimeUnit.SECONDS).f0()

  private var adBreak: AdBreak? = null
  private var adBreakDuration = 0
  private var adBreakSize = 0
  private var isVpaidAdPlaying = false
  private var vpaidAdPosition = 0

  private fun fireVastErrorBeacon(
      ad: Ad? = currentAdInfo?.ad,
      oops: Oops,
      isLinearAd: Boolean
  ) {
    val beacon = ad.errorBeacon(
        oops.translateErrorCodeToVastError(isLinearAd),
        queuePlayer.getCurrentPosition(TimeUnit.MILLISECONDS)
    )
    compositeDisposable.b(
        beacon.p(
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
    interactiveAdDisposable.clear()
    interactiveAdDisposable.b(vpaidStateChangeSubject
        .T {
          when (it) {
            VpaidManager.State.PAUSE -> vpaidPlayerEventsManager.pause()
            VpaidManager.State.RESUME -> vpaidPlayerEventsManager.resume()
            VpaidManager.State.STOP -> vpaidPlayerEventsManager.stop()
          }
        }.j0())

    interactiveAdDisposable
        .b(vpaidPlayerEventsManager.adPositionObservable.k0 { vpaidAdPosition = it })
    interactiveAdDisposable
        .b(vpaidPlayerEventsManager.vastErrorBeaconObservable.k0 { fireVastErrorBeacon(ad, it, false) })
  }

  private fun startLinearAd(): t_2<AdResult> {
    var quartileDisposable: Disposable? = null
    return queuePlayer.prepare().h {
      adStartedSubject.onNext(currentAdInfo!!)
    }.n { player ->
      quartileDisposable = quartileObservable(adQuartilesFromAd)
          .p0(Schedulers.a())
          .l0({}, { Groot.error("AdQueue", "Linear Ad Quartile") })
      player.start()

      player.completionObservable()
    }.T {
      AdResult.LINEAR_COMPLETED
    }.s {
      // Only a WalkmanException fires a VAST error beacon.
      val oops = it as? WalkmanException
      oops?.run {
        // On an IO error the queue player is stopped before the error beacon fires.
        if (errorCode == ErrorCode.IO) {
          queuePlayer.stop()
        }

        fireVastErrorBeacon(oops = this, isLinearAd = true)
      }
    }.a0 {
      AdResult.LINEAR_AD_ERROR
    }.q {
      // The quartile subscription is disposed here so that sampling stops with this ad.
      quartileDisposable?.dispose()
    }.B()
  }

  internal var currentAdInfo: AdInfo? = null

  private val adBreakProgressObservable: n_2<Pair<AdBreak, Int>> =
      intervalObservable
          .z { isInAd() }
          .T {
            // Remaining break time is the unplayed break duration minus the current ad's position.
            // For example, 45 left with the ad at 5 gives 40.
            adBreakDuration - getCurrentPosition()
          }
          .o()
          .z { it >= 0 && adBreak != null }
          .T {
            return@T adBreak!! to it
          }
          .f0()

  private val adProgressObservable: n_2<Pair<AdInfo, Int>> =
      adStartedObservable().C { adInfo ->
        intervalObservable
            .r0(adCompletedObservable())
            .T { adInfo to getCurrentPosition() }
      }.f0()

  private fun startTrueXAd(ad: Ad): t_2<AdResult> {
    // The flag is set before the ad starts so that isInAd and getCurrentPosition switch to the
    // VPAID position. It is cleared when the ad finishes.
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
    ).f { isVpaidAdPlaying = false }
  }

  // region Ad

  private fun startVpaidAd(ad: Ad): t_2<AdResult> {
    isVpaidAdPlaying = true
    adStartedSubject.onNext(currentAdInfo!!)
    setupInteractiveAdsObservables(ad)
    return vpaidPlayerEventsManager.startVpaidAd(ad, currentAdInfo!!, webView, videoId ?: "")
        .f { isVpaidAdPlaying = false }
  }

  /**
   * Computes ad quartiles based on the player's media duration
   *
   * @return the list of AdQuartiles that represent this Ad Quartiles
   */
  internal val adQuartilesFromAd: List<AdQuartile>
    get() {
      val duration = queuePlayer.duration
      // Quartile marks sit at 1/4, 1/2 and 3/4 of the duration, for example 5000, 10000 and 15000
      // for 20000. A new list is built on each read, so fired flags never carry over to the next
      // ad.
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
    // VPAID positions arrive in whole seconds and are converted to the requested unit, for example
    // 12 s becomes 12000 ms.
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
    vpaidStateChangeSubject.onNext(VpaidManager.State.PAUSE)

    if (queuePlayer.isPlaying)
      queuePlayer.pause()
  }

  override fun release() {
    // Releasing disposes the beacon and the interactive ad's subscriptions.
    compositeDisposable.e()
  }

  override fun resume() {
    vpaidStateChangeSubject.onNext(VpaidManager.State.RESUME)

    // Only linear ads restart the queue player. Interactive ads resume through the state subject
    // above.
    if (currentAdInfo?.ad?.adType == Ad.AdType.LINEAR_AD)
      queuePlayer.start()
  }

  override fun seekToSingle(positionInMilliseconds: Int): t_2<MediaPlayer> = throw UnsupportedOperationException()

  override fun startAt(positionInMilliseconds: Int, autoStart: Boolean) = throw UnsupportedOperationException()

  override fun stop() {
    vpaidStateChangeSubject.onNext(VpaidManager.State.STOP)
    queuePlayer.stop()
  }

  override fun isAdGraceActive(): Boolean = false
  // endregion

  fun prepare(adBreak: AdBreak?) {
    this.adBreak = adBreak
    // State is reset so that preparing a new break does not mix in ads or duration from the
    // previous one.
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
    // adBreakSize counts only ads that passed the filters and is reported as the total in each
    // AdInfo.
    adBreakSize = adList.size

    // Only non-interactive, playable ads are handed to the queue player. Interactive ads stay in
    // adList and run through the web view instead.
    adList.filterNot { it.isInteractive || !it.isPlayable || it.assetUrl == null }
        .forEach { queuePlayer.setDataSource(it.assetUrl!!) }
  }

  internal fun quartileObservable(currentQuartiles: List<AdQuartile>): n_2<AdQuartile> {
    // Position is sampled every eighth of the media duration, so 20000 gives one sample every 2500
    // ms. On completion the full duration is emitted, so any quartile not yet fired still fires
    // before the ad ends.
    val adCompleteTime = n_2.U(
        n_2.P(
            queuePlayer.duration / 8L,
            TimeUnit.MILLISECONDS
        )
            .T { queuePlayer.getCurrentPosition() },
        adCompletedObservable().T { queuePlayer.duration }
    ).g { position ->
      return@g n_2.M(currentQuartiles)
          .T { it to position }
    }
    // Every sample is paired with every quartile. The fired flag stops a quartile from emitting
    // twice when later samples also pass its position.
    val quartileEvents = adCompleteTime
        .z { (quartile, position) ->
          quartile.fired.not() && position >= quartile.position
        }
        .T { (quartile, _) ->
          when (quartile.type) {
            AdQuartile.Type.FIRST_QUARTILE -> adFirstQuartileSubject.onNext(currentAdInfo!!)
            AdQuartile.Type.MIDPOINT -> adMidpointSubject.onNext(currentAdInfo!!)
            AdQuartile.Type.THIRD_QUARTILE -> adThirdQuartileSubject.onNext(currentAdInfo!!)
          }
          quartile.fired = true
          quartile
        }
    return quartileEvents
  }

  fun startNextAd(): n_2<Walkman> {
    // With no adBreak, no start event is sent, but the queued ads still play.
    adBreakStartedSubject.onNext(adBreak ?: return startNextAd(1))

    return startNextAd(1)
  }

  private fun startNextAd(adIndex: Int): n_2<Walkman> {
    val resultObs: n_2<Walkman> = n_2
        .L {
          adBreak?.run {
            adBreakCompletedSubject.onNext(this)
          }
          // A callable must not return null, so a missing break still completes the queue.
          Unit
        }
        .T { queuePlayer }

    return n_2.R(adList.peek())
        .I { ad ->
          currentAdInfo = AdInfo(ad, adIndex, adBreak?.index ?: -1, adBreakSize)
          // If video player ad config is missing, TrueX and VPAID are treated as enabled.
          val truexEnabled = Guardians.videoPlayer?.ads?.truexEnabled ?: true
          val vpaidEnabled = Guardians.videoPlayer?.ads?.vpaidEnabled ?: true
          when {
            ad.isTrueXAd -> {
              if (truexEnabled) {
                startTrueXAd(ad)
              } else {
                t_2.p(AdResult.TRUE_X_IGNORED)
              }
            }
            ad.isInteractive -> {
              if (vpaidEnabled) {
                startVpaidAd(ad)
              } else {
                t_2.p(AdResult.VPAID_IGNORED)
              }
            }
            else -> startLinearAd()
          }
        }
        .C {
          // The head ad is still queued here because it is polled only after the completion event,
          // so this subtracts the duration of the ad that just finished. For example, ads of 15
          // and 30 give a break duration of 45, leaving 30 after the first.
          adBreakDuration -= adList.peek()!!.duration
          when (it) {
            AdResult.TRUE_X_COMPLETED -> {
              adCompletedSubject.onNext(currentAdInfo!!)
              // A completed TrueX ad ends the whole break: the remaining ads are dropped and the
              // break completes.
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
                AdResult.TRUE_X_SKIPPED,
                AdResult.VPAID_IGNORED,
                AdResult.TRUE_X_IGNORED,
                AdResult.LINEAR_AD_ERROR -> currentAdInfo!!.completedWithError = true
              }

              adCompletedSubject.onNext(currentAdInfo!!)
              // The ad is removed only after its completion event, so currentAdInfo and peek()
              // still refer to it until this point.
              adList.poll()

              if (adList.peek() != null) {
                // adIndex counts from 1 and rises by one for each ad played in the break.
                startNextAd(adIndex + 1)
              } else {
                resultObs
              }
            }
          }
        }
  }

  // region Ads
  override fun adBreakCompletedObservable(): n_2<AdBreak> = adBreakCompletedSubject

  override fun adBreakProgressObservable(): n_2<Pair<AdBreak, Int>> = adBreakProgressObservable

  override fun adBreakStartedObservable(): n_2<AdBreak> = adBreakStartedSubject

  override fun adBreakUnlockedObservable(): n_2<AdBreak> = throw UnsupportedOperationException()

  override fun adCompletedObservable(): n_2<AdInfo> = adCompletedSubject

  override fun adFirstQuartileObservable(): n_2<AdInfo> = adFirstQuartileSubject

  override fun adMidpointObservable(): n_2<AdInfo> = adMidpointSubject

  override fun adProgressObservable(): n_2<Pair<AdInfo, Int>> = adProgressObservable

  override fun adStartedObservable(): n_2<AdInfo> = adStartedSubject

  override fun adThirdQuartileObservable(): n_2<AdInfo> = adThirdQuartileSubject

  override fun clickThruUrlObservable(): n_2<String> = clickThruEventSubject

  override fun trueXAdEventObservable(): n_2<Pair<Ad, TrueXEvent>> = trueXEventSubject

  override fun vpaidAdEventObservable(): n_2<Pair<Ad, VpaidEvent>> = vpaidEventSubject
// endregion Ads
}
