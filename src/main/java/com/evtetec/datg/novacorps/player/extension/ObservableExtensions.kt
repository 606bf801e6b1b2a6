/*
 * Extension functions on RxJava Singles that build a PlayerCreationSequenceResult step by step
 * before a player is created. geoCheck starts the chain from a geo lookup and turns a failed or
 * unsupported-area GeoStatus into a PlayerCreationException. Later steps use copy to attach
 * authentication status, authorization status and a frequency-capping id, and
 * checkPlayManifestErrors turns entitlement errors into typed exceptions. Steps that call a
 * workflow use flatMap and observe on Schedulers.io(). checkPlutoErrors handles Layout loading on
 * its own, falling back to an earlier layout for most failures.
 */
package com.evtetec.datg.novacorps.player.extension

import android.content.Context
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.config.model.AccessLevel
import com.evtetec.datg.nebula.geo.model.Error
import com.evtetec.datg.nebula.pluto.model.Layout
import com.evtetec.datg.novacorps.auth.Authenticated
import com.evtetec.datg.novacorps.auth.AuthenticationWorkflow
import com.evtetec.datg.novacorps.auth.AuthorizationWorkflow
import com.evtetec.datg.novacorps.auth.Authorized
import com.evtetec.datg.novacorps.auth.NotAuthenticated
import com.evtetec.datg.novacorps.auth.NotAuthorized
import com.evtetec.datg.novacorps.auth.RatingScheme
import com.evtetec.datg.novacorps.auth.models.AuthorizationToken
import com.evtetec.datg.novacorps.auth.models.Metadata
import com.evtetec.datg.novacorps.geo.GeoStatus
import com.evtetec.datg.novacorps.geo.GeoWorkflow
import com.evtetec.datg.novacorps.player.FrequencyCappingManager
import com.evtetec.datg.novacorps.player.creation.PlayerCreationException
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.PlayerCreationSequenceResult
import com.evtetec.datg.novacorps.player.model.Restriction
import com.evtetec.datg.rocket.RocketException
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single

/**
 * The id is added only when all three conditions hold: capping is allowed, the caller passes
 * isAuthenticated as true, and authenticationStatus is Authenticated with a non-null userId.
 * Otherwise the result passes through unchanged.
 */
fun Single<PlayerCreationSequenceResult>.addFrequencyCappingId(allowFrequencyCapping: Boolean,
                                                             context: Context,
                                                             isAuthenticated: Boolean):
        Single<PlayerCreationSequenceResult> {
    return this.map {
        val userId = (it.authenticationStatus as? Authenticated)?.authentication?.userId
        if (allowFrequencyCapping && userId != null && isAuthenticated) {
            it.copy(frequencyCappingId = FrequencyCappingManager.getFrequencyCappingId(context, userId))
        } else {
            it
        }
    }
}

fun Single<PlayerCreationSequenceResult>.authenticationStep(context: Context,
                                                         accessLevel: AccessLevel?,
                                                         authenticationWorkflow: AuthenticationWorkflow,
                                                         authenticated: Boolean,
                                                         isVod: Boolean):
        Single<PlayerCreationSequenceResult> {
    // Pairing with the status keeps the incoming result available to the next flatMap, which needs
    // both.
    return flatMap { sequenceResult ->
        authenticationWorkflow.checkStatus(context).observeOn(Schedulers.io()).map { sequenceResult to it }
    }.flatMap {
        var playerCreationSequenceResult = it.first
        val status = it.second

        // For media that do not require authentication, an Authenticated status is recorded and
        // NotAuthenticated leaves the result as it was, so playback is not blocked here.
        if (accessLevel != AccessLevel.AUTHENTICATED) {
            playerCreationSequenceResult = when (status) {
                is NotAuthenticated -> playerCreationSequenceResult
                is Authenticated -> playerCreationSequenceResult.copy(authenticationStatus = status)
            }
            Single.just(playerCreationSequenceResult)
        } else {
            // For AUTHENTICATED media the status is first passed through resultCheck with the
            // caller's authenticated and isVod flags and then stored.
            playerCreationSequenceResult = playerCreationSequenceResult.copy(authenticationStatus = status.resultCheck(authenticated, isVod))
            // A failed metadata request is replaced by a default Metadata(), so this step never
            // fails the chain. Whether mirroring is then restricted depends on that default's
            // allowMirroring.
            authenticationWorkflow.getMetadata(context).observeOn(Schedulers.io())
                .onErrorReturnItem(Metadata())
                .map { metadata ->
                    if (!metadata.allowMirroring && accessLevel == AccessLevel.AUTHENTICATED) {
                        // The restriction is added to the list held by the copied result rather
                        // than through another copy.
                        playerCreationSequenceResult.restrictions.add(Restriction.MIRRORING)
                    }
                    playerCreationSequenceResult
                }
        }
    }
}

/**
 * For AUTHENTICATED media the workflow authorizes the video under the VCHIP rating scheme. Other
 * media are marked Authorized with a token built from mvpd, which may be null.
 */
fun Single<PlayerCreationSequenceResult>.checkAuthZ(
    context: Context,
    media: Media,
    rating: String,
    authorizationWorkflow: AuthorizationWorkflow,
    mvpd: String?
): Single<PlayerCreationSequenceResult> {
    return flatMap { sequenceResult ->
        if (media.accessLevel == AccessLevel.AUTHENTICATED) {
            // A missing brand or title is sent as an empty string instead of failing.
            val brandId = media.brand?.resourceId ?: ""
            val videoId = media.id
            authorizationWorkflow.authorizeVideo(
                context,
                brandId,
                videoId,
                media.title ?: "",
                RatingScheme.VCHIP,
                rating
            ).observeOn(Schedulers.io())
                .map {
                    it
                }
                .onErrorReturn {
                    // Any authorization error is logged and turned into NotAuthorized with reason
                    // SERVICE_ERROR, so this step never emits an error itself. The failure shows
                    // up later through checkPlayManifestErrors.
                    Groot.error("Live Player", "AuthZ Error: $it")
                    NotAuthorized(
                        it.message,
                        NotAuthorized.Reason.SERVICE_ERROR
                    )
                }
                .map {
                    sequenceResult.copy(authorizationStatus = it)
                }
        } else {
            Single.just(
                sequenceResult.copy(
                    authorizationStatus = Authorized(
                        AuthorizationToken(
                            mvpd
                        )
                    )
                )
            )
        }
    }
}

/**
 * Runs the basic result check first. A status that passes it is still rejected with
 * GEO_OUTSIDE_AFFILIATE_ERROR when isAffiliateAvailable returns false for the given affiliate.
 */
fun Single<GeoStatus>.checkGeoErrors(affiliateId: String?): Single<GeoStatus> {
    return checkGeoErrors().map {
        if (isAffiliateAvailable(it, affiliateId).not()) {
            throw PlayerCreationException(
                "Not in a supported area for the given affiliate",
                null,
                Component.NOVA_CORPS_PLAYER,
                Element.GEO_REQUEST,
                ErrorCode.GEO_OUTSIDE_AFFILIATE_ERROR,
                PlayerCreationException.Type.GEO_ERROR
            )
        } else {
            it
        }
    }
}

fun Single<GeoStatus>.checkGeoErrors(): Single<GeoStatus> {
    return map { status ->
        if (status.result.not()) {
            // The error code starts as DEFAULT. OUT_OF_COUNTRY maps to GEO_OUT_OF_COUNTRY and
            // PROXY to GEO_PROXY. Any other type, or a missing geo or error, keeps DEFAULT.
            var code = ErrorCode.DEFAULT

            when (status.geo?.error?.type) {
                Error.Type.OUT_OF_COUNTRY -> code = ErrorCode.GEO_OUT_OF_COUNTRY
                Error.Type.PROXY -> code = ErrorCode.GEO_PROXY
                else -> {}
            }

            val message = status.geo?.error?.message

            // Throwing inside map makes the Single emit this exception as its error. The message
            // may be null when no geo error is present.
            throw PlayerCreationException(
                message,
                null,
                Component.NOVA_CORPS_PLAYER,
                Element.GEO_REQUEST,
                code,
                PlayerCreationException.Type.GEO_ERROR
            )
        } else {
            status
        }
    }
}

fun Single<PlayerCreationSequenceResult>.checkPlayManifestErrors(): Single<PlayerCreationSequenceResult> {
    // Acts only when the manifest carries a non-null entitlementErrors list. A NotAuthenticated
    // status wins first. Otherwise a NotAuthorized status gives NOT_AUTHORIZED. Otherwise the
    // first entitlement error sets the message and translateEntitlementError sets the code. An
    // empty list in that last case makes first() throw NoSuchElementException.
    return map { result ->
        result.playManifest?.entitlementErrors?.let {
            if (result.authenticationStatus !is NotAuthenticated) {
                if (result.authorizationStatus is NotAuthorized) {
                    // The explicit cast is needed because the property is not smart-cast after the
                    // is check.
                    val message = (result.authorizationStatus as NotAuthorized).errorMessage
                    throw PlayerCreationException(
                        message,
                        null,
                        Component.NOVA_CORPS_PLAYER,
                        Element.LIVE_PLAYER_CREATION,
                        ErrorCode.NOT_AUTHENTICATED,
                        PlayerCreationException.Type.NOT_AUTHORIZED
                    )
                } else {
                    throw PlayerCreationException(
                        it.first().message,
                        null,
                        Component.NOVA_CORPS_PLAYER,
                        Element.PLAY_MANIFEST_REQUEST,
                        translateEntitlementError(it),
                        PlayerCreationException.Type.ENTITLEMENT_ERROR
                    )
                }

            } else {
                val message = (result.authenticationStatus as NotAuthenticated).errorMessage
                throw PlayerCreationException(
                    message,
                    null,
                    Component.NOVA_CORPS_PLAYER,
                    Element.LIVE_PLAYER_CREATION,
                    ErrorCode.NOT_AUTHENTICATED,
                    PlayerCreationException.Type.NOT_AUTHENTICATED
                )
            }
        }
        // Results without entitlement errors are returned unchanged.
        result
    }
}

/**
 * A RocketException with response code 404 is rethrown. Any other code, and any non-Rocket error,
 * is replaced by Single.just(previousLayout).
 */
fun Single<Layout>.checkPlutoErrors(previousLayout: Layout): Single<Layout> {
    return onErrorResumeNext { error ->
        if (error is RocketException) {
            if (error.response.code == 404) {
                // Throwing inside the resume function passes the 404 RocketException downstream as
                // the error.
                throw error
            } else {
                Single.just(previousLayout)
            }
        } else {
            Single.just(previousLayout)
        }
    }
}

fun geoCheck(
    context: Context,
    geoWorkflow: GeoWorkflow,
    affiliateId: String? = null
): Single<PlayerCreationSequenceResult> {
    // handlePlayerCreationError sits before checkGeoErrors, so only workflow errors are wrapped as
    // GEO_ERROR. The PlayerCreationExceptions thrown by the checks reach the caller as they are.
    return geoWorkflow.start(context)
        .handlePlayerCreationError(PlayerCreationException.Type.GEO_ERROR)
        .checkGeoErrors(affiliateId).map { geoStatus ->
            PlayerCreationSequenceResult(geoStatus)
        }
}

/**
 * Wraps any upstream error in a PlayerCreationException of the given type, with the original as
 * its cause. Component, element and code are copied when the error is an Oops, and otherwise
 * default to NOVA_CORPS_PLAYER, VOD_PLAYER_CREATION and DEFAULT.
 */
fun <T> Single<T>.handlePlayerCreationError(type: PlayerCreationException.Type): Single<T> {
    return onErrorResumeNext {
        Single.error<T>(PlayerCreationException(null, it,
            (it as? Oops)?.component ?: Component.NOVA_CORPS_PLAYER,
            (it as? Oops)?.element ?: Element.VOD_PLAYER_CREATION,
            (it as? Oops)?.errorCode ?: ErrorCode.DEFAULT,
            type))
    }
}
