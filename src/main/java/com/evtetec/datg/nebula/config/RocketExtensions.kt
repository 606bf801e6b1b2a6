/*
 * Extends Rocket with a request builder and identity headers drawn from Guardians. build takes a
 * WebService and BaseParams and applies URL mapping. It can append brand and device to the encoded
 * parameters, then picks a request shape by content type and adds the app version and custom
 * headers. authorizationHeader and profileIdHeader split on the OneId: the JWT header is added
 * only when no OneId exists, and the profile id header only when one does.
 */
package com.evtetec.datg.nebula.config

import com.evtetec.datg.nebula.config.model.BaseParams
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.config.model.WebService
import com.evtetec.datg.nebula.config.model.WebService.ContentType.JSON
import com.evtetec.datg.nebula.config.model.WebService.ContentType.URL_ENCODED
import com.evtetec.datg.rocket.Rocket

/**
 * Adds profile jwt as authorization header
 */
fun Rocket.authorizationHeader(): Rocket {
    return if (Guardians.getProfileJwt() != null && Guardians.getOneId() == null) {
        header("Authorization", "JWT ${Guardians.getProfileJwt()}")
    } else {
        this
    }
}

@JvmOverloads
fun Rocket.Companion.build(
    params: BaseParams,
    webservice: WebService,
    appendBrand: Boolean = true,
    brand: Brand? = Guardians.brand,
    deviceId: String? = Guardians.configuration?.deviceId
): Rocket {
    var url = webservice.url
    var encodedUrl = params.encodedUrl
    params.urlMapping?.let {
        url = url.urlMap(it)
    }
    var rocket: Rocket? = null

    var embeddedUrl = encodedUrl
    if (appendBrand) {
        embeddedUrl = embeddedUrl
            .appendBrandAndDevice(
                brand?.legacyId ?: Guardians.brand?.legacyId,
                deviceId ?: Guardians.device
            )
    }

    // Parameters are sorted so their order is stable; for example "device=d&a=1&brand=b" becomes
    // "a=1&brand=b&device=d".
    val paramString = embeddedUrl?.split("&")?.sorted()?.joinToString("&")
    // Services that are neither JSON nor URL-encoded fall back to a GET that asks for XML.
    when (webservice.contentType) {
        JSON -> {
            rocket = jsonRocket(webservice, url, params)
        }
        URL_ENCODED -> paramString?.let { sortedParams ->
            rocket = urlEncodedRocket(webservice, url, sortedParams)
            webservice.accept?.let { rocket?.header("accept", it) }
        }
        else -> rocket = Rocket.get(url)
            .header("accept", "application/xml")
    }

    Guardians.version?.let { rocket?.header("appversion", it) }

    params.headers?.let { rocket?.headers(it) }

    return rocket!!
}

fun Rocket.profileIdHeader(): Rocket {
    return Guardians.getOneId()
        ?.let {
            header("DATG-PROFILE-ID", it)
        } ?: this
}
