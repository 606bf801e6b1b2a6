/*
 * Represents a failed authentication as an AuthenticationStatus, with a required Reason, an
 * optional message and optional access tags.
 */
package com.evtetec.datg.novacorps.auth

data class NotAuthenticated @JvmOverloads constructor(
    val errorMessage: String? = null,
    val reason: Reason,
    var accessTags: List<String>? = null
) : AuthenticationStatus() {
    enum class Reason {
        NOT_AUTHENTICATED,
        SERVICE_ERROR,
        EXPIRED
    }
}
