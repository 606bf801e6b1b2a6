/*
 * Exposes three entitlement calls, each returning an RxJava Single: authorize yields a session key
 * string, checkAuthInfo an EntitlementAuthLevel and requestPlayManifest a PlayManifest. Each call
 * follows the same order. It looks up its web service by name through Guardians and returns the
 * configuration guard's Single when that is non-null. Otherwise it builds a Rocket request from
 * the params, brand and user token, adds headers, and passes it through retryUponRequestFailure
 * and track before parsing. Parse and API failures are routed through handleApiError, tagged with
 * this component and the call's own element.
 */
package com.evtetec.datg.nebula.entitlement

import android.content.Context
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.build
import com.evtetec.datg.nebula.config.authorizationHeader
import com.evtetec.datg.nebula.config.profileIdHeader
import com.evtetec.datg.nebula.config.getDeviceId
import com.evtetec.datg.nebula.config.configurationGuard
import com.evtetec.datg.nebula.config.retryUponRequestFailure
import com.evtetec.datg.nebula.config.handleApiError
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.entitlement.model.EntitlementAuthLevel
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.nebula.entitlement.param.EntitlementAuthParams
import com.evtetec.datg.nebula.entitlement.param.EntitlementParams
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.json
import com.evtetec.datg.rocket.model
import io.reactivex.Single

object Entitlement {

    /**
     * Component tag passed to every configurationGuard and handleApiError call in this object.
     */
    internal val COMPONENT = Component.NEBULA_ENTITLEMENT

    const val AUTHORIZATION_WEBSERVICE = "entitlement-auth"
    const val USER_AUTHLEVEL_WEBSERVICE = "entitlement-user-authlevel"
    const val PLAY_MANIFEST_WEB_SERVICE = "entitlement-playmanifest"

    /**
     * Header name for the comma-joined brand ids built by toBrandLegacyString; the header is left
     * off when preAuthChannels is null or empty.
     */
    private const val KEY_PRE_AUTH_CHANNELS = "DATG-PREAUTHCHANNELS"

    private const val KEY_ENTITLEMENT = "entitlementData"
    private const val KEY_UPLYNK = "uplynkData"
    private const val KEY_SESSION = "sessionKey"
    private const val KEY_ERRORS = "errors"

    @JvmStatic
    @JvmOverloads
    fun authorize(params: EntitlementParams, brand: Brand? = null, userToken: String? = null): Single<String> {
        val entitlementWebService = Guardians.getWebService(AUTHORIZATION_WEBSERVICE)

        // A non-null result means the request must not be sent, so its Single is returned as is;
        // the web service is only dereferenced past this point.
        val configurationGuard = entitlementWebService.configurationGuard<String>(params, COMPONENT, Element.AUTHORIZE)
        if (null != configurationGuard) {
            return configurationGuard
        }

        // Only the pre-auth channel header is added here, whereas the other two calls also send
        // profile id and authorization headers.
        val rocket = Rocket.build(params, entitlementWebService!!, brand = brand, userToken = userToken)
                .preAuthHeaders(KEY_PRE_AUTH_CHANNELS, params.preAuthChannels)
                .create()

        val retriedRequest = rocket.retryUponRequestFailure()
        val trackedSingle = retriedRequest.track()

        // Pull the session key out of the uplynk data, failing if the entitlement data reports errors
        return trackedSingle.json().map { json ->
            val entitlementData = json.getJSONObject(KEY_ENTITLEMENT)
            // entitlementData is required, since getJSONObject throws and so fails the Single when
            // it is absent, while uplynkData is optional and only affects the session key lookup.
            val uplynkData = json.optJSONObject(KEY_UPLYNK)

            entitlementData.apply {
                // A present but null errors value counts as no errors. Errors are checked before
                // the session key, so a response carrying both errors and a key still fails.
                if (has(KEY_ERRORS) && !isNull(KEY_ERRORS)) {
                    throw Exception("Errors were present in entitlement: ${getJSONObject(KEY_ERRORS)}")
                }
            }

            // Exceptions thrown inside map become the Single's error signal, which handleApiError
            // then receives.
            uplynkData?.optString(KEY_SESSION, null) ?: throw Exception("Session key not found")
        }.handleApiError<String>(COMPONENT, Element.AUTHORIZE)
    }

    @JvmStatic
    @JvmOverloads
    fun checkAuthInfo(params: EntitlementAuthParams, brand: Brand? = null, userToken: String? = null): Single<EntitlementAuthLevel> {
        val EntitlementAuthLevelWebService = Guardians.getWebService(USER_AUTHLEVEL_WEBSERVICE)

        val configurationGuard = EntitlementAuthLevelWebService.configurationGuard<EntitlementAuthLevel>(params, COMPONENT, Element.AUTH_LEVEL)
        if (null != configurationGuard) {
            return configurationGuard
        }

        val rocket = Rocket.build(params, EntitlementAuthLevelWebService!!, brand = brand, userToken = userToken)
                .profileIdHeader()
                .authorizationHeader()
                .create()

        return rocket.retryUponRequestFailure()
                .track()
                .model(EntitlementAuthLevel::class.java)
                .handleApiError(COMPONENT, Element.AUTH_LEVEL)
    }

    @JvmStatic
    @JvmOverloads
    fun requestPlayManifest(params: EntitlementParams, brand: Brand? = null, userToken: String? = null, context: Context? = null): Single<PlayManifest> {

        // Runs before the guard and the build step, so the device id is already set on the
        // caller's params object, replacing any earlier value, when Rocket.build receives it; with
        // no context, params.deviceId is left unchanged.
        context?.let {
            params.deviceId = it.getDeviceId()
        }

        val entitlementWebService = Guardians.getWebService(PLAY_MANIFEST_WEB_SERVICE)

        val configurationGuard = entitlementWebService.configurationGuard<PlayManifest>(params, COMPONENT, Element.PLAY_MANIFEST_REQUEST)
        if (null != configurationGuard) {
            return configurationGuard
        }

        // This call sends all three header groups: pre-auth channels, profile id and
        // authorization.
        val rocket = Rocket.build(params, entitlementWebService!!, brand = brand, userToken = userToken)
                .preAuthHeaders(KEY_PRE_AUTH_CHANNELS, params.preAuthChannels)
                .profileIdHeader()
                .authorizationHeader()
                .create()

        return rocket.retryUponRequestFailure()
                .track()
                .model(PlayManifest::class.java)
                .handleApiError(COMPONENT, Element.PLAY_MANIFEST_REQUEST)
    }
}
