/*
 * Holds a user's entitlement authorization state: the auth level, access tags and MVPD id, country
 * and subscriber id. It can be built from a JSON response, from explicit values, or from a Parcel.
 * writeToParcel and the Parcel constructor pass the same five fields in the same order. equals,
 * hashCode and toString cover all five fields, and isSignedIn is derived from the auth level
 * alone.
 */
package com.evtetec.datg.nebula.entitlement.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.model.AuthLevel
import com.evtetec.datg.nebula.config.toStringList
import org.json.JSONException
import org.json.JSONObject

class EntitlementAuthLevel : Parcelable {

    /**
     * Every field is nullable and mutable through its setter, so any of them may be null after
     * construction or later.
     */
    private var authLevel: String? = null
    private var accessTags: List<String>? = null
    private var mvpdId: String? = null
    private var mvpdCountry: String? = null
    private var mvpdSubscriberId: String? = null

    constructor()

    constructor(json: JSONObject) {
        try {
            authLevel = JsonUtils.jsonString(json, KEY_AUTH_LEVEL)
            accessTags = JsonUtils.jsonArray(json, KEY_ACCESS_TAGS).toStringList()
            mvpdId = JsonUtils.jsonString(json, KEY_MVPD_ID)
            mvpdCountry = JsonUtils.jsonString(json, KEY_MVPD_COUNTRY)
            mvpdSubscriberId = JsonUtils.jsonString(json, KEY_MVPD_SUBSCRIBER_ID)
        } catch (e: JSONException) {
            Groot.error("Error Parsing EntitlementAuthLevel: $e")
        }
    }

    constructor(
        authLevel: String? = null,
        accessTags: List<String>? = null,
        mvpdId: String? = null,
        mvpdCountry: String? = null,
        mvpdSubscriberId: String? = null
    ) {
        this.authLevel = authLevel
        this.accessTags = accessTags
        this.mvpdId = mvpdId
        this.mvpdCountry = mvpdCountry
        this.mvpdSubscriberId = mvpdSubscriberId
    }

    /**
     * Reads must follow exactly the order used in writeToParcel; reordering either side shifts
     * every later field into the wrong property.
     */
    constructor(source: Parcel) {
        authLevel = source.readString()
        // Pairs with writeStringList, so a null accessTags list is written and read back as null
        // rather than as an empty list.
        accessTags = source.createStringArrayList()
        mvpdId = source.readString()
        mvpdCountry = source.readString()
        mvpdSubscriberId = source.readString()
    }

    fun getAuthLevel(): String? = authLevel

    fun setAuthLevel(authLevel: String?) {
        this.authLevel = authLevel
    }

    fun getAccessTags(): List<String>? = accessTags

    fun setAccessTags(accessTags: List<String>?) {
        this.accessTags = accessTags
    }

    /**
     * Returns false only when authLevel equals the UNAUTHENTICATED level string; any other value
     * counts as signed in.
     */
    fun isSignedIn(): Boolean = authLevel != AuthLevel.UNAUTHENTICATED.level

    fun getMvpdId(): String? = mvpdId

    fun setMvpdId(mvpdId: String?) {
        this.mvpdId = mvpdId
    }

    fun getMvpdCountry(): String? = mvpdCountry

    fun setMvpdCountry(mvpdCountry: String?) {
        this.mvpdCountry = mvpdCountry
    }

    fun getMvpdSubscriberId(): String? = mvpdSubscriberId

    fun setMvpdSubscriberId(mvpdSubscriberId: String?) {
        this.mvpdSubscriberId = mvpdSubscriberId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Compares exact runtime classes, so a null or any other type is never equal.
        if (other?.javaClass != EntitlementAuthLevel::class.java) {
            return false
        }
        val that = other as EntitlementAuthLevel
        if (authLevel != that.authLevel) {
            return false
        }
        if (accessTags != that.accessTags) {
            return false
        }
        if (mvpdId != that.mvpdId) {
            return false
        }
        return if (mvpdCountry != that.mvpdCountry) {
            false
        } else mvpdSubscriberId == that.mvpdSubscriberId
    }

    override fun hashCode(): Int {
        // Folds the five field hashes with multiplier 31, counting null as 0; with only authLevel
        // set to a value with hash h, the result is h·31⁴.
        var result = if (authLevel != null) authLevel!!.hashCode() else 0
        result = 31 * result + if (accessTags != null) accessTags!!.hashCode() else 0
        result = 31 * result + if (mvpdId != null) mvpdId!!.hashCode() else 0
        result = 31 * result + if (mvpdCountry != null) mvpdCountry!!.hashCode() else 0
        result = 31 * result + if (mvpdSubscriberId != null) mvpdSubscriberId!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "EntitlementAuthLevel(authLevel=$authLevel, accessTags=$accessTags, mvpdId=$mvpdId, mvpdCountry=$mvpdCountry, mvpdSubscriberId=$mvpdSubscriberId)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the wire format read back by the Parcel constructor and CREATOR.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.authLevel)
        dest.writeStringList(this.accessTags)
        dest.writeString(this.mvpdId)
        dest.writeString(this.mvpdCountry)
        dest.writeString(this.mvpdSubscriberId)
    }

    companion object {

        private const val KEY_AUTH_LEVEL = "authLevel"
        private const val KEY_ACCESS_TAGS = "accessTags"
        private const val KEY_MVPD_ID = "mvpdId"
        private const val KEY_MVPD_COUNTRY = "mvpdCountry"
        private const val KEY_MVPD_SUBSCRIBER_ID = "mvpdSubscriberId"

        @JvmField
        val CREATOR: Parcelable.Creator<EntitlementAuthLevel> = object : Parcelable.Creator<EntitlementAuthLevel> {
            override fun createFromParcel(source: Parcel): EntitlementAuthLevel {
                return EntitlementAuthLevel(source)
            }

            override fun newArray(size: Int): Array<EntitlementAuthLevel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
