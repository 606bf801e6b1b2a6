/*
 * Builds a typed view of one brand's configuration from a JSON document and carries it between
 * Android components as a Parcelable. The JSON constructor picks the object keyed by the brand id
 * and fills each section only when its key is found there, while web services come from the
 * document root. Any exception during parsing is logged, and fields set before the failure keep
 * their values. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, and equals, hashCode, toString and both parcel methods cover the same 23 fields, so a
 * field added to one must be added to all.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils.jsonArray
import com.evtetec.datg.drax.JsonUtils.jsonObject
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.toStringList
import org.json.JSONObject

/**
 * Object model for configuration JSON
 */
open class Configuration : Parcelable {

    /**
     * Keyed by each key under the brand's "analytics" object; a key is stored only when jsonObject
     * returns an object for its value.
     */
    var analytics: Map<String, AnalyticSuite>? = null
        private set

    /**
     * Taken from the constructor argument, not from JSON; its id selects which top-level JSON
     * object holds the brand sections.
     */
    var brand: Brand = Brand.UNKNOWN
        internal set

    var auth: Auth? = null
        private set
    var profile: Profile? = null
        private set

    var videoPlayer: VideoPlayer? = null
        private set

    var notifications: List<Notification>? = null
        private set

    var webServices: Map<String, WebService>? = null
        private set

    var games: Games? = null
        private set

    var quiz: Quiz? = null
        private set

    var watchAndPlay: WatchAndPlay? = null
        private set

    var common: Common? = null
        private set

    var init: Init? = null
        private set

    var appVersion: AppVersion? = null
        private set

    var layouts: Map<String, Layout>? = null
        private set

    var oneId: OneId? = null
        private set

    /**
     * Taken from the constructor argument, like deviceId, rather than read from the JSON.
     */
    var version: String? = null
        internal set

    /**
     * Unlike most fields this one, schedule and startup have public setters, so callers can
     * replace them after parsing.
     */
    var deviceId: String? = null

    var schedule: Schedule? = null

    var startup: Startup? = null

    var tvChannels: TvChannels? = null
        private set

    /**
     * Built from the brand's "supportedTiles" array through toStringList.
     */
    var supportedTiles: List<String>? = null
        private set

    var stories: Stories? = null
        private set

    var onboarding: Onboarding? = null
        private set


    /**
     * Brand, deviceId and version are assigned first inside the try, so they survive a later parse
     * failure. For example, with brand id "abc", the document {"abc": {"init": {...}},
     * "webservices": {...}} yields init from abc.init and webServices from the root.
     */
    constructor(json: JSONObject, brand: Brand = Brand.UNKNOWN, deviceId: String, version: String) {
        try {
            this.brand = brand
            this.deviceId = deviceId
            this.version = version
            (jsonObject(json, brand.id))?.run {
                jsonObject(this, KEY_INIT)?.also {
                    init = Init(it)
                }
                jsonObject(this, KEY_AUTH)?.also {
                    auth = Auth(it)
                }
                jsonObject(this, KEY_PROFILE)?.also {
                    profile = Profile(it)
                }
                jsonObject(this, KEY_VIDEO_PLAYER)?.also {
                    videoPlayer = VideoPlayer(it)
                }
                jsonObject(this, KEY_GAMES)?.also {
                    games = Games(it)
                }
                jsonObject(this, KEY_QUIZ)?.also {
                    quiz = Quiz(it)
                }
                jsonObject(this, KEY_WATCH_AND_PLAY)?.also {
                    watchAndPlay = WatchAndPlay(it)
                }
                jsonObject(this, KEY_APP_VERSION)?.also {
                    appVersion = AppVersion(it)
                }
                jsonObject(this, KEY_COMMON)?.also {
                    common = Common(it)
                }
                jsonObject(this, KEY_ONE_ID)?.also {
                    oneId = OneId(it)
                }
                jsonObject(this, KEY_SCHEDULE)?.also {
                    schedule = Schedule(it)
                }
                jsonObject(this, KEY_STARTUP)?.also {
                    startup = Startup(it)
                }
                jsonObject(this, KEY_TV_CHANNELS)?.also {
                    tvChannels = TvChannels(it)
                }
                jsonArray(this, KEY_SUPPORTED_TILES)?.also {
                    supportedTiles = it.toStringList()
                }
                jsonObject(this, KEY_STORIES)?.also {
                    stories = Stories(it)
                }
                jsonObject(this, KEY_ONBOARDING)?.also {
                    onboarding = Onboarding(it)
                }
                // The list is assigned before the loop and each element is cast to JSONObject. A
                // non-object element throws, the catch logs it, and the list keeps the elements
                // added so far, while layouts, analytics and webServices stay null.
                jsonArray(this, KEY_NOTIFICATIONS)?.also {
                    val count: Int = it.length()
                    notifications = ArrayList()
                    var i = 0
                    while (i < count) {
                        (notifications as ArrayList<Notification>).add(Notification(it[i] as JSONObject))
                        i++
                    }
                }
                // The map is presized to the key count; a key whose value jsonObject does not
                // return as an object is skipped, so the map can end up smaller than count.
                jsonObject(this, KEY_LAYOUTS)?.also {
                    val count = it.length()
                    layouts = HashMap(count)
                    val iterator: Iterator<String> = it.keys()
                    while (iterator.hasNext()) {
                        val jsonKey: String = iterator.next()
                        jsonObject(it, jsonKey)?.apply {
                            val layout = Layout(this)
                            (layouts as HashMap<String, Layout>)[jsonKey] = layout
                        }
                    }
                }
                jsonObject(this, KEY_ANALYTICS)?.also {
                    val count = it.length()
                    analytics = HashMap(count)
                    val iterator = it.keys()
                    var suite: AnalyticSuite
                    while (iterator.hasNext()) {
                        val jsonKey = iterator.next()
                        jsonObject(it, jsonKey)?.run {
                            suite = AnalyticSuite(this)
                            (analytics as HashMap<String, AnalyticSuite>)[jsonKey] = suite
                        }
                    }
                }
            }
            // Web services are read from the root document, not from the brand's object, so every
            // brand shares the same set.
            val webservicesJson = jsonObject(json, KEY_WEB_SERVICES)
            // Only assigned once fully parsed, so a failure leaves webServices null
            var services: HashMap<String, WebService>? = null
            // An absent or empty object leaves webServices null rather than an empty map.
            if (webservicesJson != null && webservicesJson.length() >= 1) {
                val count = webservicesJson.length()
                services = HashMap(count)
                val iterator: Iterator<String> = webservicesJson.keys()
                while (iterator.hasNext()) {
                    val jsonKey = iterator.next()
                    // getJSONObject throws JSONException when the value is not an object, which
                    // abandons the whole map through the catch below.
                    val serviceJson: JSONObject = webservicesJson.getJSONObject(jsonKey)
                    val webService = WebService(serviceJson)
                    // The service name comes from its key, e.g. key "auth" gives a WebService
                    // whose name is "auth".
                    webService.name = jsonKey
                    services[jsonKey] = webService
                }
            }
            webServices = services
        } catch (e: Exception) {
            Groot.error("Configuration", "Error parsing Configuration: $e")
        }
    }

    /**
     * Comparing javaClass means an instance of a subclass never equals a plain Configuration,
     * which keeps equals symmetric for this open class. Maps compare by content, so a HashMap
     * built from JSON equals a LinkedHashMap read from a Parcel with the same entries.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }

        other as Configuration

        if (analytics != other.analytics) {
            return false
        }
        if (init != other.init) {
            return false
        }
        if (auth != other.auth) {
            return false
        }
        if (profile != other.profile) {
            return false
        }
        if (videoPlayer != other.videoPlayer) {
            return false
        }
        if (games != other.games) {
            return false
        }
        if (quiz != other.quiz) {
            return false
        }
        if (watchAndPlay != other.watchAndPlay) {
            return false
        }
        if (common != other.common) {
            return false
        }
        if (notifications != other.notifications) {
            return false
        }
        if (appVersion != other.appVersion) {
            return false
        }
        if (layouts != other.layouts) {
            return false
        }
        if (oneId != other.oneId) {
            return false
        }
        if (webServices != other.webServices) {
            return false
        }
        if (version != other.version) {
            return false
        }
        if (brand != other.brand) {
            return false
        }
        if (deviceId != other.deviceId) {
            return false
        }
        if (schedule != other.schedule) {
            return false
        }
        if (startup != other.startup) {
            return false
        }
        if (tvChannels != other.tvChannels) {
            return false
        }
        if (supportedTiles != other.supportedTiles) {
            return false
        }
        if (stories != other.stories) {
            return false
        }
        if (onboarding != other.onboarding) {
            return false
        }

        return true
    }

    /**
     * Mixes the same fields equals compares, each multiplied into a 31-based chain with null
     * counted as 0. If only brand is non-null, the result is brand.hashCode() times 31^7 with Int
     * overflow wrapping, since seven fields follow it.
     */
    override fun hashCode(): Int {
        var result = analytics?.hashCode() ?: 0
        result = 31 * result + (init?.hashCode() ?: 0)
        result = 31 * result + (auth?.hashCode() ?: 0)
        result = 31 * result + (profile?.hashCode() ?: 0)
        result = 31 * result + (videoPlayer?.hashCode() ?: 0)
        result = 31 * result + (games?.hashCode() ?: 0)
        result = 31 * result + (quiz?.hashCode() ?: 0)
        result = 31 * result + (watchAndPlay?.hashCode() ?: 0)
        result = 31 * result + (common?.hashCode() ?: 0)
        result = 31 * result + (notifications?.hashCode() ?: 0)
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        result = 31 * result + (layouts?.hashCode() ?: 0)
        result = 31 * result + (oneId?.hashCode() ?: 0)
        result = 31 * result + (webServices?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        result = 31 * result + brand.hashCode()
        result = 31 * result + (deviceId?.hashCode() ?: 0)
        result = 31 * result + (schedule?.hashCode() ?: 0)
        result = 31 * result + (startup?.hashCode() ?: 0)
        result = 31 * result + (tvChannels?.hashCode() ?: 0)
        result = 31 * result + (supportedTiles?.hashCode() ?: 0)
        result = 31 * result + (stories?.hashCode() ?: 0)
        result = 31 * result + (onboarding?.hashCode() ?: 0)

        return result
    }

    /**
     * Lists every field in the order equals checks them; nested sections render through their own
     * toString.
     */
    override fun toString(): String {
        return "Configuration(" +
            "analytics=$analytics, " +
            "init=$init, " +
            "auth=$auth, " +
            "profile=$profile, " +
            "videoPlayer=$videoPlayer, " +
            "games=$games, " +
            "quiz=$quiz, " +
            "watchAndPlay=$watchAndPlay, " +
            "common=$common, " +
            "notifications=$notifications, " +
            "appVersion=$appVersion, " +
            "layouts=$layouts, " +
            "oneId=$oneId, " +
            "webServices=$webServices, " +
            "version=$version, " +
            "brand=$brand, " +
            "deviceId=$deviceId, " +
            "schedule=$schedule, " +
            "startup=$startup, " +
            "tvChannels=$tvChannels, " +
            "supportedTiles=$supportedTiles, " +
            "stories=$stories, " +
            "onboarding=$onboarding" +
            ")"
    }

    // Parcelable

    constructor(source: Parcel) {
        // Each nullable section is preceded by a byte, and only 1 means a value follows; any other
        // byte leaves the field null. Reads must follow writeToParcel's order exactly, or every
        // later field is read from the wrong bytes.
        var len: Int
        if (source.readByte() == 1.toByte()) {  // map
            // linkedMapOf keeps the entries in the order they were read from the Parcel.
            analytics = linkedMapOf()
            source.readMap(analytics!!, AnalyticSuite::class.java.classLoader)
        }
        init = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Init>(Init::class.java.classLoader)
        } else null
        auth = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Auth>(Auth::class.java.classLoader)
        } else null
        profile = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Profile>(Profile::class.java.classLoader)
        } else null
        videoPlayer = if (source.readByte() == 1.toByte()) {
            source.readParcelable<VideoPlayer>(VideoPlayer::class.java.classLoader)
        } else null
        games = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Games>(Games::class.java.classLoader)
        } else null
        quiz = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Quiz>(Quiz::class.java.classLoader)
        } else null
        watchAndPlay = if (source.readByte() == 1.toByte()) {
            source.readParcelable<WatchAndPlay>(WatchAndPlay::class.java.classLoader)
        } else null
        common = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Common>(Common::class.java.classLoader)
        } else null
        if (source.readByte() == 1.toByte()) {  //list
            // Filled in place by readList with elements loaded through Notification's class
            // loader.
            notifications = ArrayList()
            source.readList(notifications, Notification::class.java.classLoader)
        }
        appVersion = if (source.readByte() == 1.toByte()) {
            source.readParcelable<AppVersion>(AppVersion::class.java.classLoader)
        } else null
        if (source.readByte() == 1.toByte()) {  // map
            layouts = linkedMapOf()
            source.readMap(layouts!!, Layout::class.java.classLoader)
        }
        oneId = if (source.readByte() == 1.toByte()) {
            source.readParcelable<OneId>(OneId::class.java.classLoader)
        } else null
        if (source.readByte() == 1.toByte()) {  // map
            webServices = linkedMapOf()
            source.readMap(webServices!!, WebService::class.java.classLoader)
        }
        // version and deviceId carry no presence byte; Parcel.readString returns null when null
        // was written with writeString.
        version = source.readString()
        // Negative values give Brand.UNKNOWN; any other value is an index into Brand.values(),
        // e.g. 2 gives the third constant. Reordering Brand's constants changes which brand old
        // parcels restore to, and an index past the end throws.
        len = source.readInt()
        brand = if (len < 0) Brand.UNKNOWN else Brand.values()[len]
        deviceId = source.readString()
        schedule = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Schedule>(Schedule::class.java.classLoader)
        } else null
        startup = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Startup>(Startup::class.java.classLoader)
        } else null
        tvChannels = if (source.readByte() == 1.toByte()) {
            source.readParcelable<TvChannels>(TvChannels::class.java.classLoader)
        } else null
        // Pairs with writeStringList below; a null list written there is read back as null.
        supportedTiles = source.createStringArrayList()
        stories = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Stories>(Stories::class.java.classLoader)
        } else null
        onboarding = if (source.readByte() == 1.toByte()) {
            source.readParcelable<Onboarding>(Onboarding::class.java.classLoader)
        } else null
    }

    /**
     * No file descriptors are written into the Parcel, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order defines the Parcel layout and must match the Parcel constructor field by field;
     * nested Parcelables receive the same flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeParcelMap(dest, analytics)
        ParcelUtils.writeParcelParcelable(dest, init, flags)
        ParcelUtils.writeParcelParcelable(dest, auth, flags)
        ParcelUtils.writeParcelParcelable(dest, profile, flags)
        ParcelUtils.writeParcelParcelable(dest, videoPlayer, flags)
        ParcelUtils.writeParcelParcelable(dest, games, flags)
        ParcelUtils.writeParcelParcelable(dest, quiz, flags)
        ParcelUtils.writeParcelParcelable(dest, watchAndPlay, flags)
        ParcelUtils.writeParcelParcelable(dest, common, flags)
        ParcelUtils.writeParcelList(dest, notifications)
        ParcelUtils.writeParcelParcelable(dest, appVersion, flags)
        ParcelUtils.writeParcelMap(dest, layouts)
        ParcelUtils.writeParcelParcelable(dest, oneId, flags)
        ParcelUtils.writeParcelMap(dest, webServices)
        dest.writeString(version)
        // The Parcel constructor reads this as an Int and treats it as an index into
        // Brand.values().
        ParcelUtils.writeParcelEnum(dest, brand)
        dest.writeString(deviceId)
        ParcelUtils.writeParcelParcelable(dest, schedule, flags)
        ParcelUtils.writeParcelParcelable(dest, startup, flags)
        ParcelUtils.writeParcelParcelable(dest, tvChannels, flags)
        dest.writeStringList(supportedTiles)
        ParcelUtils.writeParcelParcelable(dest, stories, flags)
        ParcelUtils.writeParcelParcelable(dest, onboarding, flags)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Configuration> = object : Parcelable.Creator<Configuration> {
            override fun createFromParcel(source: Parcel): Configuration {
                return Configuration(source)
            }

            // Returns an array of nulls, which Android fills when unparcelling arrays of
            // Configuration.
            override fun newArray(size: Int): Array<Configuration?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * org.json matches keys case-sensitively, so "appversion", "oneid", "webservices" and
         * "Stories" must appear in the JSON with exactly this casing.
         */
        private const val KEY_INIT = "init"
        private const val KEY_AUTH = "auth"
        private const val KEY_PROFILE = "profile"
        private const val KEY_VIDEO_PLAYER = "videoPlayer"
        private const val KEY_GAMES = "games"
        private const val KEY_QUIZ = "quiz"
        private const val KEY_WATCH_AND_PLAY = "watchAndPlay"
        private const val KEY_COMMON = "common"
        private const val KEY_NOTIFICATIONS = "notifications"
        private const val KEY_APP_VERSION = "appversion"
        private const val KEY_NAME = "name"
        private const val KEY_LAYOUTS = "layouts"
        private const val KEY_ANALYTICS = "analytics"
        private const val KEY_WEB_SERVICES = "webservices"
        private const val KEY_ONE_ID = "oneid"
        private const val KEY_SCHEDULE = "schedule"
        private const val KEY_STARTUP = "startup"
        private const val KEY_TV_CHANNELS = "tvChannels"
        private const val KEY_SUPPORTED_TILES = "supportedTiles"
        private const val KEY_STORIES = "Stories"
        private const val KEY_ONBOARDING = "onboarding"
    }

}
