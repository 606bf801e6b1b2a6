/*
 * Builds web-service requests. configurationGuard checks the preconditions for a call, and the two
 * WebService extensions map the service's method string onto a Rocket request for the matching
 * HTTP verb. Callers are meant to run the guard first and build a request only when it returns
 * null. The JSON variant serializes BaseParams into the request body. The URL-encoded variant
 * takes a string that is already encoded and, for GET and HEAD, moves it into the query instead of
 * a body.
 */
package com.evtetec.datg.nebula.config

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.config.model.BaseParams
import com.evtetec.datg.nebula.config.model.WebService
import com.evtetec.datg.rocket.HttpType
import com.evtetec.datg.rocket.RequestBody
import com.evtetec.datg.rocket.Rocket
import io.reactivex.Single

/**
 * Returns an error Single for the first check that fails, or null when every check passes. The
 * checks run in this order: params, configuration, service. So invalid params together with an
 * uninitialized config yields INVALID_PARAMS. Null params skip the first check entirely.
 */
fun <T> configurationGuard(service: WebService?, params: BaseParams?, component: Component, element: Element): Single<T>? {
    if (params != null && !params.hasValidParams()) {
        return Single.error(Oops("Invalid Params", null, component, element, ErrorCode.INVALID_PARAMS))
    }
    if (!Guardians.isConfigured()) {
        return Single.error(Oops("Config not initialized", null, component, element, ErrorCode.CONFIG_NOT_INITIALIZED))
    }
    if (service == null) {
        return Single.error(Oops("${component.name} webservice is null ", null, component, element, ErrorCode.NO_WEBSERVICE))
    }
    return null
}

fun WebService.jsonRocket(rocketUrl: String, params: BaseParams): Rocket {
    // valueOf throws IllegalArgumentException when the method string matches no HttpType constant.
    // GET and HEAD send no body, so params goes unused for them, but every branch still sets the
    // accept header.
    return when (HttpType.valueOf(this.method.toUpperCase())) {
        HttpType.POST -> Rocket.post(rocketUrl).body(params.toJson().toString(), RequestBody.Type.JSON).header("accept", "application/json")
        HttpType.PUT -> Rocket.put(rocketUrl).body(params.toJson().toString(), RequestBody.Type.JSON).header("accept", "application/json")
        HttpType.DELETE -> Rocket.delete(rocketUrl).body(params.toJson().toString(), RequestBody.Type.JSON).header("accept", "application/json")
        HttpType.GET -> Rocket.get(rocketUrl).header("accept", "application/json")
        HttpType.HEAD -> Rocket.head(rocketUrl).header("accept", "application/json")
    }
}

fun WebService.urlEncodedRocket(rocketUrl: String, urlEncodedParams: String): Rocket {
    return when (HttpType.valueOf(this.method.toUpperCase())) {
        HttpType.POST -> Rocket.post(rocketUrl).body(urlEncodedParams, RequestBody.Type.URL_ENCODED)
        HttpType.PUT -> Rocket.put(rocketUrl).body(urlEncodedParams, RequestBody.Type.URL_ENCODED)
        HttpType.DELETE -> Rocket.delete(rocketUrl).body(urlEncodedParams, RequestBody.Type.URL_ENCODED)
        HttpType.GET -> {
            // A blank string adds no question mark. For example, "/items" with "a=1" becomes
            // "/items?a=1", while "/items" with a blank string stays "/items".
            if (urlEncodedParams.isBlank()) {
                Rocket.get(rocketUrl)
            } else {
                Rocket.get(rocketUrl + "?" + urlEncodedParams)
            }
        }
        HttpType.HEAD -> {
            if (urlEncodedParams.isBlank()) {
                Rocket.head(rocketUrl)
            } else {
                Rocket.head(rocketUrl + "?" + urlEncodedParams)
            }
        }
    }
}
