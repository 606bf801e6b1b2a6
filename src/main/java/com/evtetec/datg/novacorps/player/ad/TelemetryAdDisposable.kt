/*
 * Turns ad lifecycle emissions from an Ads source, and the ad player's metadata, error and
 * stalling streams, into telemetry calls on AdEvent and ErrorEvent, and requests tracking beacon
 * URLs through Rocket. subscribe() puts each stream subscription it makes into one
 * CompositeDisposable. dispose and isDisposed delegate to that container, so the object itself is
 * the handle returned to callers. Ad start, quartile and completion emissions feed the private
 * fire*Beacons helpers, which request every beacon and log a matching adBeacon event. The mutable
 * fields currentAd and isInAd carry state from the start streams to the error and stalling
 * subscriptions.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.ErrorEvent
import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.ad.extension.adCount
import com.evtetec.datg.novacorps.player.ad.extension.getAdType
import com.evtetec.datg.novacorps.player.ad.extension.isTrueXAd
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import com.evtetec.datg.novacorps.player.ad.model.AdQuartile
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.StallingEvent
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * videoId is used only in ad error events, where it is passed through unchanged and may be null.
 */
class TelemetryAdDisposable(
    private val ads: Ads,
    private val adEvent: AdEvent,
    private val mediaPlayer: MediaPlayer,
    private val adPlayer: Walkman,
    private val videoId: String? = null
) : Disposable {

    /**
     * Written only inside the bitrate pipeline, which drops interactive ads, so during an
     * interactive ad it still holds the last non-interactive ad, or null if there has been none.
     */
    private var currentAd: Ad? = null
    /**
     * True from an ad break start until that break completes; the stalling subscription reads it
     * to decide whether to report anything.
     */
    private var isInAd = false
    /**
     * Owns every subscription made in subscribe(); once it is disposed it cannot be reused, and
     * subscribe() becomes a no-op.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Call once per instance: a second call before dispose adds a second set of subscriptions, and
     * every event is then reported twice.
     */
    fun subscribe(): Disposable {
        // After dispose, nothing is wired and the already disposed handle is returned.
        if (compositeDisposable.isDisposed) return this

        // For each started ad this ticks every 500 ms until the next adCompleted emission, so
        // progress is sampled about twice per second. Samples whose whole-second ad position is 0
        // or repeats the last one are dropped. Example: sampled positions 0, 1, 1, 2 yield
        // progress events for 1 and 2 only.
        val adProgressDisposable = ads.adStartedObservable()
            .flatMap { adInfo ->
                Observable.interval(500, TimeUnit.MILLISECONDS)
                    .map { adInfo }
                    .takeUntil(ads.adCompletedObservable())
            }
            // only when playing or interactive
            .filter { adPlayer.isPlaying || it.ad.isInteractive }
            .map { it to ads.getCurrentPosition(TimeUnit.SECONDS) }
            // ignore a position of 0
            .filter { it.second > 0 }
            // prevent duplicates
            .distinctUntilChanged { it -> it.second }
            .subscribe(
                { (adInfo, adPosition) ->
                    adEvent.adProgress(
                        adBreakIndex = adInfo.adBreakIndex,
                        adPosition = adInfo.index - 1,
                        adId = adInfo.ad.id,
                        adType = getAdType(adInfo.ad),
                        adFormat = adInfo.ad.format?.value,
                        renditionId = adInfo.ad.renditionId,
                        bitrate = adPlayer.streamQuality.let { if (it <= 0) null else it },
                        videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
                        adOffset = adPosition
                    )
                },
                {
                    // An error ends this pipeline, so no further progress events are sent for the
                    // rest of the session.
                    Groot.error("Failed to fire Telemetry ad progress", it)
                })

        compositeDisposable.add(adProgressDisposable)

        // Reports the ad rendition bitrate whenever it changes during a non-interactive ad.
        val bitrateUpdateDisposable = ads.adStartedObservable()
            .filter { !it.ad.isInteractive }
            .flatMap {
                // Side effect on the shared field, read later by the error subscription to
                // describe the failing ad.
                currentAd = it.ad
                // Metadata is deduplicated by ray, then mapped to streamQuality and deduplicated
                // again, so only actual quality changes pass. takeUntil stops listening when the
                // current ad completes.
                adPlayer.metadataObservable()
                    // only when playing
                    .filter { adPlayer.isPlaying }
                    // only interested until the end of currentAd
                    .takeUntil(ads.adCompletedObservable())
                    .distinctUntilChanged { metadata -> metadata.ray }
                    .map { adPlayer.streamQuality }
                    .distinctUntilChanged()
            }
            .filter { it > 0 } // We're only looking for a value greater than zero
            .subscribe(
                {
                    // Sends the content video offset in seconds together with the new bitrate,
                    // which the filter above guarantees is positive.
                    adEvent.adBitrateUpdate(
                        mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
                        it
                    )
                },
                {
                    Groot.error("Failed to fire Telemetry ad bitrate update $it")
                })

        compositeDisposable.add(bitrateUpdateDisposable)

        compositeDisposable.add(
            ads.adStartedObservable()
                .subscribe(
                    {
                        // adPosition is the AdInfo index minus one, so index 1 is sent as 0.
                        // adDuration is duration divided by 1000, so 15000 becomes 15. adOffset is
                        // fixed at 0 and bitrate is left null at start.
                        adEvent.adStart(
                            adBreakIndex = it.adBreakIndex,
                            adPosition = it.index - 1,
                            adId = it.ad.id,
                            adType = getAdType(it.ad),
                            adFormat = it.ad.format?.value,
                            renditionId = it.ad.renditionId,
                            assetUrl = it.ad.assetUrl,
                            adDuration = it.ad.duration / 1000,
                            bitrate = null,
                            videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
                            adOffset = 0
                        )

                        // Start beacons are fired after the ad_start event, inside the same
                        // callback.
                        fireAdStartBeacons(it)
                    },
                    { Groot.error("Failed to fire Telemetry ad_start and starts ad beacons events: $it") }
                )
        )

        compositeDisposable.add(
            ads.adCompletedObservable()
                .filter {
                    // Ads that completed with an error get no complete beacons, but the separate
                    // subscription below still sends ad_end for them.
                    !it.completedWithError
                }
                .subscribe(
                    {
                        fireAdCompleteBeacons(it)
                    },
                    { Groot.error("Failed to fire Telemetry completes ad beacons: $it") }
                )
        )

        // Destructuring relies on the component order of AdInfo being ad, index, adBreakIndex;
        // adOffset is the ad position at the moment of completion.
        compositeDisposable.add(
            ads.adCompletedObservable()
                .subscribe(
                    { (ad, index, adBreakIndex) ->
                        adEvent.adEnd(
                            adBreakIndex = adBreakIndex,
                            adPosition = index - 1,
                            adId = ad.id,
                            adType = getAdType(ad),
                            adFormat = ad.format?.value,
                            renditionId = ad.renditionId,
                            assetUrl = ad.assetUrl,
                            bitrate = null,
                            videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
                            adOffset = ads.getCurrentPosition(TimeUnit.SECONDS)
                        )
                    },
                    { Groot.error("Failed to fire Telemetry ad_end event: $it") }
                )
        )

        // Each quartile stream has its own subscription, so an error in one stops only that
        // quartile's beacons.
        compositeDisposable.add(
            ads.adFirstQuartileObservable()
                .subscribe(
                    {
                        fireAdFirstQuartileBeacons(it)
                    },
                    {
                        Groot.error("Failed to fire Telemetry first quartile ad beacons: $it")
                    }
                )
        )

        compositeDisposable.add(
            ads.adMidpointObservable()
                .subscribe(
                    {
                        fireAdMidpointBeacons(it)
                    },
                    { Groot.error("Failed to fire Telemetry midpoint ad beacons: $it") }
                )
        )

        compositeDisposable.add(
            ads.adThirdQuartileObservable()
                .subscribe(
                    {
                        fireAdThirdQuartileBeacons(it)
                    },
                    { Groot.error("Failed to fire Telemetry third quartile ad beacons: $it") }
                )
        )

        compositeDisposable.add(
            ads.adBreakStartedObservable()
                .subscribe(
                    {
                        // Set before the pod event so stalling reported during this break is not
                        // filtered out.
                        isInAd = true

                        // adGroups and each group's ads may be null; null levels are skipped, and
                        // any TrueX ad in any group sets the flag.
                        var containsTrueX = false

                        it.adGroups?.let { groups ->
                            for (group in groups) {
                                group.ads?.let { aList ->
                                    for (ad in aList) {
                                        if (ad.isTrueXAd) {
                                            containsTrueX = true
                                        }
                                    }
                                }
                            }
                        }

                        // adCount is sent as null when the break contains a TrueX ad. Example: a
                        // break of three ads that includes one TrueX ad reports null instead of 3.
                        adEvent.adPodStart(
                            adBreakIndex = it.index,
                            adCount = if (containsTrueX) null else it.adCount(),
                            adBreakType = it.type,
                            videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS)
                        )
                    },
                    { Groot.error("Failed to fire Telemetry ad_pod_start event: $it") }
                )
        )

        compositeDisposable.add(
            ads.adBreakCompletedObservable()
                .subscribe(
                    {
                        // Cleared on break completion, so stalling after the break is ignored.
                        isInAd = false

                        adEvent.adPodEnd(
                            adBreakIndex = it.index,
                            videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS)
                        )
                    },
                    { Groot.error("Failed to fire Telemetry ad_pod_end event: $it") }
                )
        )

        // Break beacons use subscriptions separate from the pod events, so a failure in one path
        // does not terminate the other.
        compositeDisposable.add(
            ads.adBreakStartedObservable()
                .subscribe(
                    {
                        fireAdBreakStartBeacons(it)
                    },
                    { Groot.error("Failed to fire Telemetry ad break beacons: $it") }
                )
        )

        compositeDisposable.add(
            ads.adBreakCompletedObservable()
                .subscribe(
                    {
                        fireAdBreakCompleteBeacons(it)
                    },
                    { Groot.error("Failed to fire Telemetry ad break beacons: $it") }
                )
        )

        compositeDisposable.add(
            adPlayer.errorObservable()
                .subscribe(
                    {
                        // Fields come from currentAd and are each null when no ad has been
                        // recorded. A null throwable message is sent as an empty string.
                        ErrorEvent().adError(
                            code = it.instrumentationCode(),
                            message = it.message ?: "",
                            throwable = it,
                            adId = currentAd?.id,
                            assetUrl = currentAd?.assetUrl,
                            renditionId = currentAd?.renditionId,
                            adFormat = currentAd?.format?.value,
                            adType = currentAd?.let { ad -> getAdType(ad) },
                            videoId = videoId
                        )
                    },
                    { Groot.error("Failed to fire Telemetry error event: $it") }
                )
        )

        // Only STARTED and ENDED produce events, each with content and ad offsets in seconds. Null
        // and other values are ignored, and nothing passes while isInAd is false.
        compositeDisposable.add(
            adPlayer.stallingObservable()
                .filter { isInAd }
                .subscribe {
                    // Null stalling values are skipped before the when.
                    it?.let {
                        when (it) {
                            StallingEvent.STARTED -> adEvent.adStallingStart(
                                videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
                                adOffset = ads.getCurrentPosition(TimeUnit.SECONDS)
                            )
                            StallingEvent.ENDED -> adEvent.adStallingEnd(
                                videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
                                adOffset = ads.getCurrentPosition(TimeUnit.SECONDS)
                            )
                            else -> { /* no-op */ }
                        }
                    }
                }
        )

        // Only an AbcClientSideAds source offers this stream; for any other Ads the safe calls
        // yield null and nothing is added.
        val emptyAdBreakDisposable = (ads as? AbcClientSideAds)
            ?.emptyAdBreakCrossedObservable()
            ?.subscribe(
                {
                    // A crossed empty break gets start and complete beacons back to back, with no
                    // pod start or pod end events.
                    if (it != null) {
                        fireAdBreakStartBeacons(it)
                        fireAdBreakCompleteBeacons(it)
                    }
                },
                { Groot.error("Failed to fire Telemetry ad break beacons: $it") }
            )
        // Added only when the stream exists, so the composite never receives a null.
        emptyAdBreakDisposable?.let { compositeDisposable.add(it) }

        return this
    }

    /**
     * For each tracker's start beacon URL, Rocket issues a request on the io scheduler. The
     * returned disposable is not kept, so dispose() does not cancel requests already in flight.
     * The adBeacon telemetry is logged right away, whatever the request's outcome.
     */
    private fun fireAdStartBeacons(adInfo: AdInfo) {
        adInfo.ad.analyticsTrackers?.forEach { tracker ->
            tracker.startBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire start beacons: $it")
                        })
                fireTelemetryAdBeacon(adInfo, beacon, AdQuartile.Type.START)
            }
        }
    }

    /**
     * Same pattern as the start beacons, using the first quartile URLs and the FIRST_QUARTILE
     * type.
     */
    private fun fireAdFirstQuartileBeacons(adInfo: AdInfo) {
        adInfo.ad.analyticsTrackers?.forEach { tracker ->
            tracker.firstQuartileBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire first quartile beacons: $it")
                        })

                fireTelemetryAdBeacon(adInfo, beacon, AdQuartile.Type.FIRST_QUARTILE)
            }
        }
    }

    /**
     * Same pattern, using the midpoint URLs and the MIDPOINT type.
     */
    private fun fireAdMidpointBeacons(adInfo: AdInfo) {
        adInfo.ad.analyticsTrackers?.forEach { tracker ->
            tracker.midPointBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire midpoint beacons: $it")
                        })

                fireTelemetryAdBeacon(adInfo, beacon, AdQuartile.Type.MIDPOINT)
            }
        }
    }

    /**
     * Same pattern, using the third quartile URLs and the THIRD_QUARTILE type.
     */
    private fun fireAdThirdQuartileBeacons(adInfo: AdInfo) {
        adInfo.ad.analyticsTrackers?.forEach { tracker ->
            tracker.thirdQuartileBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire third quartile beacons: $it")
                        })

                fireTelemetryAdBeacon(adInfo, beacon, AdQuartile.Type.THIRD_QUARTILE)
            }
        }
    }

    /**
     * Same pattern, using the completes URLs and the COMPLETE type; it is reached only for ads
     * that did not complete with an error.
     */
    private fun fireAdCompleteBeacons(adInfo: AdInfo) {
        adInfo.ad.analyticsTrackers?.forEach { tracker ->
            tracker.completesBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire complete beacons: $it")
                        })

                fireTelemetryAdBeacon(adInfo, beacon, AdQuartile.Type.COMPLETE)
            }
        }
    }

    /**
     * Break-level variant: uses the trackers on the AdBreak itself and logs through
     * fireTelemetryAdBreakBeacon, without ad details.
     */
    private fun fireAdBreakStartBeacons(adBreak: AdBreak) {
        adBreak.analyticsTrackers?.forEach { tracker ->
            tracker.startBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire ad break start beacons: $it")
                        })

                fireTelemetryAdBreakBeacon(adBreak, beacon, AdQuartile.Type.START)
            }
        }
    }

    /**
     * Break-level complete beacons, called on break completion and for crossed empty breaks.
     */
    private fun fireAdBreakCompleteBeacons(adBreak: AdBreak) {
        adBreak.analyticsTrackers?.forEach { tracker ->
            tracker.completesBeacons?.forEach { beacon ->
                Rocket.get(beacon)
                    .create()
                    .subscribeOn(Schedulers.io())
                    .subscribe({},
                        {
                            Groot.error("Failed to fire ad break complete beacons: $it")
                        })

                fireTelemetryAdBreakBeacon(adBreak, beacon, AdQuartile.Type.COMPLETE)
            }
        }
    }

    /**
     * adOffset is 0 for START and otherwise the live ad position in seconds. A COMPLETE beacon
     * therefore carries the position read when the completion is handled.
     */
    private fun fireTelemetryAdBeacon(adInfo: AdInfo, beacon: String, type: AdQuartile.Type) {
        adEvent.adBeacon(
            adBreakIndex = adInfo.adBreakIndex,
            adPosition = adInfo.index - 1,
            adId = adInfo.ad.id,
            adType = getAdType(adInfo.ad),
            adFormat = adInfo.ad.format?.value,
            renditionId = adInfo.ad.renditionId,
            assetUrl = adInfo.ad.assetUrl,
            beacon = beacon,
            quartile = type.toString(),
            videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
            adOffset = if (type == AdQuartile.Type.START) 0 else ads.getCurrentPosition(TimeUnit.SECONDS)
        )
    }

    /**
     * A null break is sent with index -1 and a null type. Every ad-specific field is null, and
     * position and offset are 0.
     */
    private fun fireTelemetryAdBreakBeacon(adBreak: AdBreak?, beacon: String, type: AdQuartile.Type) {
        adEvent.adBeacon(
            adBreakIndex = adBreak?.index ?: -1,
            adPosition = 0,
            adId = null,
            adType = adBreak?.type,
            adFormat = null,
            renditionId = null,
            assetUrl = null,
            beacon = beacon,
            quartile = type.toString(),
            videoOffset = mediaPlayer.getCurrentPosition(TimeUnit.SECONDS),
            adOffset = 0
        )
    }

    /**
     * Ends every subscription held by the composite; later subscribe() calls return immediately.
     */
    override fun dispose() = compositeDisposable.dispose()

    /**
     * Reflects only the composite's state, which becomes true only through dispose().
     */
    override fun isDisposed(): Boolean {
        return compositeDisposable.isDisposed
    }
}
