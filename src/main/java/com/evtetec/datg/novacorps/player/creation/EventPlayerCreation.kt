/*
 * Builds a live MediaPlayer for the event described by a Layout and returns it as an RxJava
 * Single. The event is read from the layout's event player module and converted to media. If the
 * module or the event is missing, the result is an immediate error Single with a
 * PlayerCreationException. Otherwise a chain runs in fixed order: a geo check feeding an
 * authentication step, authorization, an optional frequency-capping id, a play manifest request,
 * manifest error checks and blocked tracking, and finally a LiveMediaPlayer. Each stage hands a
 * player-info value forward, and the copy call adds the manifest to it before the final map reads
 * it.
 */
package com.evtetec.datg.novacorps.player.creation

import android.content.Context
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.nebula.entitlement.Entitlement
import com.evtetec.datg.nebula.entitlement.param.EntitlementParams
import com.evtetec.datg.nebula.pluto.model.Layout
import com.evtetec.datg.novacorps.auth.AuthenticationWorkflow
import com.evtetec.datg.novacorps.auth.Authorized
import com.evtetec.datg.novacorps.auth.AuthorizationWorkflow
import com.evtetec.datg.novacorps.geo.GeoWorkflow
import com.evtetec.datg.novacorps.player.LiveMediaPlayer
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.event.trackBlocked
import com.evtetec.datg.novacorps.player.event.videoEventFromMedia
import com.evtetec.datg.novacorps.player.extension.authenticationStep
import com.evtetec.datg.novacorps.player.extension.addFrequencyCappingId
import com.evtetec.datg.novacorps.player.extension.checkAuthZ
import com.evtetec.datg.novacorps.player.extension.checkPlayManifestErrors
import com.evtetec.datg.novacorps.player.extension.eventPlayer
import com.evtetec.datg.novacorps.player.extension.geoCheck
import com.evtetec.datg.novacorps.player.extension.handlePlayerCreationError
import com.evtetec.datg.novacorps.player.extension.toMedia
import com.evtetec.datg.novacorps.player.extension.videoPlayerSize
import com.evtetec.datg.novacorps.player.model.StreamQuality
import com.evtetec.datg.walkman.Walkman
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Holds no state; event is its only member.
 */
object EventPlayerCreation {

    /**
     * JvmStatic and JvmOverloads let Java call EventPlayerCreation.event directly, with overloads
     * that drop trailing defaulted parameters; the videoPlayerSize default is computed from
     * context on each call.
     */
    @JvmStatic
    @JvmOverloads
    fun event(
        context: Context,
        layout: Layout,
        player: Walkman,
        geoWorkflow: GeoWorkflow,
        authorizationWorkflow: AuthorizationWorkflow,
        authenticationWorkflow: AuthenticationWorkflow,
        streamQuality: StreamQuality = StreamQuality.MEDIUM,
        locale: EntitlementParams.Locale? = null,
        videoPlayerSize: String = context.videoPlayerSize(),
        tokenType: String? = "ap",
        mvpd: String? = null,
        unid: String? = null,
        parentalPin: String? = null,
        adsTargetBrand: String? = null,
        isAuthRequired: Boolean = false,
        isFrequencyCapped: Boolean = false,
        hdcpLevel: String? = null,
        hashedIp: String? = null,
        isAutoplay: Boolean = false
    ): Single<MediaPlayer> {
        // Both layout checks return an error Single instead of throwing, so callers see them
        // through the Single's error path; the two differ only in message and error code.
        val eventPlayerModule = layout.eventPlayer ?: return Single.error(
            PlayerCreationException(
                "Layout must contain an event player module",
                IllegalStateException(),
                Component.NOVA_CORPS_PLAYER,
                Element.EVENT_PLAYER_CREATION,
                ErrorCode.INVALID_PARAMS,
                PlayerCreationException.Type.INVALID_LAYOUT
            )
        )

        val media = eventPlayerModule.event?.toMedia() ?: return Single.error(
            PlayerCreationException(
                "No Event found on Layout.",
                IllegalStateException(),
                Component.NOVA_CORPS_PLAYER,
                Element.EVENT_PLAYER_CREATION,
                ErrorCode.NO_EVENT_AVAILABLE,
                PlayerCreationException.Type.INVALID_LAYOUT
            )
        )

        // A missing rating becomes "N/A", and that same value goes to authorization and to the
        // player.
        val rating = media.rating ?: "N/A"
        // The video event is built once and reused for blocked tracking and by the player.
        val videoEvent = media.videoEventFromMedia()
        // The final false argument is passed by position; its meaning is set by
        // authenticationStep.
        return authenticationStep(
            geoCheck(context, geoWorkflow, media.affiliateId),
            context,
            media.accessLevel,
            authenticationWorkflow,
            isAuthRequired,
            false
        ).checkAuthZ(context, media, rating, authorizationWorkflow, mvpd)
            .addFrequencyCappingId(isFrequencyCapped, context, isAuthRequired)
            .flatMap { playerInfo ->
                val authZ = (playerInfo.authorizationStatus as? Authorized)?.authorization
                // Authorization details are used only when the status is Authorized; otherwise
                // authZ and the mvpd sent for entitlement are null. The mvpd argument of event
                // reaches only checkAuthZ and the player. The geo value must be present, because
                // the !! throws inside flatMap and the Single then errors. Entitlement failures
                // are tagged ENTITLEMENT_ERROR.
                Entitlement.requestPlayManifest(
                    media.toEntitlementParams(
                        context = context,
                        authZ = authZ,
                        geo = playerInfo.geoStatus?.geo!!,
                        streamQuality = streamQuality,
                        mvpd = authZ?.mvpd,
                        locale = locale,
                        tokenType = tokenType,
                        unid = unid,
                        parentalPin = parentalPin,
                        frequencyCappingId = playerInfo.frequencyCappingId,
                        hashedIp = hashedIp,
                        isAutoplay = isAutoplay,
                        videoPlayerSize = videoPlayerSize,
                        adsTargetBrand = adsTargetBrand,
                        hdcpLevel = hdcpLevel,
                    ),
                    media.brand,
                    context = context
                ).map { playerInfo.copy(playManifest = it) }
                    .handlePlayerCreationError(PlayerCreationException.Type.ENTITLEMENT_ERROR)
            }.checkPlayManifestErrors()
            .trackBlocked(videoEvent, -1)
            .map {
                // The manifest is read with !!, relying on the copy in the flatMap above to have
                // set it. observeOn delivers the result and any error on the Android main thread;
                // threading of the earlier stages is left to the subscriber.
                LiveMediaPlayer(
                    context,
                    media,
                    rating,
                    layout,
                    it.playManifest!!,
                    geoWorkflow,
                    authorizationWorkflow,
                    streamQuality,
                    player,
                    videoEvent,
                    it.restrictions,
                    locale,
                    videoPlayerSize,
                    tokenType,
                    mvpd,
                    frequencyCappingId = it.frequencyCappingId,
                    hashedIp = hashedIp
                )
            }.observeOn(AndroidSchedulers.mainThread())
    }
}
