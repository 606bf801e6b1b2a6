/*
 * Fetches localized startup messages as JSON. It puts the locale into the configured messages URL,
 * sends the app version header when one is set, and routes failures through handleApiError with
 * the startup component and element.
 */
package com.evtetec.datg.nebula.config

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.config.model.BaseParams
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.json
import io.reactivex.Single
import org.json.JSONObject

internal object Messages {

    private const val MESSAGES_WEB_SERVICE = "messages"

    private object MessagesParams : BaseParams() {
        /**
         * Reports its parameters as valid, since this request sends no parameters to check.
         */
        override fun hasValidParams() = true
    }

    @JvmStatic
    fun requestMessages(locale: String): Single<JSONObject> {
        val webService = Guardians.getWebService(MESSAGES_WEB_SERVICE)
        val param = MessagesParams
        val component = Component.NOVA_CORPS_STARTUP
        val element = Element.STARTUP_MESSAGES

        // A non-null result from configurationGuard is returned directly, so no request is made.
        configurationGuard(webService, param, component, element)?.let { return it }
        val url = webService!!.url?.replace("%LOCALE%", locale)

        return Rocket.get(url!!)
            .apply {
                Guardians.version?.let { header("appversion", it) }
            }
            .create()
            .track()
            .json()
            .handleApiError(component, element)
    }
}
