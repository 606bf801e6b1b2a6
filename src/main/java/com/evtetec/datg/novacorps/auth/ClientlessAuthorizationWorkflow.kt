/*
 * Authorizes video playback and checks preauthorized resources against a clientless authorization
 * service. Video authorization runs an initiate call and then a token request with the same
 * encoded resource. The preauthorization check sends the ids of all given brands in one request.
 * Both paths return an error Single when the device id is missing. Service failures during video
 * authorization become a NotAuthorized status through handleError.
 */
package com.evtetec.datg.novacorps.auth

import android.content.Context
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.novacorps.auth.models.PreauthorizedResource
import com.evtetec.datg.novacorps.auth.util.AuthUtil
import com.evtetec.datg.novacorps.auth.util.DeviceUtil
import com.evtetec.datg.rocket.RocketException
import com.evtetec.datg.nebula.config.model.Brand
import org.json.JSONException
import org.json.JSONObject
import io.reactivex.Single

object ClientlessAuthorizationWorkflow : AuthorizationWorkflow {

    override fun authorizeVideo(context: Context, resourceId: String,
                                mediaId: String, mediaTitle: String,
                                ratingScheme: RatingScheme, rating: String): Single<out AuthorizationStatus> {

        val deviceId = DeviceUtil.getDeviceId(context)
        val requestorId = Guardians.auth?.requestorId
        if (deviceId == null || requestorId == null) {
            return Single.error(Throwable("Error authorizing video, requestor Id is null"))
        }

        // The resource is built and encoded once, and that same value is sent to both service
        // calls.
        val resource = AuthUtil.encode(AuthUtil.generateResource(resourceId, mediaId, mediaTitle, ratingScheme, rating))

        // The token request runs only after initiation succeeds, and an error from either step
        // goes to onErrorReturn, so this Single emits a status instead of failing.
        return ClientlessManager.initiateAuthorization(requestorId, deviceId, resource).flatMap {
            ClientlessManager.generateAuthToken(requestorId, deviceId, resource).map<AuthorizationStatus> {
                Authorized(it)
            }
        }.onErrorReturn {
            handleError(it)
        }
    }

    override fun checkPreauthorizedResources(context: Context, resources: List<Brand>, timeout: Long?, fireOnError: Boolean): Single<List<PreauthorizedResource>> {

        // This requestor id comes from AuthUtil rather than Guardians.auth, and it is not
        // null-checked.
        val requestorId = AuthUtil.getRequestorId()
        val deviceId = DeviceUtil.getDeviceId(context)
        if (deviceId == null) {
            return Single.error(Throwable("Error checking preauthorized resources, device Id is null"))
        }

        // The ids keep the order of the input brands.
        val resourceIds = ArrayList<String>(resources.size)
        for (resource: Brand in resources) {
            resourceIds.add(resource.resourceId)
        }

        // The timeout step receives the original brands along with timeout and fireOnError.
        return ClientlessManager.preauthorizeResources(requestorId, deviceId, resourceIds)
                .map { it.resources.toList() }
                .addTimeoutToPreAuthCheckIfProvided(resources, timeout, fireOnError)
    }

    private fun handleError(e: Throwable): AuthorizationStatus {
        return if (e is RocketException) {
            val statusCode = e.response.code
            // For example, a 403 with body {"details":"","message":"Expired"} gives
            // NotAuthorized("Expired", NOT_AUTHORIZED), while a 500 gives SERVICE_ERROR with no
            // message.
            when(statusCode) {
                403, 404, 410, 412 -> {
                    // The "details" text is preferred, and "message" is used only when "details"
                    // is missing or empty.
                    // An empty or non-JSON body gives no text, and still a denial.
                    val body = try { JSONObject(e.response.stringBody ?: "") } catch (ex: JSONException) { JSONObject() }
                    var msg = body.optString("details")
                    val message = body.optString("message")
                    // optString yields "" for a missing key, so fall back on an empty value too
                    msg = if (msg.isNullOrEmpty()) message else msg
                    NotAuthorized(msg, NotAuthorized.Reason.NOT_AUTHORIZED)
                }
                else -> {
                    NotAuthorized(reason = NotAuthorized.Reason.SERVICE_ERROR)
                }
            }
        } else {
            // Any error that is not a RocketException is reported as a service error, never as a
            // denial.
            NotAuthorized(reason = NotAuthorized.Reason.SERVICE_ERROR)
        }
    }
}
