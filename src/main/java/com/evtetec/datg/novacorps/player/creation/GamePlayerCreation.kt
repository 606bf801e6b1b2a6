/*
 * Builds an optional ad-break player for one media item by chaining a geo check, an optional
 * authentication check and an ad request into a single Rx pipeline. Each stage passes its own
 * PlayerCreationException.Type (GEO_ERROR, NOT_AUTHENTICATED or AD_ERROR) to
 * handlePlayerCreationError, so the type tells which stage a failure came from. The geo status is
 * paired with the auth result, so the ad request can still use the geo data after the auth step.
 * Only the first returned ad break is wrapped, in an AdBreakPlayer that drives the caller's
 * Walkman through a QueuePlayer.
 */
package com.evtetec.datg.novacorps.player.creation

import android.content.Context
import android.webkit.WebView
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.nebula.ads.AdsService
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.model.AccessLevel
import com.evtetec.datg.nebula.geo.model.Error
import com.evtetec.datg.novacorps.auth.Authenticated
import com.evtetec.datg.novacorps.auth.AuthenticationWorkflow
import com.evtetec.datg.novacorps.auth.models.Authentication
import com.evtetec.datg.novacorps.geo.GeoWorkflow
import com.evtetec.datg.novacorps.player.AdBreakPlayer
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.QueuePlayer
import com.evtetec.datg.novacorps.player.extension.handlePlayerCreationError
import com.evtetec.datg.novacorps.player.extension.resultCheck
import com.evtetec.datg.novacorps.player.extension.videoPlayerSize
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.walkman.Walkman
import io.reactivex.Maybe
import io.reactivex.Single

object GamePlayerCreation {
    /**
     * Create ads player.
     *
     * @param videoPlayerSize The current [videoPlayerSize].
     * @return a [Maybe] with the ad player, empty when no ads were returned.
     */
    @JvmStatic
    @JvmOverloads
    fun adsPlayer(
        context: Context,
        media: Media,
        adsPlayer: Walkman,
        webView: WebView,
        geoWorkflow: GeoWorkflow,
        authenticationWorkflow: AuthenticationWorkflow,
        authenticated: Boolean,
        mvpd: String? = null,
        videoPlayerSize: String = context.videoPlayerSize()
    ): Maybe<MediaPlayer> {
        // The geo request runs first, and no later stage starts until it emits a status.
        return geoWorkflow.start(context)
                .handlePlayerCreationError(PlayerCreationException.Type.GEO_ERROR)
                .flatMap { geoStatus ->
                    if (!geoStatus.result) {
                        // Throwing inside flatMap turns into an error signal on the Maybe, so a
                        // failed geo result stops the chain before any auth or ad request is made.
                        throw PlayerCreationException(
                            geoStatus.geo?.error?.message,
                            null,
                            component = Component.NOVA_CORPS_PLAYER,
                            element = Element.GEO_REQUEST,
                            code = when (geoStatus.geo?.error?.type) {
                                Error.Type.PROXY -> ErrorCode.GEO_PROXY
                                Error.Type.OUT_OF_COUNTRY -> ErrorCode.GEO_OUT_OF_COUNTRY
                                // A null type, which also arises when geo or its error is null,
                                // maps to DEFAULT.
                                null -> ErrorCode.DEFAULT
                            },
                            type = PlayerCreationException.Type.GEO_ERROR
                        )
                    } else if (media.accessLevel == AccessLevel.AUTHENTICATED &&
                        (Guardians.games?.authEnabled != false)
                    ) {
                        // This check runs only for AUTHENTICATED media, unless the games config
                        // sets authEnabled to false; a null config or a null flag still counts as
                        // enabled. resultCheck is given the caller's authenticated flag.
                        authenticationWorkflow
                            .checkStatus(context)
                            .handlePlayerCreationError(PlayerCreationException.Type.NOT_AUTHENTICATED)
                            .map { it.resultCheck(authenticated) }
                            .map { it to geoStatus }
                    } else {
                        // Other media skip the auth check, and a placeholder
                        // Authenticated(Authentication()) keeps both branches the same pair type;
                        // the next stage ignores the first element anyway.
                        Single.just(Authenticated(Authentication()) to geoStatus)
                    }
                }
                .flatMap { (_, geoStatus) ->
                    AdsService.requestAds(
                        media.toAdParams(
                            context,
                            mvpd,
                            geo = geoStatus.geo,
                            videoPlayerSize = videoPlayerSize
                        ),
                        media.brand
                    )
                        .handlePlayerCreationError(PlayerCreationException.Type.AD_ERROR)
                }
                .flatMapMaybe { adBreaks ->
                    if (adBreaks.isEmpty()) {
                        // An empty ad list completes the Maybe with no player rather than with an
                        // error.
                        Maybe.empty()
                    } else {
                        // Only adBreaks[0] is used, for both the break and the event's
                        // transactionId, and any further breaks are ignored. The cast gives
                        // Maybe.just the declared MediaPlayer type.
                        Maybe.just(
                            AdBreakPlayer(
                                mediaId = media.id,
                                webView = webView,
                                adEvent = AdEvent(
                                    adBreaks[0].transactionId,
                                    AdEvent.AdApproach.CLIENT,
                                    "",
                                    media.showId,
                                    null,
                                    media.id
                                ),
                                adBreak = adBreaks[0],
                                walkman = QueuePlayer(adsPlayer)
                            ) as MediaPlayer
                        )
                    }
                }
    }
}
