/*
 * Authentication status variant that carries the user's Authentication.
 */
package com.evtetec.datg.novacorps.auth

import com.evtetec.datg.novacorps.auth.models.Authentication

data class Authenticated(val authentication: Authentication) : AuthenticationStatus()
