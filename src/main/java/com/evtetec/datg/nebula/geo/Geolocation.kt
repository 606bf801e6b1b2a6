package com.evtetec.datg.nebula.geo

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.build
import com.evtetec.datg.nebula.config.configurationGuard
import com.evtetec.datg.nebula.config.handleApiError
import com.evtetec.datg.nebula.config.retryUponRequestFailure
import com.evtetec.datg.nebula.config.model.WebService
import com.evtetec.datg.nebula.geo.model.Geo
import com.evtetec.datg.nebula.geo.param.GeoParams
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.model
import io.reactivex.Single

/**
 * This class handles making RESTful requests to return geo information.
 *
 *
 * The `Geolocation` class is implemented as a singleton
 */
object Geolocation {

    /**
     * Name used to look up this service's WebService configuration in Guardians.
     */
    const val GEO_WEB_SERVICE = "geolocation"
    internal val COMPONENT = Component.NEBULA_GEO

    /**
     * Gets geo info for the provided [GeoParams]
     * for subscribing.
     *
     * @param geoParams - [GeoParams] needed to make request
     * @return A single for geo info
     */
    @JvmStatic
    fun requestGeo(geoParams: GeoParams): Single<Geo> {
        // When configurationGuard returns a non-null Single, that Single is returned and no
        // request is made. The !! below relies on the guard never returning null while webService
        // is null. Retries wrap only the raw request. handleApiError comes last, so it also sees
        // failures from model parsing.
        val webService: WebService? = Guardians.getWebService(GEO_WEB_SERVICE)
        // Check to see if we have been configured for this. Otherwise, bail!
        return webService.configurationGuard<Geo>(geoParams, COMPONENT, Element.GEO_REQUEST)
                // Build the request and start listening for the response
                ?: Rocket.build(geoParams, webService!!)
                        .create()
                        .retryUponRequestFailure()
                        .track()
                        .model(Geo::class.java)
                        .handleApiError(COMPONENT, Element.GEO_REQUEST)
    }

}
