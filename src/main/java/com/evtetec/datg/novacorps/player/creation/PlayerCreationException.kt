package com.evtetec.datg.novacorps.player.creation

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops

/**
 * An exception that can be thrown during creation of a player.
 */
class PlayerCreationException(
    message: String?,
    cause: Throwable?,
    component: Component?,
    element: Element?,
    code: ErrorCode?,
    val type: Type
) : Oops(
    message,
    cause,
    component,
    element,
    code
) {

    /**
     * Possible error types that can be encountered during player creation.
     */
    enum class Type {
        /** Layout is invalid or empty. */
        INVALID_LAYOUT,

        /** User is not authenticated. */
        NOT_AUTHENTICATED,

        /** Authentication has expired. */
        AUTHENTICATION_EXPIRED,

        /** Error with geo request. */
        GEO_ERROR,

        /** User is not authorized for stream. */
        NOT_AUTHORIZED,

        /** Error with entitlement response. */
        ENTITLEMENT_ERROR,

        /** Error with ad request. */
        AD_ERROR,

        /** Mirroring is disabled. */
        MIRRORING_DISABLED
    }
}
