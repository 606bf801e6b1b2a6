/*
 * Plays a live channel through the Walkman player and keeps its media, rating and play manifest
 * current as the broadcast moves between programs. The constructor points the player at the first
 * asset of the manifest's first channel. It then builds one chain: each switch to a new non-ad
 * asset triggers a geo check, a fresh channel layout, an authorization check and, in most cases, a
 * new play manifest request. Side effects in that chain rewrite the mutable media, currentRating,
 * channelLayout and video fields and push program changes to mediaChangedSubject. Subscriptions
 * made in init run until release disposes them, and start reports the starting media once.
 */
package com.evtetec.datg.novacorps.player

import android.content.Context
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.config.model.AuthLevel
import com.evtetec.datg.nebula.entitlement.Entitlement
import com.evtetec.datg.nebula.entitlement.model.Channel
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.nebula.entitlement.model.VideoAsset
import com.evtetec.datg.nebula.entitlement.param.EntitlementParams
import com.evtetec.datg.nebula.pluto.model.Layout
import com.evtetec.datg.nebula.pluto.param.LayoutModuleParams
import com.evtetec.datg.novacorps.auth.AuthorizationWorkflow
import com.evtetec.datg.novacorps.auth.Authorized
import com.evtetec.datg.novacorps.auth.NotAuthorized
import com.evtetec.datg.novacorps.geo.GeoWorkflow
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.creation.LivePlayerCreation
import com.evtetec.datg.novacorps.player.event.trackError
import com.evtetec.datg.novacorps.player.event.trackPlayerLoaded
import com.evtetec.datg.novacorps.player.event.trackVideoStalling
import com.evtetec.datg.novacorps.player.extension.checkAuthZ
import com.evtetec.datg.novacorps.player.extension.checkGeoErrors
import com.evtetec.datg.novacorps.player.extension.checkPlayManifestErrors
import com.evtetec.datg.novacorps.player.extension.checkPlutoErrors
import com.evtetec.datg.novacorps.player.extension.getChannel
import com.evtetec.datg.novacorps.player.extension.getSchedule
import com.evtetec.datg.novacorps.player.extension.getVideoPlayer
import com.evtetec.datg.novacorps.player.extension.videoPlayerSize
import com.evtetec.datg.novacorps.player.extension.MediaUtil
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.MediaAnalyticsData
import com.evtetec.datg.novacorps.player.model.PlayerCreationSequenceResult
import com.evtetec.datg.novacorps.player.model.Restriction
import com.evtetec.datg.novacorps.player.model.StreamQuality
import com.evtetec.datg.novacorps.player.nrf.NrfResolver
import com.evtetec.datg.novacorps.player.util.Util
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.Metadata
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.TimeUnit

/**
 * Construction starts the work at once: init sets the data source and subscribes every background
 * chain, so release must be called to stop them.
 */
class LiveMediaPlayer internal constructor(
    private val context: Context,
    internal var media: Media,
    private var currentRating: String,
    private var channelLayout: Layout,
    private val manifest: PlayManifest,
    private val geoWorkflow: GeoWorkflow,
    private val authorizationWorkflow: AuthorizationWorkflow,
    private val streamQuality: StreamQuality,
    private val player: Walkman,
    override val videoEvent: VideoEvent,
    override val restrictions: List<Restriction> = emptyList(),
    private val locale: EntitlementParams.Locale? = null,
    private val videoPlayerSize: String = videoPlayerSize(context),
    private val tokenType: String? = "ap",
    private val mvpd: String? = null,
    private val parentalPin: String? = null,
    private val frequencyCappingId: String? = null,
    private val nrfResolver: NrfResolver? = null,
    private val hashedIp: String? = null
) : BaseMediaPlayer(playerIn = player) {

    /**
     * Emits metadata each time playback moves to a different non-ad asset. Ads, repeats of the
     * current asset and the first non-ad asset seen are all dropped.
     */
    private var contentChangedObservable: Observable<Metadata>
    private var authorizationUpdatedObservable: Observable<PlayManifest>
    /**
     * Guards start so playbackStart and the started media are produced on the first call only.
     */
    private var startedPlayback = false
    private val compositeDisposable = CompositeDisposable()
    /**
     * Null until the first metadata arrives, so the first non-ad asset always passes the filter in
     * init.
     */
    private var currentPlayingAssetId: String? = null
    /**
     * Built once from the initial media's affiliate; later media replacements do not change the
     * parameters used for layout re-requests.
     */
    private val moduleParams = LayoutModuleParams.Builder(AuthLevel.AUTHENTICATED)
        .affiliateId(media.affiliateId)
        .build()

    /**
     * Hot subject: subscribers get only the program changes emitted after they subscribe.
     */
    private val mediaChangedSubject = PublishSubject.create<Media>()
    /**
     * A SingleSubject succeeds once, and later onSuccess calls are ignored, so the first media
     * sent by start is the only one seen.
     */
    private var mediaStartedSubject = SingleSubject.create<Media>()

    /**
     * Program on air when the player is built; compared by equality in init to detect a new
     * program.
     */
    private var video = channelLayout.getSchedule()?.currentVideo

    /**
     * Each missing concurrency value becomes an empty string rather than null.
     */
    override val concurrencyMonitoringData = ConcurrencyMonitoringData(
        token = manifest.concurrencyData?.token ?: "",
        id = manifest.concurrencyData?.id ?: "",
        contentId = manifest.concurrencyData?.contentId ?: ""
    )

    override fun getCurrentPosition(timeUnit: TimeUnit): Int = player.getCurrentPosition(timeUnit)

    override fun positionBoundaryCrossedObservable(positions: IntArray): Observable<Int> = throw UnsupportedOperationException()

    init {
        // Requires at least one channel whose first asset is a VideoAsset; otherwise construction
        // throws from the index or the cast.
        val channel = manifest.channels[0] as Channel
        val asset = channel.assets[0] as VideoAsset
        val url = asset.url
        player.setDataSource(url, Util.translateAssetProperties(manifest))

        contentChangedObservable = metadataObservable()
            .filter {
                val assetInfo = it.assetInfo
                assetInfo != null && !assetInfo.isAd && assetInfo.assetId != currentPlayingAssetId
            }
            // Make sure the assetId is updated immediately after we filter on its value
            .doOnNext {
                currentPlayingAssetId = it.assetId
            }
            .skip(1)
            .share()

        authorizationUpdatedObservable = contentChangedObservable()
            .flatMapSingle {
                // Runs the geo check again, on the io scheduler, for every content change.
                checkGeoErrors(geoWorkflow.start(context), media.affiliateId)
                    .subscribeOn(Schedulers.io())
            }
            .map { PlayerCreationSequenceResult(it) }
            .flatMap {
                // Re-requests the layout from the current layout's resource and pairs the result
                // with the geo result for the next step.
                checkPlutoErrors(
                    LivePlayerCreation.requestLiveChannelLayout(channelLayout.resource ?: "", moduleParams),
                    channelLayout
                )
                    .map { layout -> Pair(layout, it) }
                    .toObservable()
            }
            .flatMapSingle {
                val playerCreationSequenceResult = it.second
                // The layout is replaced before the schedule is read, so rating and program come
                // from the fresh layout.
                channelLayout = it.first
                val videoPlayer = channelLayout.getVideoPlayer()
                val schedule = channelLayout.getSchedule()
                val plutoChannel = videoPlayer?.channels?.firstOrNull { it.id == media.id }
                // Media is replaced only when the layout lists a channel with the same id;
                // otherwise the old media is kept.
                media = plutoChannel?.let { MediaUtil.toMedia(it) } ?: media
                // Falls back from the program's rating to the media rating to "N/A"; for example,
                // with no current program and no media rating the value is "N/A".
                currentRating = schedule?.currentVideo?.rating?.value ?: media.rating ?: "N/A"

                val currentVideo = schedule?.currentVideo
                // A new program is announced only when the schedule's current video differs from
                // the last one stored.
                if (currentVideo != null && currentVideo != video) {
                    video = currentVideo
                    // Here locale and channel come from the manifest channel read at the top of
                    // init; this locale shadows the constructor's locale inside the block.
                    val locale = channel.locale
                    val delay = channel.timeDelay
                    val brand = plutoChannel?.brand
                    val brandId = brand?.analyticsId
                    // Without a resolver the program is treated as not NRF.
                    val isNrf = nrfResolver?.isNrf(plutoChannel?.id ?: media.id) ?: false
                    val mediaAnalyticsData = MediaAnalyticsData(currentVideo, locale, delay, brandId, isNrf)

                    mediaChangedSubject.onNext(
                        MediaUtil.toMedia(
                            video = currentVideo,
                            mediaAnalyticsData = mediaAnalyticsData,
                            affiliateId = plutoChannel?.affiliateId,
                            affiliateName = plutoChannel?.title
                        )
                    )
                }

                // Authorization is checked with the media and rating just updated above.
                checkAuthZ(
                    playerCreationSequenceResultSingle = Single.just(playerCreationSequenceResult),
                    context = context,
                    media = media,
                    rating = currentRating,
                    authorizationWorkflow = authorizationWorkflow,
                    mvpdAction = mvpd
                )
            }
            .flatMap {
                // When authorization fails with a service error, the constructor's manifest is
                // emitted again instead of requesting a new one. If the chain errors at any point,
                // the player is stopped and the chain ends.
                val authorizationStatus = it.authorizationStatus
                if (authorizationStatus is NotAuthorized &&
                    authorizationStatus.reason == NotAuthorized.Reason.SERVICE_ERROR
                ) {
                    Observable.just(manifest)
                } else {
                    // Null for any other NotAuthorized reason, and the manifest request still goes
                    // ahead without an authorization.
                    val authorization = (authorizationStatus as? Authorized)?.authorization
                    // A failed request falls back to the constructor's manifest before the
                    // manifest error check runs.
                    val playManifestSingle = Entitlement.requestPlayManifest(
                        media.toEntitlementParams(
                            context = context,
                            authorization = authorization,
                            geo = it.geoStatus?.geo!!,
                            streamQuality = streamQuality,
                            mvpd = authorization?.mvpd,
                            locale = locale,
                            videoPlayerSize = videoPlayerSize,
                            tokenType = tokenType,
                            parentalPin = parentalPin,
                            frequencyCappingId = frequencyCappingId,
                            hashedIp = hashedIp
                        ),
                        media.brand,
                        context = context
                    )
                        .onErrorReturnItem(manifest)
                        .map { result -> it.copy(playManifest = result) }
                    checkPlayManifestErrors(playManifestSingle)
                        .map { it.playManifest!! }
                        .toObservable()
                }
            }
            .doOnError { stop() }
            .share()

        // Every subscription is added here so that release stops them all together.
        compositeDisposable.apply {
            // Keeps the metadata chain running, and currentPlayingAssetId updating, even when
            // nothing else subscribes.
            add(contentChangedObservable().subscribe())

            // Counts 10-second ticks only while playing; after 30 such ticks, about 300 seconds of
            // playback, progressLive fires and the count resets. Paused time does not advance the
            // count.
            var timeCounter = 0
            add(
                Observable.interval(10, TimeUnit.SECONDS)
                    .filter { isPlaying() }
                    .map { ++timeCounter }
                    .filter { it >= 30 }
                    .map {
                        videoEvent.progressLive(getStreamQuality())
                        timeCounter = 0
                    }
                    .subscribe()
            )

            // Player errors are tracked on the io scheduler for the player's lifetime.
            add(
                trackError(errorObservable().subscribeOn(Schedulers.io()))
                    .subscribe()
            )

            add(
                trackVideoStalling(
                    player.stallingObservable()
                        .subscribeOn(Schedulers.io()),
                    videoEvent,
                    -1
                )
                    .subscribe()
            )

            // Subscribing here starts the authorization chain. Results are logged as debug, and an
            // error is logged once, after which the chain is finished.
            add(authorizationUpdatedObservable().subscribeOn(Schedulers.io())
                .subscribe({
                    Groot.debug("AuthorizationUpdatedObservable", it.toString())
                }, {
                    Groot.error("AuthorizationUpdatedObservable", it.message.toString())
                })
            )
        }
    }

    /**
     * Adds player-loaded tracking to the base preparation.
     */
    override fun prepare(): Single<MediaPlayer> = super.prepare()
        .trackPlayerLoaded(videoEvent)

    /**
     * Disposing first stops the background subscriptions from init before the base release runs.
     */
    override fun release() {
        compositeDisposable.dispose()
        super.release()
    }

    /**
     * Only the first call reports playback start and the started media; later calls just resume
     * the base player.
     */
    override fun start() {
        super.start()

        if (!startedPlayback) {
            startedPlayback = true
            videoEvent.playbackStart(startPositionSec = -1)
            // With no scheduled program, the constructor's media is reported as started instead.
            video?.let {
                val channel = manifest.channels[0] as Channel
                val brand = channelLayout.getVideoPlayer().getChannel()
                val locale = channel.locale
                val delay = channel.timeDelay
                val brandId = brand?.brand?.analyticsId
                // Unlike the content-change path, the NRF lookup here uses the manifest channel's
                // id.
                val isNrf = nrfResolver?.isNrf(channel.id) ?: false
                val mediaAnalyticsData = MediaAnalyticsData(it, locale, delay, brandId, isNrf)
                mediaStartedSubject.onSuccess(
                    MediaUtil.toMedia(
                        it,
                        mediaAnalyticsData,
                        brand?.affiliateId,
                        brand?.title
                    )
                )
            } ?: mediaStartedSubject.onSuccess(media)
        }
    }

    override fun authorizationUpdatedObservable() = authorizationUpdatedObservable

    /**
     * Live playback does not allow pausing.
     */
    override fun canPause() = false

    override fun contentChangedObservable() = contentChangedObservable

    /**
     * Ads, duration, thumbnails, seeking and positioned start are unsupported on live streams, and
     * each of these calls throws.
     */
    override fun getAdEvent(): AdEvent = throw UnsupportedOperationException()

    override fun getAds(): Ads = throw UnsupportedOperationException()

    override fun getDuration(): Int = throw UnsupportedOperationException()

    override fun getThumbnailUrlForTime(time: Int, metadata: Metadata): String = throw UnsupportedOperationException()

    override fun isInAd(): Boolean = throw UnsupportedOperationException()

    override fun mediaChangedObservable(): Observable<Media> = mediaChangedSubject

    override fun mediaStartedSingle(): Single<Media> = mediaStartedSubject

    override fun seekTo(position: Int) = throw UnsupportedOperationException()

    override fun startAt(position: Int, startPlaying: Boolean) = throw UnsupportedOperationException()
}
