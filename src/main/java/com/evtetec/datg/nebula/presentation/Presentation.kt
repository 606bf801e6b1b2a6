/*
 * Issues the presentation requests for distributor lists, international distributor data and the
 * MVPD picker, and each returns an Rx Single. Every method follows the same order: look up the
 * configured web service, and return configurationGuard's Single instead whenever it yields one.
 * Otherwise it builds the request, tracks it, parses the body into models and routes failures
 * through handleApiError, tagged with this component and the request's element.
 */
package com.evtetec.datg.nebula.presentation

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.build
import com.evtetec.datg.nebula.config.configurationGuard
import com.evtetec.datg.nebula.config.handleApiError
import com.evtetec.datg.nebula.config.urlMap
import com.evtetec.datg.nebula.presentation.model.Distributor
import com.evtetec.datg.nebula.presentation.model.InternationalDistributors
import com.evtetec.datg.nebula.presentation.model.MvpdPicker
import com.evtetec.datg.nebula.presentation.param.DistributorParams
import com.evtetec.datg.nebula.presentation.param.MvpdPickerParams
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.model
import com.evtetec.datg.rocket.models
import io.reactivex.Single

object Presentation {
    internal val COMPONENT = Component.NEBULA_PRESENTATION

    const val MVPD_PICKER_WEB_SERVICE = "mvpdpicker"

    @JvmStatic
    fun requestDistributors(params: DistributorParams): Single<List<Distributor>> {
        // The operation must be set before the lookup because both the web service key and the
        // instrumentation element are read from it.
        params.operation = DistributorParams.Operation.GET_DISTRIBUTORS
        val webService = Guardians.getWebService(params.operation.webserviceKey)
        webService.configurationGuard(params, COMPONENT, params.operation.element)?.let { return it }

        var url = webService!!.url
        params.urlMapping?.let { url = url.urlMap(it) }
        if (params.isp != null) {
            // The isp value is appended with '&', so the URL after mapping is expected to already
            // carry a query string.
            url += "&isp=${params.isp}"
        }
        val rocket = Rocket.get(url)
        // The appversion header is sent only when a version is configured.
        Guardians.version?.let { rocket.header("appversion", it) }
        params.headers?.let { rocket.headers(it) }
        // Only the "distributor" array of the response becomes Distributor models; other top-level
        // fields are ignored.
        return rocket
            .create()
            .track()
            .models(Distributor::class.java) { json ->
                json.getJSONArray("distributor")
            }.handleApiError(COMPONENT, params.operation.element)
    }

    @JvmStatic
    fun requestInternationalDistributors(params: DistributorParams): Single<InternationalDistributors> {
        params.operation = DistributorParams.Operation.GET_INTERNATIONAL_DISTRIBUTORS
        val webService = Guardians.getWebService(params.operation.webserviceKey)
        webService.configurationGuard(params, COMPONENT, params.operation.element)?.let { return it }

        var url = webService!!.url
        params.urlMapping?.let { url = url.urlMap(it) }
        if (params.isp != null) {
            url += "&isp=${params.isp}"
        }
        val rocket = Rocket.get(url)
        Guardians.version?.let { rocket.header("appversion", it) }
        params.headers?.let { rocket.headers(it) }
        // Unlike requestDistributors, this parses the whole response object into a single
        // InternationalDistributors.
        return rocket
            .create()
            .track()
            .model(InternationalDistributors::class.java)
            .handleApiError(COMPONENT, params.operation.element)
    }

    @JvmStatic
    fun requestMvpdPicker(params: MvpdPickerParams): Single<MvpdPicker> {
        val webService = Guardians.getWebService(MVPD_PICKER_WEB_SERVICE)
        webService.configurationGuard(params, COMPONENT, Element.MVPD_PICKER_REQUEST)?.let { return it }

        // Here URL mapping and headers are handled by Rocket.build from the params instead of
        // being assembled by hand, and this method adds no isp or appversion.
        return Rocket.build(params, webService!!)
            .create()
            .track()
            .model(MvpdPicker::class.java)
            .handleApiError(COMPONENT, Element.MVPD_PICKER_REQUEST)
    }
}
