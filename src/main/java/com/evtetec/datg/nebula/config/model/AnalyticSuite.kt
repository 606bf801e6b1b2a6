/*
 * Holds the settings of one analytics suite, parsed from a JSON object and passed between Android
 * components as a Parcelable. The JSON constructor fills thirteen fields through JsonUtils. The
 * Parcel constructor and writeToParcel move those same fields in one fixed order. equals, hashCode
 * and toString each cover every field. Setters are private, so values change only inside the
 * constructors.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class AnalyticSuite : Parcelable {
    var id: String? = null
        private set

    var enabled: Boolean = false
        private set

    var logLevel: Int = 0
        private set

    var server: String? = null
        private set

    var account: String? = null
        private set

    var sfCode: String? = null
        private set

    var timeout: Long = 0
        private set

    var url: String? = null
        private set

    var trackingType: String? = null
        private set

    var adLoadType: String? = null
        private set

    var adModelType: String? = null
        private set

    var adIdTrackingEnabled: Boolean = false
        private set

    var locationTrackingEnabled: Boolean = false
        private set

    /**
     * Assignments run in declaration order inside one try block. A JSONException is logged and
     * stops the remaining assignments. For example, a failure at timeout leaves timeout, url,
     * trackingType and the later fields at their defaults (0, null or false), while id through
     * sfCode keep their parsed values.
     */
    constructor(json: JSONObject) {
        try {
            id = JsonUtils.jsonString(json, KEY_ID)
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            logLevel = JsonUtils.jsonInt(json, KEY_LOG_LEVEL)
            server = JsonUtils.jsonString(json, KEY_SERVER)
            account = JsonUtils.jsonString(json, KEY_ACCOUNT)
            // The JSON key for sfCode is the snake_case sf_code, unlike the camelCase keys used
            // for the other fields.
            sfCode = JsonUtils.jsonString(json, KEY_SF_CODE)
            timeout = JsonUtils.jsonLong(json, KEY_TIMEOUT)
            url = JsonUtils.jsonString(json, KEY_URL)
            trackingType = JsonUtils.jsonString(json, KEY_TRACKING_TYPE)
            adLoadType = JsonUtils.jsonString(json, KEY_AD_LOAD_TYPE)
            adModelType = JsonUtils.jsonString(json, KEY_AD_MODEL_TYPE)
            adIdTrackingEnabled = JsonUtils.jsonBoolean(json, KEY_AD_ID_TRACKING_ENABLED)
            locationTrackingEnabled = JsonUtils.jsonBoolean(json, KEY_LOCATION_TRACKING_ENABLED)
        } catch (je: JSONException) {
            Groot.error("AnalyticSuite", "Error parsing AnalyticSuite: $je")
        }
    }
    /**
     * Must read in exactly the order and with the types that writeToParcel uses. Booleans travel
     * as single bytes, so reading one with readInt would shift every later field.
     */
    constructor(source: Parcel) {
        id = source.readString()
        enabled = source.readByte() != 0.toByte()
        logLevel = source.readInt()
        server = source.readString()
        account = source.readString()
        sfCode = source.readString()
        timeout = source.readLong()
        url = source.readString()
        trackingType = source.readString()
        adLoadType = source.readString()
        adModelType = source.readString()
        adIdTrackingEnabled = source.readByte() != 0.toByte()
        locationTrackingEnabled = source.readByte() != 0.toByte()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The javaClass comparison means a subclass instance never equals an AnalyticSuite, which
        // keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        other as AnalyticSuite

        if (id != other.id) return false
        if (enabled != other.enabled) return false
        if (logLevel != other.logLevel) return false
        if (server != other.server) return false
        if (account != other.account) return false
        if (sfCode != other.sfCode) return false
        if (timeout != other.timeout) return false
        if (url != other.url) return false
        if (trackingType != other.trackingType) return false
        if (adLoadType != other.adLoadType) return false
        if (adModelType != other.adModelType) return false
        if (adIdTrackingEnabled != other.adIdTrackingEnabled) return false
        if (locationTrackingEnabled != other.locationTrackingEnabled) return false

        return true
    }

    /**
     * Mixes the same fields that equals compares, though in a different order, so equal objects
     * still get equal hashes. Each step multiplies by 31 and adds the next field's hash, using 0
     * for a null string, and Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + logLevel
        result = 31 * result + (server?.hashCode() ?: 0)
        result = 31 * result + (account?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (sfCode?.hashCode() ?: 0)
        result = 31 * result + timeout.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (trackingType?.hashCode() ?: 0)
        result = 31 * result + (adLoadType?.hashCode() ?: 0)
        result = 31 * result + (adModelType?.hashCode() ?: 0)
        result = 31 * result + adIdTrackingEnabled.hashCode()
        result = 31 * result + locationTrackingEnabled.hashCode()
        return result
    }

    /**
     * Lists enabled first and id fifth, following the order used in hashCode rather than the
     * declaration order.
     */
    override fun toString(): String {
        return "AnalyticSuite(enabled=$enabled, logLevel=$logLevel, server=$server, account=$account, id=$id, " +
                "sfCode=$sfCode, timeout=$timeout, url=$url, trackingType=$trackingType, adLoadType=$adLoadType, " +
                "adModelType=$adModelType, adIdTrackingEnabled=$adIdTrackingEnabled, " +
                "locationTrackingEnabled=$locationTrackingEnabled)"
    }

    /**
     * Booleans are written as byte 1 or 0, and the Parcel constructor treats any nonzero byte as
     * true.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeByte((if (enabled) 1 else 0).toByte())
        dest.writeInt(logLevel)
        dest.writeString(server)
        dest.writeString(account)
        dest.writeString(sfCode)
        dest.writeLong(timeout)
        dest.writeString(url)
        dest.writeString(trackingType)
        dest.writeString(adLoadType)
        dest.writeString(adModelType)
        dest.writeByte((if (adIdTrackingEnabled) 1 else 0).toByte())
        dest.writeByte((if (locationTrackingEnabled) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }
    companion object {
        private const val KEY_ID = "id"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_LOG_LEVEL = "logLevel"
        private const val KEY_SERVER = "server"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_SF_CODE = "sf_code"
        private const val KEY_TIMEOUT = "timeout"
        private const val KEY_URL = "url"
        private const val KEY_TRACKING_TYPE = "trackingType"
        private const val KEY_AD_LOAD_TYPE = "adLoadType"
        private const val KEY_AD_MODEL_TYPE = "adModelType"
        private const val KEY_AD_ID_TRACKING_ENABLED = "adIdTrackingEnabled"
        private const val KEY_LOCATION_TRACKING_ENABLED = "locationTrackingEnabled"

        /**
         * JvmField makes CREATOR a static field so Android can find it and call the Parcel
         * constructor for each instance. newArray returns an array of the requested size filled
         * with nulls.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AnalyticSuite> = object : Parcelable.Creator<AnalyticSuite> {
            override fun createFromParcel(source: Parcel): AnalyticSuite {
                return AnalyticSuite(source)
            }

            override fun newArray(size: Int): Array<AnalyticSuite?> {
                return arrayOfNulls(size)
            }
        }
    }
}
