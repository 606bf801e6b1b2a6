/*
 * Represents a failed authorization as an AuthorizationStatus, with a required Reason and an
 * optional error message.
 */
package com.evtetec.datg.novacorps.auth

data class NotAuthorized @JvmOverloads constructor(
    val errorMessage: String? = null,
    val reason: Reason
) : AuthorizationStatus() {

    enum class Reason {
        NOT_AUTHORIZED,
        SERVICE_ERROR
    }
}
