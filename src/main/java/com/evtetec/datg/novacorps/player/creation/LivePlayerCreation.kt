/*
 * Builds a live-channel media player from a page layout, and provides two helpers: one pairs the
 * viewer's local affiliates with their distributor availability, and one loads a live layout with
 * its video player modules filled in. Player creation first checks the layout's video player
 * module for a channel and media. It then runs one reactive chain: geo check, authentication,
 * authorization, frequency capping, then a play-manifest request. Each stage adds to a single
 * result object that the next stage reads. The finished player is delivered on the Android main
 * thread, and every helper returns an RxJava Single that does nothing until subscribed.
 */
package com.evtetec.datg.novacorps.player.creation

import android.content.Context
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.entitlement.Entitlement
import com.evtetec.datg.nebula.entitlement.param.EntitlementParams
import com.evtetec.datg.nebula.geo.model.Affiliate
import com.evtetec.datg.nebula.presentation.Presentation
import com.evtetec.datg.nebula.presentation.model.Available
import com.evtetec.datg.nebula.presentation.param.DistributorParams
import com.evtetec.datg.nebula.pluto.Pluto
import com.evtetec.datg.nebula.pluto.model.Layout
import com.evtetec.datg.nebula.pluto.model.LayoutModuleType
import com.evtetec.datg.nebula.pluto.param.LayoutModuleParams
import com.evtetec.datg.novacorps.auth.Authenticated
import com.evtetec.datg.novacorps.auth.AuthenticationWorkflow
import com.evtetec.datg.novacorps.auth.AuthorizationWorkflow
import com.evtetec.datg.novacorps.auth.Authorized
import com.evtetec.datg.novacorps.geo.GeoWorkflow
import com.evtetec.datg.novacorps.player.LiveMediaPlayer
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.event.trackBlocked
import com.evtetec.datg.novacorps.player.event.videoEventFromMedia
import com.evtetec.datg.novacorps.player.extension.MediaUtil
import com.evtetec.datg.novacorps.player.extension.getChannel
import com.evtetec.datg.novacorps.player.extension.resultCheck
import com.evtetec.datg.novacorps.player.extension.schedule
import com.evtetec.datg.novacorps.player.extension.videoPlayer
import com.evtetec.datg.novacorps.player.extension.videoPlayerSize
import com.evtetec.datg.novacorps.player.extension.addFrequencyCappingId
import com.evtetec.datg.novacorps.player.extension.authenticationStep
import com.evtetec.datg.novacorps.player.extension.checkAuthZ
import com.evtetec.datg.novacorps.player.extension.checkGeoErrors
import com.evtetec.datg.novacorps.player.extension.checkPlayManifestErrors
import com.evtetec.datg.novacorps.player.extension.geoCheck
import com.evtetec.datg.novacorps.player.extension.handlePlayerCreationError
import com.evtetec.datg.novacorps.player.model.StreamQuality
import com.evtetec.datg.novacorps.player.nrf.NrfResolver
import com.evtetec.datg.walkman.Walkman
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale

/**
 * Stateless entry points; every method only builds and returns an RxJava Single, so callers decide
 * when work starts.
 */
object LivePlayerCreation {

    /**
     * Checks for a missing player module, channel or media before any network step and returns
     * them as an errored Single rather than throwing. The optional arguments are passed through to
     * the entitlement request and the player.
     */
    @JvmStatic
    @JvmOverloads
    fun live(
            context: Context,
            layout: Layout,
            player: Walkman,
            geoWorkflow: GeoWorkflow,
            authorizationWorkflow: AuthorizationWorkflow,
            authenticationWorkflow: AuthenticationWorkflow,
            streamQuality: StreamQuality = StreamQuality.MEDIUM,
            locale: EntitlementParams.Locale? = null,
            videoPlayerSize: String = videoPlayerSize(context),
            channelId: String? = null,
            tokenType: String? = "ap",
            mvpd: String? = null,
            unid: String? = null,
            parentalPin: String? = null,
            adsTargetBrand: String? = null,
            authenticate: Boolean = false,
            authorize: Boolean = false,
            nrfResolver: NrfResolver? = null,
            hdcpLevel: String? = null,
            hashedIp: String? = null,
            isAutoplay: Boolean = false): Single<MediaPlayer> {

        // Fail if the layout has no video player module
        val videoPlayerModule = layout.videoPlayer ?:
        return Single.error(
                PlayerCreationException(
                        "Layout must contain a video player module",
                        IllegalStateException(),
                        Component.NOVA_CORPS_PLAYER,
                        Element.LIVE_PLAYER_CREATION,
                        ErrorCode.INVALID_PARAMS,
                        PlayerCreationException.Type.INVALID_LAYOUT
                )
        )

        // May be null; it is used only to pick the content rating below.
        val schedule = layout.schedule

        // Throw exception if no channel
        val channel = videoPlayerModule.getChannel(channelId) ?:
        return Single.error(
                PlayerCreationException(
                        "No Channel found on Layout.",
                        IllegalStateException(),
                        Component.NOVA_CORPS_PLAYER,
                        Element.LIVE_PLAYER_CREATION,
                        ErrorCode.NO_CHANNEL_AVAILABLE,
                        PlayerCreationException.Type.INVALID_LAYOUT
                )
        )

        // Throw exception if no media
        val media = MediaUtil.toMedia(channel) ?:
        return Single.error(
                PlayerCreationException(
                    "No Channel found on Layout.",
                    IllegalStateException(),
                    Component.NOVA_CORPS_PLAYER,
                    Element.LIVE_PLAYER_CREATION,
                    ErrorCode.NO_CHANNEL_AVAILABLE,
                    PlayerCreationException.Type.INVALID_LAYOUT
                )
        )

        // Picks the rating from the schedule's current video first, then from the media, then
        // falls back to "N/A". For example, with no schedule and a media rating of "TV-14", the
        // rating is "TV-14".
        val rating = schedule?.currentVideo?.rating?.value ?: media.rating ?: "N/A"
        // Built once and shared, so blocked-playback tracking and the player report the same
        // event.
        val videoEvent = media.videoEventFromMedia()

        // The order matters. Geo runs first on the media's affiliate, authentication uses the
        // media's access level, and authorization needs the rating. Frequency capping is added
        // last, and the manifest request reads all of these from one result object.
        return context.geoCheck(geoWorkflow, media.affiliateId)
            .authenticationStep(context, media.accessLevel, authenticationWorkflow, authenticate, false)
            .checkAuthZ(context, media, rating, authorizationWorkflow, mvpd)
            .addFrequencyCappingId(authorize, context, authenticate)
            .flatMap { geoPlaybackAuthResult ->

                val geoStatus = geoPlaybackAuthResult.geoStatus
                // Only an Authorized status gives an authorization. Any other status sends null,
                // and the manifest's mvpd is then null too.
                val authorization = (geoPlaybackAuthResult.authorizationStatus as? Authorized)?.authorization
                val geo = geoStatus?.geo
                // The mvpd sent here comes from the authorization, not from the mvpd argument.
                // Failures are wrapped as ENTITLEMENT_ERROR, and a successful manifest is copied
                // into the running result before the manifest and blocked-playback checks.
                Entitlement.requestPlayManifest(
                        media.toEntitlementParams(
                                context,
                                authorization = authorization,
                                geo = geo!!,
                                streamQuality = streamQuality,
                                mvpd = authorization?.mvpd,
                                locale = locale,
                                videoPlayerSize = videoPlayerSize,
                                tokenType = tokenType,
                                adId = unid,
                                parentalPin = parentalPin,
                                adsTargetBrand = adsTargetBrand,
                                frequencyCappingId = geoPlaybackAuthResult.frequencyCappingId,
                                hdcpLevel = hdcpLevel,
                                hashedIp = hashedIp,
                                isAutoplay = isAutoplay
                        ),
                        brand = media.brand,
                        context = context)
                    .map { playManifest ->
                        geoPlaybackAuthResult.copy(playManifest = playManifest)
                    }.handlePlayerCreationError(PlayerCreationException.Type.ENTITLEMENT_ERROR)
            }.checkPlayManifestErrors()
            .trackBlocked(videoEvent, -1)
            .map { playbackAuthResult ->

                val playManifest = playbackAuthResult.playManifest!!

                // The player gets the caller's mvpd argument and the same size, token type, locale
                // and hashed IP used for the manifest, plus the restrictions and capping id
                // gathered by the chain.
                LiveMediaPlayer(
                        context,
                        media,
                        rating,
                        layout,
                        playManifest,
                        geoWorkflow,
                        authorizationWorkflow,
                        streamQuality,
                        player,
                        videoEvent,
                        playbackAuthResult.restrictions,
                        locale,
                        videoPlayerSize,
                        tokenType,
                        mvpd,
                        playbackAuthResult.frequencyCappingId,
                        null,
                        nrfResolver,
                        hashedIp
                )
            }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds an exception with no cause, coded AUTHORIZATION_EXPIRED and typed
     * AUTHENTICATION_EXPIRED.
     */
    private fun createExpiredException(message: String): Exception = PlayerCreationException(
            message,
            null,
            Component.NOVA_CORPS_PLAYER,
            Element.LIVE_PLAYER_CREATION,
            ErrorCode.AUTHORIZATION_EXPIRED,
            PlayerCreationException.Type.AUTHENTICATION_EXPIRED
    )

    /**
     * Returns every affiliate from the viewer's geo lookup, each paired with the matching
     * availability of the viewer's distributor, or null when none matches.
     */
    @JvmStatic
    fun requestCurrentAffiliateAvailabilities(
            context: Context,
            geoWorkflow: GeoWorkflow,
            authenticationWorkflow: AuthenticationWorkflow,
            mvpd: String?): Single<List<Pair<Affiliate, Available?>>> {
        // Geo errors end the chain. Authentication and distributor failures below are absorbed,
        // except an expired authentication.
        return geoWorkflow.start(context)
                .checkGeoErrors()
                .flatMap { geoStatus ->
                    authenticationWorkflow.checkStatus(context)
                            .map { status -> status.resultCheck(mvpd != null) }
                            .map { authStatus ->
                                val authenticated = authStatus as? Authenticated
                                // The mvpd from an active authentication takes priority over the
                                // mvpd argument.
                                val authenticatedMvpd = authenticated?.authentication?.mvpd ?: mvpd
                                authenticatedMvpd to geoStatus
                            }
                            .onErrorResumeNext { error: Throwable ->
                                if (error is PlayerCreationException
                                        && error.type == PlayerCreationException.Type.AUTHENTICATION_EXPIRED) {
                                    // An expired authentication goes to the subscriber instead of
                                    // falling back silently.
                                    return@onErrorResumeNext Single.error(error)
                                }

                                Groot.error("Affiliate Check", "AuthN Error: $error")
                                // Any other authentication error is logged and the lookup
                                // continues with the caller's mvpd.
                                return@onErrorResumeNext Single.just(mvpd to geoStatus)
                            }
                }.flatMap { pair ->
                    val mvpd1 = pair.first
                    val geoStatus = pair.second
                    // Request parameters come from global configuration plus the geo result's ISP
                    // and affiliates.
                    DistributorParams().apply {
                        brandId = Guardians.brand?.legacyId
                        deviceId = Guardians.device
                        isp = geoStatus.geo?.isp
                        // Affiliate keys are joined with commas. For example, keys "a" and "b"
                        // give "a,b", and a missing geo result or affiliate map gives "-1".
                        affiliate = geoStatus.geo?.affiliates?.map { a -> a.key }?.joinToString(",") ?: "-1"
                    }.let { params ->
                        Presentation.requestDistributors(params)
                                .onErrorReturn { error ->
                                    Groot.error("Affiliate Check", "Distributors Error: $error")
                                    // A failed distributor request becomes an empty list, so no
                                    // distributor matches and every affiliate is later paired with
                                    // null.
                                    emptyList()
                                }
                                .map { distributors ->
                                    val currentDistributorAvailability =
                                            distributors.firstOrNull { d -> d.id == mvpd1 }?.availabilities

                                    // Keeps the availabilities of the first distributor whose id
                                    // equals the chosen mvpd, carried forward with the geo status.
                                    currentDistributorAvailability to geoStatus
                                }
                    }
                }.map { pair ->
                    val availabilities = pair.first
                    // Builds one pair per geo affiliate, in the map's value order. With no geo
                    // affiliates the result is an empty list.
                    val geoStatus = pair.second

                    (geoStatus.geo?.affiliates?.values ?: emptyList()).map { affiliate ->
                        affiliate to availabilities?.firstOrNull {
                            // Matches on the affiliate id, so an affiliate with no listed
                            // availability is paired with null.
                            it.affiliate == affiliate.id
                        }
                    }
                }
    }

    /**
     * Loads a layout and replaces each video player module with its fully requested version. All
     * other modules are left as they were.
     */
    @JvmStatic
    fun requestLiveChannelLayout(
            layoutResource: String,
            moduleParams: LayoutModuleParams,
            locale: EntitlementParams.Locale? = null): Single<Layout> {
        // flatMapSingle runs the module requests concurrently, so results may arrive in any order.
        // Each result is written back into the same layout's module list by id. Every emission is
        // that one layout object, so lastOrError gives it once all modules are done. If the layout
        // has no modules, lastOrError fails with NoSuchElementException.
        return Pluto.requestLayout(layoutResource, moduleParams).flatMapObservable { layout ->
            Observable.fromIterable(layout.modules ?: listOf())
                    .flatMapSingle { module ->
                        if (module.type == LayoutModuleType.VIDEO_PLAYER) {
                            // A missing affiliate id is sent as "-1", and the locale is
                            // lower-cased with Locale.US so the result does not depend on the
                            // device's language.
                            Pluto.requestVideoPlayer(
                                    module.resource!!,
                                    module.id,
                                    moduleParams.affiliateId ?: "-1",
                                    locale?.value?.toLowerCase(Locale.US)
                            )
                        } else {
                            // Non-player modules pass through unchanged so the count of emissions
                            // matches the module list.
                            Single.just(module)
                        }
                    }.map { m ->
                        val index = layout.modules?.indexOfFirst { it.id == m.id } ?: -1

                        // Saves the resource of the module being replaced, so the fetched module
                        // keeps the layout's original resource reference.
                        val originalResource = layout.modules?.get(index)?.resource

                        // Puts the fetched module at the original position, then restores the
                        // saved resource on it.
                        layout.modules?.set(index, m)
                        layout.modules?.get(index)?.resource = originalResource

                        // Returns the shared layout, mutated in place, rather than a copy.
                        layout
                    }
        }.lastOrError()
    }
}
