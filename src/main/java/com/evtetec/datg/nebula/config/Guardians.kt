/*
 * Holds the app-wide remote configuration and the user identity values (parent profile id, active
 * profile id, profile token, swId, oneId) in one singleton. `initialize` must run first: it stores
 * the application context and default shared preferences, installs global request headers and SWID
 * cookies, then fetches the configuration document and parses it into `configuration`. The
 * identity getters read lazily from a `KylnInternalStorage` file and cache the result in memory.
 * Each setter updates the cache and storage, then pushes the new value to its `BehaviorSubject`.
 * The many read-only properties at the end simply return sections of the parsed configuration, or
 * null until it exists.
 */
package com.evtetec.datg.nebula.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.evtetec.datg.drax.Optional
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.groot.track
import com.evtetec.datg.kyln.KylnInternalStorage
import com.evtetec.datg.nebula.config.model.Ads
import com.evtetec.datg.nebula.config.model.AnalyticSuite
import com.evtetec.datg.nebula.config.model.AppVersion
import com.evtetec.datg.nebula.config.model.Auth
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.config.model.Common
import com.evtetec.datg.nebula.config.model.Configuration
import com.evtetec.datg.nebula.config.model.ContinuousPlayback
import com.evtetec.datg.nebula.config.model.Games
import com.evtetec.datg.nebula.config.model.Init
import com.evtetec.datg.nebula.config.model.Layout
import com.evtetec.datg.nebula.config.model.Live
import com.evtetec.datg.nebula.config.model.Notification
import com.evtetec.datg.nebula.config.model.Onboarding
import com.evtetec.datg.nebula.config.model.OneId
import com.evtetec.datg.nebula.config.model.Profile
import com.evtetec.datg.nebula.config.model.Quiz
import com.evtetec.datg.nebula.config.model.Schedule
import com.evtetec.datg.nebula.config.model.Startup
import com.evtetec.datg.nebula.config.model.Stories
import com.evtetec.datg.nebula.config.model.TvChannels
import com.evtetec.datg.nebula.config.model.Update
import com.evtetec.datg.nebula.config.model.VideoPlayer
import com.evtetec.datg.nebula.config.model.WebService
import com.evtetec.datg.rocket.Response
import com.evtetec.datg.rocket.Rocket
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The short domains are used to remove the SWID cookie and as its domain attribute, while the full
 * URLs are the origins the cookie is added under; `initialize` and `setSwId` both rely on this
 * pairing.
 */
private const val GO_DOMAIN = "go.com"
private const val EDGE_DOMAIN = "edgedatg.com"
private const val SWID_KEY = "SWID"
private const val FULL_GO_DOMAIN = "https://www.go.com"
private const val FULL_EDGE_DOMAIN = "https://www.edgedatg.com"

/**
 * Allow the persistence of available configuration values to be used throughout the app.
 *
 * Access to the configuration can be done throughout the app by performing getter calls
 * like:
 *
 * "val currentVersion: String = Guardians.version!!"
 */
@SuppressLint("StaticFieldLeak")
object Guardians {
    /**
     * Stays null until the request started by `initialize` succeeds and its body parses, so every
     * configuration-derived property below returns null before that.
     */
    internal var configuration: com.evtetec.datg.nebula.config.model.Configuration? = null

    /**
     * Every persisted identity getter and setter returns null or only logs a warning while this is
     * null, so `initialize` has to run before any of them is useful.
     */
    var applicationContext: Context? = null
    /**
     * Each observer is really a `BehaviorSubject` exposed as a plain `Observable`; the setters
     * cast it back to emit. None is seeded, so subscribers receive nothing until the matching
     * setter first changes a value, then always the latest one.
     */
    @JvmStatic
    val swIdObserver: Observable<Optional<String>> = BehaviorSubject.create()
    @JvmStatic
    val oneIdObserver: Observable<Optional<String>> = BehaviorSubject.create()
    @JvmStatic
    val profileJwtObserver: Observable<Optional<String>> = BehaviorSubject.create()
    @JvmStatic
    val profileIdObserver: Observable<Optional<String>> = BehaviorSubject.create()
    @JvmStatic
    val parentProfileIdObserver: Observable<Optional<String>> = BehaviorSubject.create()

    /**
     * Resets only the configuration and context; the in-memory identity caches and
     * `sharedPreferences` are kept, so `oneId` can still answer after this call.
     */
    @JvmStatic
    fun clear() {
        configuration = null
        applicationContext = null
    }

    /**
     * `PERSISTENCE_FILE_NAME` names the `KylnInternalStorage` file shared by all identity keys
     * except oneId, which lives in the default shared preferences.
     */
    const val PERSISTENCE_FILE_NAME = ".datg_preference"
    const val PERSISTANCE_SHARED_PREFS_FILE_NAME = ".datg_shared_preferences"
    const val PERSISTENCE_KEY_ONE_ID = "datg_oneid"
    const val PERSISTENCE_KEY_PARENT_PROFILE_ID = "datg_parent_profile_id"
    const val PERSISTENCE_KEY_JWT_ID = "datg_profile_jwt"
    const val PERSISTENCE_KEY_LAST_USED_PROFILE_ID = "datg_active_profile_id"
    const val PERSISTENCE_KEY_SW_ID = "datg_swid"
    const val PERSISTENCE_KEY_LATEST_UPDATE_VERSION_CHECKED = "datg_latest_version"

    /**
     * A null cache means the value has not been loaded yet (or is absent), so the getters retry
     * storage on every read until a value is found.
     */
    private var oneIdCache: String? = null
    private var parentProfileIdCache: String? = null
    private var profileJwtCache: String? = null
    private var profileIdCache: String? = null
    private var swIdCache: String? = null
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Builds an id of the form "p" plus a random UUID, for example "p3f2b…". It persists the id
     * only when a context exists, so without one the id lives just in the caller's cache.
     */
    private fun generateParentProfileId(): String {
        val parentProfileId = "p${UUID.randomUUID()}"
        val context = applicationContext
        if (context != null) {
            val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)
            kyln.put(PERSISTENCE_KEY_PARENT_PROFILE_ID, parentProfileId)
        } else {
            Groot.warn(
                Guardians::class.java.simpleName,
                "Configuration context uninitialized, parentProfileId not saved in Kyln."
            )
        }

        return parentProfileId
    }

    /**
     * Resolution order is cache, then stored value, then a freshly generated id. The first read on
     * a new install therefore creates and saves a parent id.
     */
    @JvmStatic
    val parentProfileId: String?
        get() {
            val context: Context = applicationContext ?: return null

            if (parentProfileIdCache == null) {
                val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)
                parentProfileIdCache = kyln[PERSISTENCE_KEY_PARENT_PROFILE_ID, String::class.java] ?: generateParentProfileId()
            }

            return parentProfileIdCache
        }

    /**
     * When no profile was ever selected, this falls back to `parentProfileId`, which may generate
     * one. The fallback is only cached, not written under the last-used key.
     */
    @JvmStatic
    val profileId: String?
        get() {
            val context: Context = applicationContext ?: return null

            if (profileIdCache == null) {
                val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)
                profileIdCache = kyln[PERSISTENCE_KEY_LAST_USED_PROFILE_ID, String::class.java] ?: parentProfileId
            }

            return profileIdCache
        }

    /**
     * Has no fallback, so this stays null until `setProfileJwt` stores a token.
     */
    @JvmStatic
    val profileJwt: String?
        get() {
            val context: Context = applicationContext ?: return null

            if (profileJwtCache == null) {
                val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)
                profileJwtCache = kyln[PERSISTENCE_KEY_JWT_ID, String::class.java]
            }
            return profileJwtCache
        }

    /**
     * Read in `initialize` before the request to decide whether SWID cookies are set.
     */
    @JvmStatic
    val swId: String?
        get() {
            val context = applicationContext ?: return null

            if (swIdCache == null) {
                val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)
                swIdCache = kyln[PERSISTENCE_KEY_SW_ID, String::class.java]
            }
            return swIdCache
        }

    /**
     * Returns null both when the configuration is not loaded yet and when the name is not a key in
     * its web service map.
     */
    @JvmStatic
    fun getWebService(webService: String): WebService? = configuration?.webServices?.get(webService)


    /**
     * The context and preferences are set before anything else because the `swId` read below
     * depends on the context.
     */
    @JvmStatic
    fun initialize(context: Context, url: String, brand: Brand, deviceId: String, appVersion: String, osVersion: String? = null): Single<Response> {
        applicationContext = context.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        this.sharedPreferences = prefs
        // These headers are registered globally, so later requests made with Rocket carry them
        // too, not just the configuration request.
        Rocket.addGlobalHeader("User-Agent", Rocket.getDefaultUserAgent(context.packageName, appVersion))
        Rocket.addGlobalHeader("DATG-USERTZ", timeZoneOffset())

        if (!osVersion.isNullOrEmpty()) {
            Rocket.addGlobalHeader("osversion", osVersion)
        }

        // Any old SWID cookies are cleared first so that only the stored value is sent on both
        // domains, including with the configuration request.
        swId?.let {
            Rocket.removeCookie(SWID_KEY, GO_DOMAIN)
            Rocket.removeCookie(SWID_KEY, EDGE_DOMAIN)
            Rocket.addCookie(FULL_GO_DOMAIN, "$SWID_KEY=$it; domain=.$GO_DOMAIN")
            Rocket.addCookie(FULL_EDGE_DOMAIN, "$SWID_KEY=$it; domain=.$EDGE_DOMAIN")
        }

        // A body that fails to parse as JSON throws inside `map`, so the returned `Single` errors
        // and `configuration` keeps its previous value. Errors are routed through
        // `handleApiError`.
        return Rocket.get(url).create().track().map {
            // Without a stored swId, drop any SWID cookies.
            if (swId == null) {
                Rocket.removeCookie(SWID_KEY, GO_DOMAIN)
                Rocket.removeCookie(SWID_KEY, EDGE_DOMAIN)
            }
            configuration = Configuration(JSONObject(it.stringBody), brand, deviceId, appVersion)
            it
        }.handleApiError(Component.CONFIGURATION_MANAGER, Element.CONFIG_INITIALIZATION)
    }

    /**
     * Throws `Oops` when the configuration or context is missing. A required update is reported on
     * every call whenever the current version is not compatible with the required one.
     */
    @JvmStatic
    @Throws(Oops::class)
    fun isUpdateAvailable(): Update {
        val requiredVersion = appVersion?.required ?: throw Oops("Required version is null", IllegalStateException(), Component.CONFIGURATION_MANAGER, Element.STARTUP_UPDATE_AVAILABLE, ErrorCode.DEFAULT)
        val currentVersion = version ?: throw Oops("Current version is null", IllegalStateException(), Component.CONFIGURATION_MANAGER, Element.STARTUP_UPDATE_AVAILABLE, ErrorCode.DEFAULT)
        val optionalVersion = appVersion?.latest ?: throw Oops("Optional version is null", IllegalStateException(), Component.CONFIGURATION_MANAGER, Element.STARTUP_UPDATE_AVAILABLE, ErrorCode.DEFAULT)

        val context = applicationContext ?: throw Oops("Context is null", IllegalStateException(), Component.CONFIGURATION_MANAGER, Element.STARTUP_UPDATE_AVAILABLE, ErrorCode.DEFAULT)
        val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)
        val lastUsedOptionalVersion = kyln[PERSISTENCE_KEY_LATEST_UPDATE_VERSION_CHECKED, String::class.java]

        // Handle required version.
        var isRequired: Boolean = !currentVersion.isVersionCompatibleWith(requiredVersion)

        // Handle optional version.
        var isOptional = false
        // The latest version is stored before it is compared, so each distinct latest version can
        // flag an optional update only once. For example, the first check of "5.2" may return
        // true, and later checks of "5.2" always return false until the latest value changes.
        if (optionalVersion != lastUsedOptionalVersion) {
            kyln.put(PERSISTENCE_KEY_LATEST_UPDATE_VERSION_CHECKED, optionalVersion)
            isOptional = !currentVersion.isVersionCompatibleWith(optionalVersion)
        }

        return Update(isOptional, isRequired)
    }

    /**
     * The formatter uses the device's default time zone, not the calendar's, so the result is the
     * device's current offset in "Z" form, for example "-0500". The GMT calendar only provides the
     * current instant.
     */
    @JvmStatic
    internal fun timeZoneOffset(): String {
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
        val formatter: DateFormat = SimpleDateFormat("Z", Locale.getDefault())
        return formatter.format(calendar.time)
    }

    /**
     * A real change resets the active profile to the new parent and clears the token before
     * persisting and emitting the parent id. Subscribers therefore see the profile and token
     * events before the parent event.
     */
    @JvmStatic
    fun setParentProfileId(parentProfileId: String?) {
        applicationContext?.let { context ->
            if (parentProfileIdCache != parentProfileId) {
                parentProfileIdCache = parentProfileId
                setProfileId(parentProfileIdCache)
                setProfileJwt(null)
                updateKyln(PERSISTENCE_KEY_PARENT_PROFILE_ID, parentProfileIdCache, context)
                (parentProfileIdObserver as? BehaviorSubject<Optional<String>>)?.onNext(Optional.fromNullable(parentProfileIdCache))
            }
        } ?: Groot.warn(Guardians::class.java.simpleName, "Error setting parentProfileId, Guardians's context is null.")
    }


    /**
     * Passing an equal value is a no-op, so no duplicate emission or write happens.
     */
    @JvmStatic
    fun setProfileId(profileId: String?) {
        applicationContext?.let { context ->
            if (profileIdCache != profileId) {
                profileIdCache = profileId
                updateKyln(PERSISTENCE_KEY_LAST_USED_PROFILE_ID, profileIdCache, context)
                (profileIdObserver as? BehaviorSubject<Optional<String>>)?.onNext(Optional.fromNullable(profileIdCache))
            }
        } ?: Groot.warn(Guardians::class.java.simpleName, "Error setting profileId, Guardians's context is null.")
    }


    /**
     * Setting null removes the stored token through `updateKyln` instead of storing an empty
     * value.
     */
    @JvmStatic
    fun setProfileJwt(profileJwt: String?) {
        applicationContext?.let { context ->
            if (profileJwtCache != profileJwt) {
                profileJwtCache = profileJwt
                updateKyln(PERSISTENCE_KEY_JWT_ID, profileJwtCache, context)
                (profileJwtObserver as? BehaviorSubject<Optional<String>>)?.onNext(Optional.fromNullable(profileJwtCache))
            }
        } ?: Groot.warn(Guardians::class.java.simpleName, "Error setting profileJwt, Guardians's context is null.")
    }


    /**
     * Cookies are always removed on a change and are re-added only for a non-null id, so
     * `setSwId(null)` leaves no SWID cookie on either domain.
     */
    @JvmStatic
    fun setSwId(swId: String?) {
        applicationContext?.let { context ->
            if (swIdCache != swId) {
                swIdCache = swId
                Rocket.removeCookie(SWID_KEY, GO_DOMAIN)
                Rocket.removeCookie(SWID_KEY, EDGE_DOMAIN)
                swId?.let {
                    Rocket.addCookie(FULL_GO_DOMAIN, "$SWID_KEY=$it; domain=.$GO_DOMAIN")
                    Rocket.addCookie(FULL_EDGE_DOMAIN, "$SWID_KEY=$it; domain=.$EDGE_DOMAIN")
                }
                updateKyln(PERSISTENCE_KEY_SW_ID, swIdCache, context)
                (swIdObserver as? BehaviorSubject<Optional<String>>)?.onNext(Optional.fromNullable(swIdCache))
            }
        } ?: Groot.warn(Guardians::class.java.simpleName, "Error setting SwId, Guardians's context is null.")
    }


    /**
     * Maps a null value to removal, so a later getter read finds nothing and, for the profile id,
     * falls back to the parent id.
     */
    private fun updateKyln(key: String, value: String?, context: Context) {
        val kyln = KylnInternalStorage(PERSISTENCE_FILE_NAME, context)

        if (value != null) {
            kyln.put(key, value)
        } else {
            kyln.remove(key)
        }
    }


    /**
     * The shared preferences value wins over the cache. The cache only answers when preferences
     * are unset, for example before `initialize` runs.
     */
    @JvmStatic
    val oneId: String?
        get() = sharedPreferences?.getString(PERSISTENCE_KEY_ONE_ID, null) ?: oneIdCache

    /**
     * Unlike the other setters, this one needs no context and still updates the cache and observer
     * when preferences are not yet initialized.
     */
    @JvmStatic
    fun setOneId(oneId: String?) {
        if (oneIdCache != oneId) {
            oneIdCache = oneId
            sharedPreferences?.edit()?.putString(PERSISTENCE_KEY_ONE_ID, oneIdCache)?.apply()
            (oneIdObserver as? BehaviorSubject<Optional<String>>)?.onNext(Optional.fromNullable(oneIdCache))
        }

    }


    /**
     * True only after a successful `initialize` response has been parsed, and false again after
     * `clear`.
     */
    val isConfigured: Boolean
        @JvmStatic get() = configuration != null

    /**
     * Ads, continuous playback and live are nested under the video player section, so each is null
     * whenever that section is absent.
     */
    val ads: Ads?
        get() = videoPlayer?.ads

    val analytics: Map<String, AnalyticSuite>?
        get() = configuration?.analytics

    val appVersion: AppVersion?
        get() = configuration?.appVersion

    val auth: Auth?
        get() = configuration?.auth

    val brand: Brand?
        get() = configuration?.brand

    val common: Common?
        get() = configuration?.common

    val continuousPlayback: ContinuousPlayback?
        get() = videoPlayer?.continuousPlayback

    /**
     * Writes into the parsed configuration, so setting a device id before the configuration loads
     * does nothing.
     */
    var device: String?
        get() = configuration?.deviceId
        set(value) {
            configuration?.deviceId = value
        }

    val games: Games?
        get() = configuration?.games

    val init: Init?
        get() = configuration?.init

    val layouts: Map<String, Layout>?
        get() = configuration?.layouts

    val live: Live?
        get() = videoPlayer?.live

    val notifications: List<Notification>?
        get() = configuration?.notifications

    val onboarding: Onboarding?
        get() = configuration?.onboarding

    val oneIdConfiguration: OneId?
        get() = configuration?.oneId

    val profile: Profile?
        get() = configuration?.profile

    val quiz: Quiz?
        get() = configuration?.quiz

    val schedule: Schedule?
        get() = configuration?.schedule

    val startup: Startup?
        get() = configuration?.startup

    val stories: Stories?
        get() = configuration?.stories

    val supportedTiles: List<String>?
        get() = configuration?.supportedTiles

    val tvChannels: TvChannels?
        get() = configuration?.tvChannels

    val version: String?
        get() = configuration?.version

    val videoPlayer: VideoPlayer?
        get() = configuration?.videoPlayer

    val watchAndPlay: Quiz?
        get() = configuration?.quiz
}
