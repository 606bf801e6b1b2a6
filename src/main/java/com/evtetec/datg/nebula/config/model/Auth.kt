/*
 * Holds authentication settings, filled either by reading named fields from a JSONObject or by
 * restoring them from a Parcel, and exposes them through properties that only this class can set.
 * The JSON constructor reads fields one at a time inside a single try, so a JSONException ends
 * parsing and leaves every later field at its default. writeToParcel and the Parcel constructor
 * must handle fields in the same order, which differs from the JSON parse order. CREATOR is how
 * Android rebuilds an instance from a Parcel, and equals, hashCode and toString cover all thirteen
 * properties.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

/**
 * Authentication configuration holder for the Nebula platform
 */
class Auth : Parcelable {

    var apiKey: String? = null
        private set
    var authUrl: String? = null
        private set
    var redirectUrl: String? = null
        private set
    var cancelUrl: String? = null
        private set
    var activationScreenUrl: String? = null
        private set
    var requestorId: String? = null
        private set
    var initTimeout: Long = 0
        private set
    var sso: Boolean = false
        private set
    var promptLimit: Int = 0
        private set
    var preAuthTimeout: Long = 0
        private set
    var preAuthPassThrough: Boolean = false
        private set
    /**
     * Stays null when the JSON has no channel array, but becomes an empty list when the array is
     * present and empty; equals and hashCode treat these two cases as different.
     */
    var preAuthChannels: List<Brand>? = null
        private set
    var oneIdRequired: Boolean = false
        private set

    /**
     * Construct an [Auth] config holder from a [JSONObject]
     *
     * @param json The [JSONObject]
     */
    constructor(json: JSONObject) {
        // Parse order matters: a JSONException thrown at any step skips every assignment after it.
        // For example, a failure on promptLimit leaves preAuthPassThrough, preAuthTimeout,
        // oneIdRequired and preAuthChannels at their defaults.
        try {
            this.apiKey = JsonUtils.jsonString(json, KEY_API_KEY)
            this.authUrl = JsonUtils.jsonString(json, KEY_AUTH_URL)
            this.activationScreenUrl = JsonUtils.jsonString(json, KEY_ACTIVATION_SCREEN_URL)
            this.redirectUrl = JsonUtils.jsonString(json, KEY_REDIRECT_URL)
            this.cancelUrl = JsonUtils.jsonString(json, KEY_CANCEL_URL)
            this.requestorId = JsonUtils.jsonString(json, KEY_REQUESTOR_ID)
            this.initTimeout = JsonUtils.jsonLong(json, KEY_INIT_TIMEOUT)
            this.sso = JsonUtils.jsonBoolean(json, KEY_SSO)
            this.promptLimit = JsonUtils.jsonInt(json, KEY_PROMPT_LIMIT)
            this.preAuthPassThrough = JsonUtils.jsonBoolean(json, KEY_PRE_AUTH_PASS_THROUGH)
            this.preAuthTimeout = JsonUtils.jsonLong(json, KEY_PRE_AUTH_TIMEOUT)
            this.oneIdRequired = JsonUtils.jsonBoolean(json, KEY_ONE_ID_REQUIRED)
            // The channels are parsed last. If getString fails partway through the loop, the list
            // keeps only the brands added before the failure.
            val preAuthChannels = JsonUtils.jsonArray(json, KEY_PRE_AUTH_CHANNELS)
            if (preAuthChannels != null) {
                this.preAuthChannels = mutableListOf()
                for (i in 0 until preAuthChannels.length()) {
                    (this.preAuthChannels as MutableList<Brand>).add(Brand.getBrandFromString(preAuthChannels.getString(i)))
                }
            }
        } catch (e: JSONException) {
            // The error is logged and not rethrown, so callers always get an object, even when it
            // is only partly filled.
            Groot.error("Auth", "Error parsing Auth: $e")
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them (apiKey, authUrl, redirectUrl,
     * cancelUrl, activationScreenUrl, requestorId, and so on). Reordering either side would shift
     * every later value into the wrong field.
     */
    constructor(source: Parcel) {
        apiKey = source.readString()
        authUrl = source.readString()
        redirectUrl = source.readString()
        cancelUrl = source.readString()
        activationScreenUrl = source.readString()
        requestorId = source.readString()
        initTimeout = source.readLong()
        // readBoolean can yield null, and that case falls back to false, the same default the JSON
        // path uses.
        sso = ParcelUtils.readBoolean(source) ?: false
        promptLimit = source.readInt()
        preAuthTimeout = source.readLong()
        preAuthPassThrough = ParcelUtils.readBoolean(source) ?: false
        // A leading byte of 1 marks a non-null channel list
        preAuthChannels = if (source.readByte() == 1.toByte()) {
            // The channel section has to match what ParcelUtils.writeParcelList produces, since
            // the reader expects a flag byte followed by the list.
            ArrayList<Brand>().apply {
                source.readList(this, Brand::class.java.classLoader)
            }
        } else null
        oneIdRequired = ParcelUtils.readBoolean(source) ?: false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Auth) return false

        if (apiKey != other.apiKey) return false
        if (authUrl != other.authUrl) return false
        if (activationScreenUrl != other.activationScreenUrl) return false
        if (redirectUrl != other.redirectUrl) return false
        if (cancelUrl != other.cancelUrl) return false
        if (requestorId != other.requestorId) return false
        if (initTimeout != other.initTimeout) return false
        if (sso != other.sso) return false
        if (promptLimit != other.promptLimit) return false
        if (preAuthTimeout != other.preAuthTimeout) return false
        if (preAuthPassThrough != other.preAuthPassThrough) return false
        // List equality is element by element and in order, so the same brands in a different
        // order are not equal.
        if (preAuthChannels != other.preAuthChannels) return false
        return oneIdRequired == other.oneIdRequired
    }

    /**
     * Each field's hash is folded in with a multiplier of 31, and null fields add 0. For example,
     * if only apiKey has hash h and every other field contributes 0, the result is h multiplied by
     * 31 twelve times.
     */
    override fun hashCode(): Int {
        var result = apiKey?.hashCode() ?: 0
        result = 31 * result + (authUrl?.hashCode() ?: 0)
        result = 31 * result + (activationScreenUrl?.hashCode() ?: 0)
        result = 31 * result + (redirectUrl?.hashCode() ?: 0)
        result = 31 * result + (cancelUrl?.hashCode() ?: 0)
        result = 31 * result + (requestorId?.hashCode() ?: 0)
        result = 31 * result + initTimeout.hashCode()
        result = 31 * result + sso.hashCode()
        result = 31 * result + promptLimit
        result = 31 * result + preAuthTimeout.hashCode()
        result = 31 * result + preAuthPassThrough.hashCode()
        result = 31 * result + (preAuthChannels?.hashCode() ?: 0)
        result = 31 * result + oneIdRequired.hashCode()
        return result
    }

    override fun toString(): String {
        return "Auth(apiKey=$apiKey, authUrl=$authUrl, activationScreenUrl=$activationScreenUrl, " +
                "redirectUrl=$redirectUrl, cancelUrl=$cancelUrl, requestorId=$requestorId, " +
                "initTimeout=$initTimeout, sso=$sso, promptLimit=$promptLimit, preAuthTimeout=$preAuthTimeout, " +
                "preAuthPassThrough=$preAuthPassThrough, preAuthChannels=$preAuthChannels, " +
                "oneIdRequired=$oneIdRequired)"
    }

    override fun describeContents() = 0

    /**
     * The write order here defines the Parcel layout that the Parcel constructor reads back. Add
     * or move fields in both places together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(apiKey)
            writeString(authUrl)
            writeString(redirectUrl)
            writeString(cancelUrl)
            writeString(activationScreenUrl)
            writeString(requestorId)
            writeLong(initTimeout)
            ParcelUtils.writeBoolean(this, sso)
            writeInt(promptLimit)
            writeLong(preAuthTimeout)
            ParcelUtils.writeBoolean(this, preAuthPassThrough)
            ParcelUtils.writeParcelList(this, preAuthChannels)
            ParcelUtils.writeBoolean(this, oneIdRequired)
        }
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Auth> = object : Parcelable.Creator<Auth> {
            override fun createFromParcel(source: Parcel): Auth = Auth(source)

            override fun newArray(size: Int): Array<Auth?> = arrayOfNulls(size)
        }

        /**
         * These names are the JSON keys the JSON constructor reads. Renaming one stops that field
         * from being parsed.
         */
        private const val KEY_API_KEY = "apiKey"
        private const val KEY_AUTH_URL = "authUrl"
        private const val KEY_ACTIVATION_SCREEN_URL = "activationScreenUrl"
        private const val KEY_REDIRECT_URL = "redirectUrl"
        private const val KEY_CANCEL_URL = "cancelUrl"
        private const val KEY_REQUESTOR_ID = "requestorId"
        private const val KEY_INIT_TIMEOUT = "initTimeout"
        private const val KEY_SSO = "sso"
        private const val KEY_PROMPT_LIMIT = "promptLimit"
        private const val KEY_PRE_AUTH_TIMEOUT = "preAuthTimeout"
        private const val KEY_PRE_AUTH_PASS_THROUGH = "preAuthPassThrough"
        private const val KEY_PRE_AUTH_CHANNELS = "preAuthChannels"
        private const val KEY_ONE_ID_REQUIRED = "oneIdRequired"
    }
}
