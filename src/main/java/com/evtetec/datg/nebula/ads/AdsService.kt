package com.evtetec.datg.nebula.ads

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.ads.model.AdList
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.build
import com.evtetec.datg.nebula.config.configurationGuard
import com.evtetec.datg.nebula.config.handleApiError
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.model
import com.evtetec.datg.rocket.models
import io.reactivex.Single

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A facade for the ads APIs.
 */
object AdsService {
    internal val COMPONENT = Component.NEBULA_ADS

    /**
     * Uses the base ads url to initiate an ad request from a given params object. Attempts to perform validations before
     * creating the Rocket request.
     *
     * @param params Ad request parameters
     * @param brand Brand passed on to the request (optional)
     * @return a [Single] of the filtered [AdBreak] list
     */
    @JvmStatic
    fun requestAds(params: AdParams, brand: Brand? = null): Single<List<AdBreak>> {
        val adsService = Guardians.getWebService("ads")
        // configurationGuard short-circuits with its own result; the request is built only when it
        // returns null.
        return configurationGuard(adsService, params, COMPONENT, Element.ADS_REQUEST)
                ?: run {
                    // Captured from the raw body before model mapping, then stamped onto every
                    // break that survives filtering.
                    var transactionId: String? = null

                    Rocket.build(params = params, webService = adsService!!, brand = brand).create()
                            .track()
                            .map {
                                // A body without a "transaction" string only logs the error; the
                                // response still passes through and transactionId stays null.
                                try {
                                    val obj = JSONObject(it.stringBody)
                                    transactionId = obj.getString("transaction")
                                } catch (e: JSONException) {
                                    Groot.error("requestAds", "Error retrieving transactionID: $e")
                                }
                                // Hand the unchanged response on so the models step can map it.
                                it
                            }
                            .models(AdBreak::class.java) { json: JSONObject ->
                                json.optJSONArray("adbreak") ?: JSONArray("[]")
                            }
                            .map {
                                // Breaks are validated against params.videoId first, so
                                // transactionId is set only on the breaks that are returned.
                                AdBreak.filter(it, params.videoId).apply {
                                    forEach { it.transactionId = transactionId }
                                }
                            }
                            .handleApiError(COMPONENT, Element.ADS_REQUEST)
                }
    }

    /**
     * Uses the base ads url to initiate an ad request and return the response as an [AdList]
     *
     * @param params Ad request parameters
     * @param brand Brand passed on to the request (optional)
     * @return a [Single] of [AdList]
     */
    @JvmStatic
    fun requestDisplayAds(params: AdParams, brand: Brand? = null): Single<AdList> {
        val adsService = Guardians.getWebService("ads")

        return configurationGuard(adsService, params, COMPONENT, Element.ADS_REQUEST)
                ?: run {
                    // The display request is mapped straight to one AdList, with no filtering and
                    // no transaction id.
                    Rocket.build(params = params, webService = adsService!!, brand = brand).create()
                            .track()
                            .model(AdList::class.java)
                            .handleApiError(COMPONENT, Element.ADS_REQUEST)
                }
    }
}
