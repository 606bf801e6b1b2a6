/*
 * Runs a clientless sign-in for a device. It gets a registration code for a device id, then
 * fetches or polls the service until an authentication is issued, and caches that authentication
 * in internal storage. The device id is created and saved by DeviceUtil on the first registration
 * request and reused after that. checkStatus reads the cache first and only calls the service when
 * the cache is empty or expired. signOut clears the device storage and the cache after a 204
 * logout.
 */
package com.evtetec.datg.novacorps.auth

import android.content.Context

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.kyln.KylnInternalStorage
import com.evtetec.datg.novacorps.auth.models.Authentication
import com.evtetec.datg.novacorps.auth.models.Metadata
import com.evtetec.datg.novacorps.auth.models.RegistrationCode
import com.evtetec.datg.novacorps.auth.util.AuthUtil
import com.evtetec.datg.novacorps.auth.util.DeviceUtil
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.RocketException

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.json.JSONObject

object ClientlessAuthenticationWorkflow : AuthenticationWorkflow {

    /**
     * The storage file name is shared by the store, read and clear methods, so all of them work on
     * the same four cached fields.
     */
    private const val AUTH_FILE_NAME = ".currentAdobeAuthentication"
    private const val MVPD = "mvpd"
    private const val USER_ID = "userId"
    private const val REQUESTOR = "requestor"
    private const val EXPIRES = "expires"

    private fun getCurrentAuthentication(context: Context): Authentication? {
        // See if some setup for authentication is in the cache (mvpd, userId, requestor, expires)
        // If it is, that means it logged in currently
        val storage = KylnInternalStorage(AUTH_FILE_NAME, context)
        val mvpd = storage.get(MVPD, String::class.java)
        val userId = storage.get(USER_ID, String::class.java)
        val requestor = storage.get(REQUESTOR, String::class.java)
        // expires is compared with System.currentTimeMillis, so it holds epoch milliseconds. With
        // expires 5000, a check at 4999 returns the entry, but a check at 5000 clears it.
        val expires = storage.get(EXPIRES, Long::class.javaPrimitiveType)

        if (mvpd != null && userId != null && requestor != null && expires != null &&
                System.currentTimeMillis() < expires) {
            return Authentication(mvpd, userId, requestor, expires)
        }

        // If auth is invalid or expired, remove it from cache.
        storage.clear()
        // Null is also returned, and the file cleared, when any one of the four fields is missing.
        return null
    }

    /**
     * Without a stored device id, a first registration code is requested to obtain and store one
     * before the registration code for that device id is requested.
     */
    @JvmStatic
    fun getRegistrationCode(context: Context): Single<RegistrationCode> =
            when {
                // With no stored device id, two registration codes are requested. The id of the
                // first one becomes the device id. The second request is made for that id. If the
                // first code has a null id, the !! makes the Single fail.
                DeviceUtil.getDeviceId(context) == null ->
                    Single.fromCallable<String>({
                        AuthUtil.getRequestorId()
                    }).flatMap({ requestorId ->
                        ClientlessManager.requestRegistrationCode(requestorId)
                                .map { rc -> rc to requestorId }
                    }).flatMap { (registrationCode, requestorId) ->
                        DeviceUtil.storeDeviceId(context, registrationCode.id!!)
                        // The device id is read back from storage here, so this depends on
                        // storeDeviceId having saved it in the step before.
                        ClientlessManager.requestRegistrationCode(requestorId, DeviceUtil.getDeviceId(context))
                    }
                else ->
                    Single.fromCallable<String>({
                        AuthUtil.getRequestorId()
                    }).flatMap { requestorId ->
                        ClientlessManager.requestRegistrationCode(requestorId, DeviceUtil.getDeviceId(context))
                    }
            }

    /**
     * Polls for the Authentication of the stored device id and caches it on success.
     */
    @JvmStatic
    fun pollAuthentication(
            context: Context,
            retryTime: Long
    ): Single<Authentication> =
            DeviceUtil.getDeviceId(context)?.let {
                // The retry signal is a timer that ticks every retryTime seconds, ignores the
                // errors and never completes. Failures therefore never end the Single: it
                // resubscribes until a success arrives or it is disposed. A missing device id
                // gives an error at once, with no request made.
                ClientlessManager.retrieveAuthentication(AuthUtil.getRequestorId(), it)
                        .subscribeOn(Schedulers.io())
                        .retryWhen { Flowable.interval(retryTime, TimeUnit.SECONDS) }
                        .doOnSuccess { storeCurrentAuthentication(context, it) }
            } ?: Single.error(Throwable("Error on Polling authentication, deviceId was null"))

    /**
     * Helper method that requests a registration code, hands it to [handleRegCode] and polls for the authentication.
     * If the registration workflow is successful it caches the received authentication before emitting it.
     */
    @JvmStatic
    fun requestRegCodeAndPoll(
            context: Context,
            handleRegCode: (registrationCode: RegistrationCode) -> Unit,
            retryTime: Long
    ): Single<Authentication> =
            ClientlessAuthenticationWorkflow.getRegistrationCode(context)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap {
                        // handleRegCode runs on the main thread because of the observeOn above, so
                        // it can show the code in the UI. Retrieval then moves to the io
                        // scheduler.
                        handleRegCode(it)
                        // The device id is non-null here because getRegistrationCode has just
                        // ensured one is stored.
                        ClientlessManager.retrieveAuthentication(AuthUtil.getRequestorId(),
                                DeviceUtil.getDeviceId(context)!!)
                                .subscribeOn(Schedulers.io())
                                .retryWhen { Flowable.interval(retryTime, TimeUnit.SECONDS) }
                    }
                    .doOnSuccess { ClientlessAuthenticationWorkflow.storeCurrentAuthentication(context, it) }

    /**
     * Each field goes through !!, so a null field throws inside doOnSuccess and the Single errors.
     * Fields already put stay in storage, and getCurrentAuthentication later clears such a partial
     * entry.
     */
    private fun storeCurrentAuthentication(context: Context, authentication: Authentication) {
        KylnInternalStorage(AUTH_FILE_NAME, context).apply {
            put(MVPD, authentication.mvpd!!)
            put(USER_ID, authentication.userId!!)
            put(REQUESTOR, authentication.requestor!!)
            put(EXPIRES, authentication.expires!!)
        }
    }

    /**
     * @param context The Context of the current activity
     * @see AuthenticationStatus
     * @return `AuthenticationStatus` - [Authenticated] or [NotAuthenticated]
     */
    override fun checkStatus(context: Context): Single<out AuthenticationStatus> {
        // A valid cached authentication answers at once, with no network call.
        val currentAuthentication = getCurrentAuthentication(context)

        if (currentAuthentication != null) {
            // The cast widens the Single's type to AuthenticationStatus.
            return Single.just(Authenticated(currentAuthentication) as AuthenticationStatus).addMvpdHeader()
        }

        // With no cache, a registration code is requested, which may create the device id. Then
        // one retrieval is tried, with no polling, unlike pollAuthentication.
        return getRegistrationCode(context)
                .flatMap {
                    ClientlessManager.retrieveAuthentication(AuthUtil.getRequestorId(),
                            DeviceUtil.getDeviceId(context)!!)
                }
                .map {
                    // On success we need to store the Authentication.
                    if (!it.isExpired) {
                        storeCurrentAuthentication(context, it)
                        Authenticated(it)
                    } else {
                        // An expired authentication is reported but not cached.
                        NotAuthenticated(reason = NotAuthenticated.Reason.EXPIRED)
                    }
                }
                .addMvpdHeader().onErrorReturn { error ->
                    if (error is RocketException) {
                        // Only RocketException carries the response and request needed to classify
                        // the failure.
                        val code = error.response.code
                        // optString yields an empty string when the body has no message field.
                        val message = JSONObject(error.response.stringBody).optString("message")
                        val url = error.request.url
                        when {
                            // The reason depends on both the code and the URL. A 410 from a tokens
                            // URL is EXPIRED and a 404 from one is NOT_AUTHENTICATED. A 410 or 404
                            // from any other URL is SERVICE_ERROR.
                            code == 410 && url.contains("tokens") -> {
                                // Authentication has expired and must be removed
                                Rocket.removeGlobalHeader("DATG-MVPD")

                                NotAuthenticated(message, NotAuthenticated.Reason.EXPIRED)
                            }
                            code == 404 && url.contains("tokens") -> {
                                // User is not authenticated
                                NotAuthenticated(message, NotAuthenticated.Reason.NOT_AUTHENTICATED)
                            }
                            else -> {
                                // Any other response is treated as a service error.
                                NotAuthenticated(message, NotAuthenticated.Reason.SERVICE_ERROR)
                            }
                        }

                    } else {
                        // Any other error is wrapped and rethrown, so the Single ends with an
                        // error instead of a status.
                        throw Oops(error.message, error,
                                Component.NOVA_CORPS_AUTH,
                                Element.CLIENTLESS_AUTHN,
                                ErrorCode.DEFAULT)
                    }
                }
    }

    /**
     * The requestor id is read before the device id check, so it is fetched even when the metadata
     * call is not made.
     */
    override fun getMetadata(context: Context): Single<Metadata> {
        val requestorId = AuthUtil.getRequestorId()
        // Metadata needs a stored device id. Without one the Single errors and no request is made.
        return DeviceUtil.getDeviceId(context)?.let {
            ClientlessManager.metadata(requestorId, it)
        } ?: Single.error(Oops("Error retrieving metadata, requestor Id is null", null,
                Component.NOVA_CORPS_AUTH,
                Element.CLIENTLESS_RETRIEVE_METADATA,
                ErrorCode.DEFAULT))
    }

    override fun signOut(context: Context): Single<Boolean> =
            when {
                // With no device id there is nothing to log out, so false is returned without a
                // request.
                DeviceUtil.getDeviceId(context) != null ->
                    ClientlessManager.logout(AuthUtil.getRequestorId(),
                            DeviceUtil.getDeviceId(context)!!)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.newThread())
                            .map {
                                // Only a 204 counts as success. The MVPD header, the device
                                // storage and the cached authentication are then all cleared. The
                                // result is whatever the cache clear returns.
                                if (it.code == 204) { // No Content
                                    Rocket.removeGlobalHeader("DATG-MVPD")
                                    DeviceUtil.clearDeviceStorage(context)
                                    clearCurrentAuthentication(context)
                                } else {
                                    // Any other status, and any error from the call, gives false,
                                    // and nothing local is cleared.
                                    false
                                }
                            }
                            .onErrorReturn { false } // On error return false.
                else -> Single.just(false)
            }

    /**
     * The Boolean from clear() becomes the result of signOut after a successful logout.
     */
    private fun clearCurrentAuthentication(context: Context): Boolean {
        return KylnInternalStorage(AUTH_FILE_NAME, context).clear()
    }
}
