/*
 * Turns a NotAuthenticated status into a PlayerCreationException when player creation should not
 * go on, and returns any other status unchanged. Whether it throws depends on the reason together
 * with the allowRetry and isVod flags. Cases that do not throw return the receiver, so the
 * returned status can still be NotAuthenticated.
 */
package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.novacorps.auth.AuthenticationStatus
import com.evtetec.datg.novacorps.auth.NotAuthenticated
import com.evtetec.datg.novacorps.player.creation.PlayerCreationException

internal fun AuthenticationStatus.resultCheck(allowRetry: Boolean, isVod: Boolean = true): AuthenticationStatus {
    if (this !is NotAuthenticated) return this

    // The element only tags the exception as coming from VOD or live player creation.
    val element = if (isVod) {
        Element.VOD_PLAYER_CREATION
    } else {
        Element.LIVE_PLAYER_CREATION
    }

    when (reason) {
        // Expiry throws for both VOD and live, whatever allowRetry is.
        NotAuthenticated.Reason.EXPIRED -> throw PlayerCreationException(
            errorMessage,
            null,
            Component.NOVA_CORPS_PLAYER,
            element,
            ErrorCode.NOT_AUTHENTICATED,
            PlayerCreationException.Type.AUTHENTICATION_EXPIRED
        )
        // A service error throws only for VOD when retry is not allowed. Live, or VOD with
        // allowRetry true, falls through and returns the status.
        NotAuthenticated.Reason.SERVICE_ERROR ->
            if (!allowRetry && isVod) {
                throw PlayerCreationException(
                    errorMessage,
                    null,
                    Component.NOVA_CORPS_PLAYER,
                    element,
                    ErrorCode.SERVICE_UNAVAILABLE,
                    PlayerCreationException.Type.NOT_AUTHENTICATED
                )
            }
        // For live playback a plain not-authenticated status is returned, while VOD throws.
        NotAuthenticated.Reason.NOT_AUTHENTICATED ->
            if (isVod) {
                throw PlayerCreationException(
                    errorMessage,
                    null,
                    Component.NOVA_CORPS_PLAYER,
                    element,
                    ErrorCode.NOT_AUTHENTICATED,
                    PlayerCreationException.Type.NOT_AUTHENTICATED
                )
            }
    }
    return this
}
