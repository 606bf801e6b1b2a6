/*
 * Builds the JSON body for a feedback ticket from a mix of device facts and caller-supplied
 * fields. A caller fills a Builder through chained setters, and build() passes it to the secondary
 * constructor. That constructor first runs the primary constructor and its init block, which read
 * brand and device from Guardians and deviceType and deviceId from the platform. It then copies
 * every builder value across. toJson() later places brand and device at the top level and nests
 * all other values under "fields".
 */
package com.evtetec.datg.nebula.pluto.param

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.model.BaseParams
import org.json.JSONObject

class FeedbackTicketParams(context: Context) : BaseParams() {

    internal var brand: String? = null

    internal var device: String? = null

    /**
     * Three Build constants joined by hyphens, so a manufacturer "Acme", model "X1" and device
     * "x1dev" give "Acme-X1-x1dev".
     */
    internal var deviceType: String? = null

    /**
     * Read from Settings.Secure and may be null, in which case toJson() leaves its key out of
     * "fields".
     */
    internal var deviceId: String? = null

    var email: String? = null

    var comment: String? = null

    var issueId: String? = null

    var userIp: String? = null

    var userXff: String? = null

    var proxyType: String? = null

    var userCountry: String? = null

    var userCity: String? = null

    var userZip: String? = null

    var userState: String? = null

    var connectionType: String? = null

    var userAllowed: String? = null

    var operatingSystem: String? = null

    var appVersion: String? = null

    var show: String? = null

    var episode: String? = null

    var proxyIp: String? = null

    var lbsPermitted: String? = null

    var lbsCapable: String? = null

    var adobeAuthentication: String? = null

    var tvProvider: String? = null

    var localAffiliates: String? = null

    var swId: String? = null

    /**
     * Not sent as its own key; toJson() writes it under KEY_DEVICE_FIELD with a "device:" prefix.
     */
    var platform: FeedbackTicketParams.Platform? = null

    var profileId: String? = null

    /**
     * Runs for every instance, including those made through the Builder constructor, because that
     * constructor delegates to the primary one. If Guardians.brand is null, brand stays null and
     * hasValidParams() returns false.
     */
    init {
        brand = Guardians.brand?.getLegacyId()
        device = Guardians.device
        deviceType = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.DEVICE}"
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * The delegation to this(builder.context) runs init before this body, so the four device
     * values are already set when the builder values are copied in. Builder fields whose setters
     * were never called stay null here.
     */
    constructor(builder: Builder) : this(builder.context) {
        email = builder.email
        comment = builder.comment
        issueId = builder.issueId
        userIp = builder.userIp
        userXff = builder.userXff
        proxyType = builder.proxyType
        userCountry = builder.userCountry
        userCity = builder.userCity
        userZip = builder.userZip
        userState = builder.userState
        connectionType = builder.connectionType
        userAllowed = builder.userAllowed
        operatingSystem = builder.operatingSystem
        appVersion = builder.appVersion
        show = builder.show
        episode = builder.episode
        proxyIp = builder.proxyIp
        lbsPermitted = builder.lbsPermitted
        lbsCapable = builder.lbsCapable
        adobeAuthentication = builder.adobeAuthentication
        tvProvider = builder.tvProvider
        localAffiliates = builder.localAffiliates
        swId = builder.swId
        platform = builder.platform
        profileId = builder.profileId
    }

    /**
     * Reads the properties at call time, so any public var changed after build() shows up in the
     * output. With org.json, put() with a null value removes the key, so unset fields are left out
     * rather than written as JSON null. brand and device are set from init, so they are absent
     * only when Guardians gave null.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(KEY_BRAND, brand)
        json.put(KEY_DEVICE, device)

        // Holds every per-ticket value. deviceType and deviceId come from init, and the rest come
        // from the builder.
        val fields = JSONObject()
        fields.put(KEY_EMAIL, email)
        fields.put(KEY_COMMENT, comment)
        fields.put(KEY_ISSUE_ID, issueId)
        fields.put(KEY_USER_IP, userIp)
        fields.put(KEY_USER_XFF, userXff)
        fields.put(KEY_PROXY_TYPE, proxyType)
        fields.put(KEY_USER_COUNTRY, userCountry)
        fields.put(KEY_USER_CITY, userCity)
        fields.put(KEY_USER_ZIP, userZip)
        fields.put(KEY_USER_STATE, userState)
        fields.put(KEY_CONNECTION_TYPE, connectionType)
        fields.put(KEY_USER_ALLOWED, userAllowed)
        fields.put(KEY_OPERATING_SYSTEM, operatingSystem)
        fields.put(KEY_DEVICE_TYPE, deviceType)
        fields.put(KEY_APP_VERSION, appVersion)
        fields.put(KEY_DEVICE_ID, deviceId)
        fields.put(KEY_SHOW, show)
        fields.put(KEY_EPISODE, episode)
        fields.put(KEY_PROXY_IP, proxyIp)
        fields.put(KEY_LBS_PERMITTED, lbsPermitted)
        fields.put(KEY_LBS_CAPABLE, lbsCapable)
        fields.put(KEY_ADOBE_AUTHENTICATION, adobeAuthentication)
        fields.put(KEY_TV_PROVIDER, tvProvider)
        fields.put(KEY_LOCAL_AFFILIATES, localAffiliates)
        fields.put(KEY_SWID, swId)
        fields.put(KEY_PROFILE_ID, profileId)
        // The key is added only when a platform was set. It relies on Platform.toString(), so
        // ANDROID_TV yields "device:Android TV".
        platform?.let {
            fields.put(KEY_DEVICE_FIELD, "device:$it")
        }
        json.put(KEY_FIELDS, fields)

        return json
    }

    /**
     * Checks only the two Guardians-derived values. A ticket with no email, comment or other
     * builder field still counts as valid.
     */
    override fun hasValidParams(): Boolean {
        return brand != null && device != null
    }

    /**
     * Every setter takes a non-null String and returns this same builder through apply, so calls
     * can be chained in any order. A repeated call overwrites the earlier value.
     */
    class Builder(val context: Context) {

        internal var issueId: String? = null

        internal var email: String? = null

        internal var comment: String? = null

        internal var userIp: String? = null

        internal var userXff: String? = null

        internal var proxyType: String? = null

        internal var userCountry: String? = null

        internal var userCity: String? = null

        internal var userZip: String? = null

        internal var userState: String? = null

        internal var connectionType: String? = null

        internal var userAllowed: String? = null

        internal var operatingSystem: String? = null

        internal var appVersion: String? = null

        internal var show: String? = null

        internal var episode: String? = null

        internal var proxyIp: String? = null

        internal var lbsPermitted: String? = null

        internal var lbsCapable: String? = null

        internal var adobeAuthentication: String? = null

        internal var tvProvider: String? = null

        internal var localAffiliates: String? = null

        internal var swId: String? = null

        internal var platform: FeedbackTicketParams.Platform? = null

        internal var profileId: String? = null


        /**
         * Setters have no validation, so an empty string is stored and later sent as an empty
         * value instead of being omitted.
         */
        fun issueId(issueId: String) = apply { this.issueId = issueId }

        fun email(email: String) = apply { this.email = email }

        fun comment(comment: String) = apply { this.comment = comment }

        fun userIp(userIp: String) = apply { this.userIp = userIp }

        fun userXff(userXff: String) = apply { this.userXff = userXff }

        fun proxyType(proxyType: String) = apply { this.proxyType = proxyType }

        fun userCountry(userCountry: String) = apply { this.userCountry = userCountry }

        fun userCity(userCity: String) = apply { this.userCity = userCity }

        fun userZip(userZip: String) = apply { this.userZip = userZip }

        fun userState(userState: String) = apply { this.userState = userState }

        fun connectionType(connectionType: String) = apply { this.connectionType = connectionType }

        fun userAllowed(userAllowed: String) = apply { this.userAllowed = userAllowed }

        fun operatingSystem(operatingSystem: String) = apply { this.operatingSystem = operatingSystem }

        fun appVersion(appVersion: String) = apply { this.appVersion = appVersion }

        fun show(show: String) = apply { this.show = show }

        fun episode(episode: String) = apply { this.episode = episode }

        fun proxyIp(proxyIp: String) = apply { this.proxyIp = proxyIp }

        fun lbsPermitted(lbsPermitted: String) = apply { this.lbsPermitted = lbsPermitted }

        fun lbsCapable(lbsCapable: String) = apply { this.lbsCapable = lbsCapable }

        fun adobeAuthentication(adobeAuthentication: String) = apply { this.adobeAuthentication = adobeAuthentication }

        fun tvProvider(tvProvider: String) = apply { this.tvProvider = tvProvider }

        fun localAffiliates(localAffiliates: String) = apply { this.localAffiliates = localAffiliates }

        fun swId(swId: String) = apply { this.swId = swId }

        fun platform(platform: FeedbackTicketParams.Platform) = apply { this.platform = platform }

        fun profileId(profileId: String) = apply { this.profileId = profileId }

        /**
         * Each call makes a new instance and re-reads Guardians and the device settings. Building
         * twice from one builder yields separate objects with the same builder values.
         */
        fun build() = FeedbackTicketParams(this)
    }

    /**
     * Each constant carries the label used in the ticket output, and that label is reachable only
     * through toString().
     */
    enum class Platform(private val value: String) {
        AMAZON_FIRE_STICK("Amazon Fire Stick"),
        AMAZON_FIRE_TV("Amazon Fire TV"),
        ANDROID("Android"),
        ANDROID_TV("Android TV"),
        CHROMECAST("Chromecast"),
        KINDLE_FIRE("Kindle Fire");

        /**
         * String templates call this, so changing a label here changes the "device:" value that
         * toJson() writes.
         */
        override fun toString(): String {
            return value
        }
    }

    /**
     * Each per-ticket key is wrapped in percent signs and goes inside "fields". The last three
     * constants are plain names used at the top level of the JSON.
     */
    companion object {
        const val KEY_EMAIL = "%EMAIL%"
        const val KEY_COMMENT = "%COMMENT%"
        const val KEY_ISSUE_ID = "%ISSUE_ID%"
        const val KEY_USER_IP = "%USER_IP%"
        const val KEY_USER_XFF = "%USER_XFF%"
        const val KEY_PROXY_TYPE = "%PROXY_TYPE%"
        const val KEY_USER_COUNTRY = "%USER_COUNTRY%"
        const val KEY_USER_CITY = "%USER_CITY%"
        const val KEY_USER_ZIP = "%USER_ZIP%"
        const val KEY_USER_STATE = "%USER_STATE%"
        const val KEY_CONNECTION_TYPE = "%CONNECTION_TYPE%"
        const val KEY_USER_ALLOWED = "%USER_ALLOWED%"
        const val KEY_OPERATING_SYSTEM = "%OPERATING_SYSTEM%"
        const val KEY_DEVICE_TYPE = "%DEVICE_TYPE%"
        const val KEY_APP_VERSION = "%APP_VERSION%"
        const val KEY_DEVICE_ID = "%DEVICE_ID%"
        const val KEY_SHOW = "%SHOW%"
        const val KEY_EPISODE = "%EPISODE%"
        const val KEY_PROXY_IP = "%PROXY_IP%"
        const val KEY_LBS_PERMITTED = "%LBS_PERMITTED%"
        const val KEY_LBS_CAPABLE = "%LBS_CAPABLE%"
        const val KEY_ADOBE_AUTHENTICATION = "%ADOBE_AUTHENTICATION%"
        const val KEY_TV_PROVIDER = "%TV_PROVIDER%"
        const val KEY_LOCAL_AFFILIATES = "%LOCAL_AFFILIATES%"
        const val KEY_SWID = "%SWID%"
        const val KEY_PROFILE_ID = "%PROFILE_ID%"
        /**
         * Lowercase, unlike the other wrapped keys, and separate from the top-level KEY_DEVICE, so
         * both can appear in one payload without clashing.
         */
        const val KEY_DEVICE_FIELD = "%device%"

        /**
         * brand, device and fields are the only keys toJson() puts at the top level.
         */
        const val KEY_BRAND = "brand"
        const val KEY_DEVICE = "device"
        const val KEY_FIELDS = "fields"
    }
}
