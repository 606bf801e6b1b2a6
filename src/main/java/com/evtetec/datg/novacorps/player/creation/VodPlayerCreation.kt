package com.evtetec.datg.novacorps.player.creation

import android.content.Context
import android.webkit.WebView
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.ads.AdsService
import com.evtetec.datg.nebula.config.model.AccessLevel
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.entitlement.Entitlement
import com.evtetec.datg.novacorps.auth.AuthenticationWorkflow
import com.evtetec.datg.novacorps.auth.AuthorizationWorkflow
import com.evtetec.datg.novacorps.auth.Authorized
import com.evtetec.datg.novacorps.auth.NotAuthenticated
import com.evtetec.datg.novacorps.auth.NotAuthorized
import com.evtetec.datg.novacorps.auth.RatingScheme
import com.evtetec.datg.novacorps.auth.models.AuthorizationToken
import com.evtetec.datg.novacorps.geo.GeoWorkflow
import com.evtetec.datg.novacorps.player.ClientSideVodMediaPlayer
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.ServerSideVodMediaPlayer
import com.evtetec.datg.novacorps.player.ad.ClientSideAds
import com.evtetec.datg.novacorps.player.ad.ServerSideAds
import com.evtetec.datg.novacorps.player.event.trackBlocked
import com.evtetec.datg.novacorps.player.event.videoEventFromMedia
import com.evtetec.datg.novacorps.player.extension.addFrequencyCappingId
import com.evtetec.datg.novacorps.player.extension.authenticationStep
import com.evtetec.datg.novacorps.player.extension.geoCheck
import com.evtetec.datg.novacorps.player.extension.handlePlayerCreationError
import com.evtetec.datg.novacorps.player.extension.translateEntitlementError
import com.evtetec.datg.novacorps.player.extension.videoPlayerSize
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.PlayerCreationSequenceResult
import com.evtetec.datg.novacorps.player.model.StreamQuality
import com.evtetec.datg.novacorps.player.multilanguage.LanguageRepository
import com.evtetec.datg.novacorps.player.util.Util
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.ExternalSubtitleDataSourceInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Creates client side and server side VOD media players.
 */
object VodPlayerCreation {

    internal val videoStreamIds = mutableMapOf<String, String>()

    // region clientSideVod

    /**
     * @param media Media to play.
     * @param contentPlayer Content player instance.
     * @param adsPlayer Ads player instance.
     * @param geoWorkflow Used for determining geo restriction.
     * @param authenticationWorkflow Used for determining authentication.
     * @param authorizationWorkflow Used for determining authorization.
     * @param ads An implementation of the ClientSideAds interface.
     * @param authRequired True if authentication should be enforced.
     * @param webView Optional WebView instance.
     * @param mvpd Identifies the MVPD for authenticated users.
     * @param streamQuality Quality of the stream.
     * @param brand Brand the stream belongs to.
     * @param brands List of brands.
     * @param playlistId Playlist id.
     * @param cbpToken CBP token.
     * @param videoPlayerSize Size of the video.
     * @param tokenType Type of the token.
     * @param unid Subscriber unique identification.
     * @param parentalPin User parental pin for authorization flow.
     * @param adsTargetBrand Used for the entitlement request.
     * @param frequencyCapped Set to true if you have frequency capping turned on.
     * @param languageRepository Used for language menu.
     * @param externalSubtitle External subtitle set at creation.
     * @param collectionId Collection id.
     * @param hdcpLevel The HDCP version to request.
     * @param hashedIp Hashed IP string.
     * @param isAutoplay Autoplay status of the player.
     * @param nonceString Nonce string passed to the entitlement and ad requests.
     *
     * Media player creation sequence:
     * > Geo check, then authentication step.
     * > If the access level is authenticated, authorizes the video; otherwise uses an authorization
     *   token for the given MVPD.
     * > Adds the frequency capping id.
     * > Requests the play manifest and fails on entitlement errors.
     * > Requests ads; an ad request error results in no ad breaks.
     * > Creates the media player, observed on the main thread.
     *
     * @return A Single<MediaPlayer> that can be subscribed to.
     */
    @Suppress("LongParameterList", "LongMethod")
    @JvmStatic
    @JvmOverloads
    fun clientSideVod(
        context: Context,
        media: Media,
        contentPlayer: Walkman,
        adsPlayer: Walkman,
        geoWorkflow: GeoWorkflow,
        authenticationWorkflow: AuthenticationWorkflow,
        authorizationWorkflow: AuthorizationWorkflow,
        ads: ClientSideAds,
        authRequired: Boolean,
        webView: WebView?,
        mvpd: String?,
        streamQuality: StreamQuality = StreamQuality.MEDIUM,
        /**
         * @see [Media.brand]
         */
        brand: Brand? = media.brand,
        brands: List<Brand>? = null,
        playlistId: String? = null,
        cbpToken: String? = null,
        videoPlayerSize: String = context.videoPlayerSize(),
        tokenType: String? = "ap",
        unid: String? = null,
        parentalPin: String? = null,
        adsTargetBrand: String? = null,
        frequencyCapped: Boolean = false,
        languageRepository: LanguageRepository? = null,
        externalSubtitle: ExternalSubtitleDataSourceInfo? = null,
        collectionId: String? = null,
        hdcpLevel: String? = null,
        hashedIp: String? = null,
        isAutoplay: Boolean = false,
        nonceString: String? = null

    ): Single<MediaPlayer> {
        // Built once and shared by blocked-stream tracking in entitle and by the player, so both
        // report against the same event.
        val videoEvent = media.videoEventFromMedia()

        // A null access level is treated as UNAUTHENTICATED, which skips video authorization. A
        // missing brand, title or rating is replaced with a fallback so geoAuthCheck always gets
        // non-null strings.
        return geoAuthCheck(
                context,
                media.accessLevel ?: AccessLevel.UNAUTHENTICATED,
                brand?.resourceId ?: "",
                media.id,
                media.title ?: "",
                media.rating ?: "N/A",
                geoWorkflow,
                authenticationWorkflow,
                authorizationWorkflow,
                authRequired,
                mvpd)
                .addFrequencyCappingId(frequencyCapped, context, authRequired)
                .entitle(
                        context = context,
                        mvpd = mvpd,
                        collectionId = collectionId,
                        videoEvent = videoEvent,
                        media = media,
                        streamQuality = streamQuality,
                        cbpToken = cbpToken,
                        adsTargetBrand = adsTargetBrand,
                        preAuthChannels = brands,
                        videoPlayerSize = videoPlayerSize,
                        tokenType = tokenType,
                        unid = unid,
                        parentalPin = parentalPin,
                        playlistId = playlistId,
                        hdcpLevel = hdcpLevel,
                        hashedIp = hashedIp,
                        isAutoplay = isAutoplay,
                        nonceString = nonceString
                )
                .flatMap { result ->
                    AdsService.requestAds(media.toAdParams(context, mvpd, playlistId, cbpToken, result.geoStatus?.geo, videoPlayerSize, nonceString), media.brand)
                            .map { Pair(result, it) }
                            .onErrorReturn { Pair(result, listOf()) }
                }
                .map { resultAdbreakPair ->
                    val geoStatusResult = resultAdbreakPair.first
                    // An empty list here means either no ads were returned or the ad request
                    // failed, because onErrorReturn turns any ad error into an empty list.
                    // Playback is still created without ad breaks.
                    val adBreaks = resultAdbreakPair.second
                    // Only the first ad break supplies the transaction id. With no ad breaks, the
                    // AdEvent carries a null transaction id.
                    val adBreak = adBreaks.getOrNull(0)
                    val adEvent = AdEvent(
                            adBreak?.transactionId,
                            AdEvent.AdApproach.CLIENT,
                            media.id,
                            media.showId,
                            collectionId,
                            null)

                    // Uses the first asset's URL only. Falls back to an empty string when the
                    // manifest, video or assets are null.
                    val url = geoStatusResult.playManifest?.video?.assets?.firstOrNull()?.url ?: ""
                    // The !! holds because entitle copies the requested manifest into the result
                    // before this map runs.
                    val assetProperties = Util.translateAssetProperties(geoStatusResult.playManifest!!)

                    // The player is constructed in map, before observeOn, so construction happens
                    // on the upstream thread. Only the subscriber's callbacks run on the main
                    // thread.
                    ClientSideVodMediaPlayer(
                            url = url,
                            properties = assetProperties,
                            contentPlayer = contentPlayer,
                            adsPlayer = adsPlayer,
                            clientSideAds = ads,
                            webView = webView,
                            videoId = media.id,
                            adBreaks = adBreaks,
                            videoEvent = videoEvent,
                            adEvent = adEvent,
                            languageRepository = languageRepository,
                            externalSubtitle = externalSubtitle)
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    // endregion

    // region serverSideVod

    /**
     * @param media Media object
     * @param player Content player instance.
     * @param geoWorkflow Used for determining geo restriction.
     * @param authenticationWorkflow Used for determining authentication.
     * @param authorizationWorkflow Used for determining authorization.
     * @param ads An implementation of ServerSideAds.
     * @param authRequired True if authentication should be enforced.
     * @param mvpd Identifies the MVPD for authenticated users.
     * @param streamQuality Quality of the stream.
     * @param brand Brand the stream belongs to.
     * @param brands List of brands.
     * @param playlistId Playlist id.
     * @param webView Optional WebView instance.
     * @param cbpToken CBP token.
     * @param videoPlayerSize Size of the video.
     * @param tokenType Type of the token.
     * @param unid Subscriber unique identification.
     * @param parentalPin User parental pin for authorization flow.
     * @param adsTargetBrand Used for the entitlement request.
     * @param frequencyCapped Set to true if you have frequency capping turned on.
     * @param languageRepository Used for language menu.
     * @param externalSubtitle External subtitle set at creation.
     * @param collectionId Collection id.
     * @param hdcpLevel The HDCP version to request.
     * @param hashedIp Hashed IP string.
     * @param isAutoplay Autoplay status of the player.
     * @param nonceString Nonce string passed to the entitlement request.
     * @see Media
     *
     * Media player creation sequence:
     * > Geo check, authentication and authorization.
     * > Adds the frequency capping id.
     * > Requests the play manifest and fails on entitlement errors.
     * > Creates the media player, observed on the main thread.
     *
     * @return A Single<MediaPlayer> that can be subscribed to.
     */
    @Suppress("LongParameterList", "LongMethod")
    @JvmStatic
    @JvmOverloads
    fun serverSideVod(
        context: Context,
        media: Media,
        player: Walkman,
        geoWorkflow: GeoWorkflow,
        authenticationWorkflow: AuthenticationWorkflow,
        authorizationWorkflow: AuthorizationWorkflow,
        ads: ServerSideAds,
        authRequired: Boolean,
        mvpd: String?,
        streamQuality: StreamQuality = StreamQuality.MEDIUM,
        /**
         * @see [Media.brand]
         */
        brand: Brand? = media.brand,
        brands: List<Brand>? = null,
        playlistId: String? = null,
        webView: WebView? = null,
        cbpToken: String? = null,
        videoPlayerSize: String = context.videoPlayerSize(),
        tokenType: String? = "ap",
        unid: String? = null,
        parentalPin: String? = null,
        adsTargetBrand: String? = null,
        frequencyCapped: Boolean = false,
        languageRepository: LanguageRepository? = null,
        externalSubtitle: ExternalSubtitleDataSourceInfo? = null,
        collectionId: String? = null,
        hdcpLevel: String? = null,
        hashedIp: String? = null,
        isAutoplay: Boolean = false,
        nonceString: String? = null

    ): Single<MediaPlayer> {
        // Built once and shared by blocked-stream tracking in entitle and by the player, so both
        // report against the same event. Unlike clientSideVod, no ad request is made; ad handling
        // is left to the ServerSideAds player.
        val videoEvent = media.videoEventFromMedia()
        // Same defaults as clientSideVod: a null access level means UNAUTHENTICATED, and a missing
        // brand, title or rating is replaced with a fallback string.
        return geoAuthCheck(
                context,
                media.accessLevel ?: AccessLevel.UNAUTHENTICATED,
                brand?.resourceId ?: "",
                media.id,
                media.title ?: "",
                media.rating ?: "N/A",
                geoWorkflow,
                authenticationWorkflow,
                authorizationWorkflow,
                authRequired,
                mvpd)
                .addFrequencyCappingId(frequencyCapped, context, authRequired)
                .entitle(
                        context = context,
                        mvpd = mvpd,
                        collectionId = collectionId,
                        videoEvent = videoEvent,
                        media = media,
                        streamQuality = streamQuality,
                        cbpToken = cbpToken,
                        adsTargetBrand = adsTargetBrand,
                        preAuthChannels = brands,
                        videoPlayerSize = videoPlayerSize,
                        tokenType = tokenType,
                        unid = unid,
                        parentalPin = parentalPin,
                        playlistId = playlistId,
                        hdcpLevel = hdcpLevel,
                        hashedIp = hashedIp,
                        isAutoplay = isAutoplay,
                        nonceString = nonceString
                )
                .map { result ->
                    ServerSideVodMediaPlayer(
                            contentPlayer = player,
                            adsPlayer = ads,
                            manifest = result.playManifest!!,
                            media = media,
                            webView = webView,
                            videoEvent = videoEvent,
                            entitlementRestrictions = result.restrictions,
                            languageRepository = languageRepository,
                            externalSubtitle = externalSubtitle)
                }
                .observeOn(AndroidSchedulers.mainThread())

    }

    // endregion

    private fun Single<PlayerCreationSequenceResult>.entitle(
            context: Context,
            mvpd: String?,
            collectionId: String?,
            videoEvent: VideoEvent,
            media: Media,
            streamQuality: StreamQuality,
            adsTargetBrand: String?,
            preAuthChannels: List<Brand>?,
            videoPlayerSize: String,
            cbpToken: String?,
            tokenType: String?,
            playlistId: String?,
            unid: String?,
            parentalPin: String?,
            hdcpLevel: String?,
            hashedIp: String?,
            isAutoplay: Boolean,
            nonceString: String?

    ): Single<PlayerCreationSequenceResult> =
            this
                    .flatMap {
                        // Authentication is checked before authorization, so a missing or expired
                        // login is reported as such rather than as an authorization failure.
                        // Exceptions thrown inside flatMap reach subscribers through onError.
                        when (val authStatus = it.authenticationStatus) {
                            is NotAuthenticated -> {
                                // Only the EXPIRED reason is told apart; every other
                                // NotAuthenticated reason becomes NOT_AUTHENTICATED.
                                val resultCode = when {
                                    authStatus.reason == NotAuthenticated.Reason.EXPIRED -> {
                                        ErrorCode.AUTHORIZATION_EXPIRED
                                    }
                                    else -> {
                                        ErrorCode.NOT_AUTHENTICATED
                                    }
                                }
                                // The creation type follows the result code, so EXPIRED yields
                                // AUTHORIZATION_EXPIRED as the code and AUTHENTICATION_EXPIRED as
                                // the type. Both branches must change together.
                                val creationType = when {
                                    resultCode == ErrorCode.AUTHORIZATION_EXPIRED -> {
                                        PlayerCreationException.Type.AUTHENTICATION_EXPIRED
                                    }
                                    else -> {
                                        PlayerCreationException.Type.NOT_AUTHENTICATED
                                    }
                                }
                                throw PlayerCreationException(null, null, component = Component.NOVA_CORPS_PLAYER, element = Element.VOD_PLAYER_CREATION, resultCode = resultCode, creationType = creationType)
                            }
                        }
                        when (val authStatus = it.authorizationStatus) {
                            is NotAuthorized -> {
                                throw PlayerCreationException(authStatus.errorMessage, null, component = Component.NOVA_CORPS_PLAYER, element = Element.VOD_PLAYER_CREATION, resultCode = ErrorCode.AUTHORIZATION_FAILED, creationType = PlayerCreationException.Type.NOT_AUTHORIZED)
                            }
                        }
                        // Null whenever the status is not Authorized. For content that is not
                        // AUTHENTICATED, geoAuthCheck always sets Authorized with the mvpd token,
                        // so this is non-null there.
                        val authorizationToken = (it.authorizationStatus as? Authorized)?.authorization
                        // Requires the geo result from the geo check. A missing geo throws
                        // NullPointerException at this point, which fails the Single. Note that
                        // cbpToken is passed as ffm.
                        val url = media.toEntitlementParams(
                                context,
                                authorizationToken,
                                it.geoStatus?.geo!!,
                                streamQuality,
                                mvpd,
                                brands = preAuthChannels,
                                playlistId = playlistId,
                                ffm = cbpToken,
                                videoPlayerSize = videoPlayerSize,
                                tokenType = tokenType,
                                unid = unid,
                                parentalPin = parentalPin,
                                adsTargetBrand = adsTargetBrand,
                                frequencyCappingId = it.frequencyCappingId,
                                collectionId = collectionId,
                                hdcpLevel = hdcpLevel,
                                hashedIp = hashedIp,
                                isAutoplay = isAutoplay,
                                cpsCbpNonce = nonceString)
                        // Request errors are wrapped as ENTITLEMENT_ERROR. On success, copy keeps
                        // the geo, authentication and authorization statuses and adds the
                        // manifest, which later steps read with !!.
                        Entitlement.requestPlayManifest(url, media.brand, context = context)
                                .handlePlayerCreationError(PlayerCreationException.Type.ENTITLEMENT_ERROR)
                                .trackBlocked(videoEvent, 0)
                                .map { playManifest ->
                                    it.copy(playManifest = playManifest)
                                }
                    }.map {
                        // Entitlement errors in the play manifest are turned into a creation error.
                        val entitlementErrors = it.playManifest?.entitlementErrors
                        // Any non-null entitlementErrors value fails creation, whatever it
                        // contains, even if the manifest also holds video assets.
                        if (entitlementErrors != null) {
                            throw PlayerCreationException(entitlementErrors.toString(), null, component = Component.NOVA_CORPS_PLAYER, element = Element.PLAY_MANIFEST_REQUEST, resultCode = entitlementErrors.translateEntitlementError(), creationType = PlayerCreationException.Type.ENTITLEMENT_ERROR)
                        } else {
                            it
                        }
                    }

    /**
     * Runs the geo check first, then authentication, then authorization. Each step adds its status
     * to the same PlayerCreationSequenceResult.
     */
    fun geoAuthCheck(
            context: Context,
            accessLevel: AccessLevel,
            resourceId: String,
            id: String,
            title: String,
            rating: String,
            geoWorkflow: GeoWorkflow,
            authenticationWorkflow: AuthenticationWorkflow,
            authorizationWorkflow: AuthorizationWorkflow,
            authRequired: Boolean,
            mvpd: String?

    ): Single<PlayerCreationSequenceResult> =
            geoCheck(context, geoWorkflow)
                    .authenticationStep(context, accessLevel, authenticationWorkflow, authRequired, true)
                    .flatMap { result ->
                        if (accessLevel != AccessLevel.AUTHENTICATED) {
                            // Content that is not AUTHENTICATED skips authorizeVideo and is
                            // treated as authorized. The token carries the mvpd as given, which
                            // may be null.
                            val status = result.copy(authorizationStatus = Authorized(AuthorizationToken(mvpd)))
                            Single.just(status)
                        } else {
                            // observeOn(Schedulers.io()) applies only on this branch. The
                            // entitlement and ad requests that follow then run downstream of io,
                            // not of the authorization callback thread.
                            authorizationWorkflow.authorizeVideo(context, resourceId, id, title, RatingScheme.VCHIP, rating)
                                    .observeOn(Schedulers.io())
                                    .handlePlayerCreationError(PlayerCreationException.Type.NOT_AUTHORIZED)
                                    .map { authStatus ->
                                        result.copy(authorizationStatus = authStatus)
                                    }
                        }
                    }
}
