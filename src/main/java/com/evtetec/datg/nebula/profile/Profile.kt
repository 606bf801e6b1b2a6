package com.evtetec.datg.nebula.profile

import android.content.Context
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.groot.track
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.authorizationHeader
import com.evtetec.datg.nebula.config.build
import com.evtetec.datg.nebula.config.configurationGuard
import com.evtetec.datg.nebula.config.getDeviceId
import com.evtetec.datg.nebula.config.handleApiError
import com.evtetec.datg.nebula.config.handleProfile403
import com.evtetec.datg.nebula.profile.model.AnonymousBind
import com.evtetec.datg.nebula.profile.model.Device
import com.evtetec.datg.nebula.profile.model.NotificationPreference
import com.evtetec.datg.nebula.profile.model.ProfilePreference
import com.evtetec.datg.nebula.profile.model.RewardsPreference
import com.evtetec.datg.nebula.profile.model.User
import com.evtetec.datg.nebula.profile.model.UserList
import com.evtetec.datg.nebula.profile.model.UserProfile
import com.evtetec.datg.nebula.profile.param.ProfileParams
import com.evtetec.datg.nebula.profile.param.ProfileParams.Operation
import com.evtetec.datg.rocket.Response
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.rocket.json
import com.evtetec.datg.rocket.model
import io.reactivex.Single

/**
 * <p>
 * Get and update the current profile.
 * </p>
 * <p>
 * Requests made through createProfileRequest fail with an [Oops] when no profile JWT
 * is set in [Guardians].
 * [checkProfile] returns the stored profile JWT, or requests a new one through an
 * anonymous bind with the parent profile ID from storage and saves it.
 * </p>
 */
object Profile {

    /**
     * Callback to intercept an error.
     * Callback has two arguments: retry #,
     * and the throwable object
     *
     * The returned Single decides about the retry.
     * If it ends with `onError`, the call chain will be aborted with that error.
     *
     * If nonnull, errors of profile requests *will* be intercepted and this callback *must* return a valid single
     * This callback must abort retries itself.
     */
    var errorInterceptor: ((Int, Throwable) -> Single<*>)? = null

    internal val COMPONENT = Component.NEBULA_PROFILE

    /******* Bind Device endpoint ********************************************/

    /**
     * Bind profile device.
     */
    @JvmStatic
    fun bindDevice(params: ProfileParams, context: Context): Single<Response> {
        // A new Device is built from context on every call, replacing any value the caller set.
        params.device = Device.createDevice(context)
        // The operation has to be set before createProfileRequest, which takes the web service key
        // and element from it.
        params.operation = Operation.DEVICE_BIND

        return createProfileRequest(params)
    }

    /******* Bind MVPD endpoints *********************************************/

    /**
     * Perform an MVPD bind
     */
    @JvmStatic
    fun bindMvpd(params: ProfileParams): Single<Response>
        = params.apply { operation = Operation.MVPD_BIND }
            .let { createProfileRequest(it) }

    /**
     * Perform a profile bind.
     *
     * This will internally provide the stored profile ID and the brand ID needed for the endpoint.
     */
    @JvmStatic
    fun bindProfile(): Single<Response> {
        val params = ProfileParams(Guardians.profileId)
        params.operation = ProfileParams.Operation.BIND_PROFILE
        params.brandId = Guardians.brand?.id
        val webserviceKey = params.operation.webserviceKey
        val webService = Guardians.getWebService(webserviceKey)
        val element = params.operation.element

        // Unlike createProfileRequest, this needs no profile JWT, sends no authorization header,
        // and bypasses handleProfile403 and errorInterceptor.
        return webService.configurationGuard(params, COMPONENT, element)
            ?: Rocket.build(params, webService!!, false)
                .create()
                .track()
                .handleApiError(COMPONENT, element)
    }

    /**
     * A stored JWT is returned without any request. Otherwise an anonymous bind is made with
     * parentProfileId, and its JWT is stored.
     */
    @JvmStatic
    fun checkProfile(): Single<String> = Guardians.profileJwt?.let {
        Single.just(it)
    } ?: Single.fromCallable {
                // With no parentProfileId in storage the chain fails with an Oops at
                // STARTUP_PROFILE_CHECK, and no bind is requested.
                Guardians.parentProfileId ?: run {
                    throw Oops(
                        "ProfileId is not found in storage",
                        IllegalStateException(),
                        Component.NEBULA_PROFILE,
                        Element.STARTUP_PROFILE_CHECK,
                        ErrorCode.DEFAULT
                    )
                }
            }
            .flatMap { requestAnonymousBind(ProfileParams(it)) }
            .map { anonymousBind ->
                anonymousBind.jwt?.let {
                    // The JWT is stored before it is returned, so later calls here and in
                    // createProfileRequest use it without another bind.
                    Guardians.profileJwt = it
                }
                // A bind response without a JWT fails instead of yielding null; nothing is stored
                // in that case.
                anonymousBind.jwt ?: throw Oops(
                    "JWT is null",
                    null,
                    Component.NEBULA_PROFILE,
                    Element.STARTUP_PROFILE_CHECK,
                    ErrorCode.DEFAULT
                )
            }

    @JvmStatic
    fun createProfile(params: ProfileParams): Single<User>
        = createProfileRequest(params.apply { operation = Operation.CREATE_PROFILE })
            .model(User::class.java)

    /**
     * Generic profile request creator.
     *
     * Fails when no profile JWT is set; otherwise adds brand, device and OneID
     * to the params and sends an authorized request.
     */
    private fun createProfileRequest(params: ProfileParams): Single<Response> {
        val profileJwt = Guardians.profileJwt

        // Without a profile JWT no request is built; the caller gets an INVALID_PARAMS Oops tagged
        // with the operation's element.
        return if (profileJwt === null) {
            Single.error(Oops(
                "Profile Jwt is not set on the Configuration Manager",
                IllegalArgumentException(),
                COMPONENT,
                params.operation.element,
                ErrorCode.INVALID_PARAMS
            ))
        } else {
            // Brand and device always overwrite whatever the caller put in params.
            params.brandId = Guardians.brand?.id
            params.deviceId = Guardians.device

            // oneId replaces profileId only when it is set; otherwise the caller's profileId is
            // kept.
            if (Guardians.oneId != null) {
                params.profileId = Guardians.oneId
            }

            val webserviceKey = params.operation.webserviceKey
            val webService = Guardians.getWebService(webserviceKey)
            val element = params.operation.element

            // A non-null value from configurationGuard is returned instead of building a request.
            // interceptErrors is applied after handleApiError and handleProfile403, so the
            // interceptor sees errors as those handlers leave them.
            webService.configurationGuard(params, COMPONENT, element)
                ?: Rocket.build(params, webService!!, false)
                    .authorizationHeader()
                    .create()
                    .track()
                    .handleApiError(COMPONENT, element)
                    .handleProfile403()
                    .interceptErrors(errorInterceptor)
        }
    }

    /**
     * Perform an MVPD delete
     */
    @JvmStatic
    fun deleteMvpd(params: ProfileParams) = params.apply {
        operation = Operation.MVPD_DELETE
    }.let { createProfileRequest(it) }

    @JvmStatic
    fun deleteProfile(params: ProfileParams) = createProfileRequest(params.apply {
        operation = Operation.DELETE_PROFILE
    })

    /******* Edit Profile endpoint *******************************************/
    @JvmStatic
    fun editProfile(params: ProfileParams) = createProfileRequest(params.apply {
        operation = Operation.EDIT_PROFILE
    })

    /******* Get Profiles endpoint *******************************************/
    /**
     * Get profiles.
     * @return Single containing UserList
     */
    @JvmStatic
    fun getProfiles(params: ProfileParams)
        = params.apply {
            operation = Operation.GET_PROFILES
            // createProfileRequest replaces this with Guardians.oneId whenever oneId is set.
            profileId = Guardians.parentProfileId
        }.let { createProfileRequest(it).model(UserList::class.java) }

    /**
     * Request an anonymous bind
     *
     * Fills in the brand ID and operation, calls the anonymousbind
     * endpoint and passes the response to the model.
     *
     * @param params Parameter requirements for the endpoint.
     * @return anonymousbind model from the endpoint.
     */
    @JvmStatic
    fun requestAnonymousBind(params: ProfileParams): Single<AnonymousBind> {
        params.brandId = Guardians.brand?.id
        params.operation = ProfileParams.Operation.ANONYMOUS_BIND
        val webserviceKey = params.operation.webserviceKey
        val webService = Guardians.getWebService(webserviceKey)

        val component = COMPONENT
        val element = Element.ANONYMOUS_BIND

        // No JWT is needed here, which lets checkProfile obtain the first one. The element is
        // always ANONYMOUS_BIND, whatever the operation's own element is.
        return webService.configurationGuard<AnonymousBind>(params, component, element)
            ?.map { it }
            ?: Rocket.build(params, webService!!)
                .create()
                .track()
                .model(AnonymousBind::class.java)
                .handleApiError(component, element)
                .handleProfile403()
    }

    /******* Reset Pin endpoint **********************************************/

    @JvmStatic
    fun resetPin(params: ProfileParams)
        = params.apply { operation = ProfileParams.Operation.RESET_PIN }
            .let { createProfileRequest(it) }

    /******* Validate Device endpoint **************************************/
    /**
     * Validate a profile's device to see if it has already been bound.
     */
    @JvmStatic
    fun validateDevice(params: ProfileParams, context: Context): Single<Response> {
        // The device ID always comes from context, replacing any caller value.
        params.profileDeviceId = context.getDeviceId()
        params.operation = ProfileParams.Operation.VALIDATE_DEVICE

        return createProfileRequest(params)
    }

    /**
     * Calls the validator endpoint
     */
    @JvmStatic
    fun validator(params: ProfileParams) = createProfileRequest(params.apply {
        operation = Operation.VALIDATOR
    })

    /******* Interface methods ***********************************************/

    /**
     * Generic Add Function
     */
    fun add(operation: Operation, params: ProfileParams): Single<Response> =
        when (operation) {
            // Only these operations send a request. Any other one fails with an INVALID_PARAMS
            // Oops, and params are left unchanged.
            Operation.ADD_VIDEO_TO_WATCHLIST,
            Operation.ADD_FAVORITE_SHOW,
            Operation.ADD_FAVORITE_SHOWS,
            Operation.ADD_VIDEO_TO_HISTORY,
            Operation.ADD_TO_SEARCH_HISTORY -> createProfileRequest(params.apply { this.operation = operation })

            else -> Single.error(
                Oops("Not a valid operation.",
                                              IllegalArgumentException(),
                                              COMPONENT,
                                              operation.element,
                                              ErrorCode.INVALID_PARAMS)
            )
        }

    /******* Preferences endpoints *********************************/

    /**
     * Add preference entitlement
     */
    fun addPreference(params: ProfilePreferenceParams)
        = params.apply {
            operation = ProfileParams.Operation.ADD_TO_PREFERENCES
        }.let { createProfileRequest(it) }

    /**
     * Generic Clear Function
     */
    fun clear(operation: Operation, params: ProfileParams): Single<Response> =
            when (operation) {
                // As in add, an operation outside this list fails without a request and leaves
                // params unchanged.
                Operation.CLEAR_FAVORITES,
                Operation.CLEAR_HISTORY,
                Operation.CLEAR_SEARCH_HISTORY -> createProfileRequest(params.apply { this.operation = operation })
                else -> Single.error(
                    Oops("Not a valid operation.",
                                         IllegalArgumentException(),
                                         COMPONENT,
                                         operation.element,
                                         ErrorCode.INVALID_PARAMS)
                )
            }

    /******* User points endpoint *********************************************/

    /**
     * Get the # of points the user earned yesterday
     */
    fun getUserPointsEarnedYesterday(params: ProfileParams): Single<Long> =
        params.apply {
            operation = ProfileParams.Operation.GET_USER_POINTS_EARNED_YESTERDAY
        }.let { createProfileRequest(it) }
            .json()
            .map {
                // If the "yesterdayPointsEarned" key is missing, getLong throws.
                it.getLong("yesterdayPointsEarned")
            }

    fun get(operation: Operation, params: ProfileParams): Single<UserProfile> =
        when (operation) {
            // Any other operation fails with INVALID_PARAMS before a request or model parsing.
            Operation.GET_HISTORY,
            Operation.GET_FAVORITES,
            Operation.GET_VIDEO_PROGRESS,
            Operation.GET_WATCHLIST -> createProfileRequest(params.apply {
                this.operation = operation
            }).model(UserProfile::class.java)
            else -> Single.error(
                Oops("Not a valid operation.",
                                     IllegalArgumentException(),
                                     COMPONENT,
                                     operation.element,
                                     ErrorCode.INVALID_PARAMS)
            )
        }

    fun getPreference(params: ProfilePreferenceParams): Single<ProfilePreference>
        = params.apply {
            operation = ProfileParams.Operation.GET_PREFERENCE
        }.let { createProfileRequest(it) }
            .json()
            .map { json ->
                json.getJSONArray("preferences").getJSONObject(0).let {
                    // The model class follows the requested params.type, not the entry's own
                    // "type" field.
                    when(params.type) {
                        PreferenceType.NOTIFICATION -> NotificationPreference(it)
                        PreferenceType.REWARDS -> RewardsPreference(it)
                    }
                }
            }

    fun getPreferenceList(params: ProfileParams): Single<List<ProfilePreference>>
        = params.apply {
            operation = ProfileParams.Operation.GET_PREFERENCE_LIST
        }.let { createProfileRequest(it) }
            .json()
            .map { json ->
                val preferences = ArrayList<ProfilePreference>()

                json.getJSONArray("preferences")
                    ?.let { JsonUtils.iterateJsonObjects(it) }
                    ?.forEach {
                    // Unlike getPreference, each entry's class comes from its own "type" field.
                    val moduleType = PreferenceType.getModuleType(
                            it.getString("type")
                    )
                    // An entry whose module type is neither NOTIFICATION nor REWARDS adds nothing
                    // to the list.
                    when (moduleType) {
                        PreferenceType.NOTIFICATION -> preferences.add(NotificationPreference(it))
                        PreferenceType.REWARDS -> preferences.add(RewardsPreference(it))
                    }
                }
                return@q preferences
            }

    fun remove(operation: Operation, params: ProfileParams): Single<Response> =
            when (operation) {
                // An operation outside this list fails without a request and leaves params
                // unchanged.
                Operation.REMOVE_VIDEO_FROM_WATCHLIST,
                Operation.REMOVE_FAVORITE_SHOW,
                Operation.REMOVE_VIDEO_FROM_HISTORY -> createProfileRequest(params.apply { this.operation = operation })
                else -> Single.error(
                    Oops("Not a valid operation.",
                        IllegalArgumentException(),
                        COMPONENT,
                        operation.element,
                        ErrorCode.INVALID_PARAMS)
                )
            }

    /******* Internal convenience methods ***********************************/

    /**
     * Retries through the interceptor when one is set; the counter is the retry number.
     */
    private fun <T> Single<T>.interceptErrors(interceptor: ((Int, Throwable) -> Single<*>)?): Single<T> {
        // With no interceptor the request is returned as is, so its errors reach the subscriber
        // without retries.
        if (interceptor != null) {
            return retryWhen { errors ->
                var counter = 0
                // counter++ hands over the value before incrementing, so the first error reaches
                // the interceptor with 0, the next with 1, and so on. Per the errorInterceptor
                // contract, the interceptor itself has to end the retries.
                errors.flatMapSingle { t -> interceptor(counter++, t) }
            }
        }
        return this
    }

}
