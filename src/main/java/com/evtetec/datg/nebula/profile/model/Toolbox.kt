/*
 * Carries nine nullable string fields for a user's toolbox record, filled once from JSON or from a
 * Parcel and read-only afterwards. The JSON constructor reads each field by its key. The Parcel
 * constructor reads the fields in the exact order writeToParcel writes them, and both sides must
 * keep that order. Equality, hash and toString cover all nine fields.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import java.text.ParseException

import org.json.JSONException
import org.json.JSONObject

/**
 * This class represents toolbox data for a [User].
 */
class Toolbox : Parcelable {

    /**
     * Every property has a private setter, so values are set only inside the two constructors.
     */
    var customerId: String? = null
        private set
    var concurrencyId: String? = null
        private set
    var profileId: String? = null
        private set
    var mvpdId: String? = null
        private set
    var mvpdName: String? = null
        private set
    var mvpdCountry: String? = null
        private set
    var subscriberId: String? = null
        private set
    var lastModifiedDate: String? = null
        private set
    var createdDate: String? = null
        private set

    /**
     * Fields are assigned one after another inside a single try. If any read throws, the error is
     * logged, earlier fields keep their values and later ones stay null, so a partly filled object
     * is returned instead of an exception.
     */
    constructor(json: JSONObject) {
        try {
            customerId = JsonUtils.jsonString(json, KEY_CUSTOMER_ID)
            concurrencyId = JsonUtils.jsonString(json, KEY_CONCURRENCY_ID)
            profileId = JsonUtils.jsonString(json, KEY_PROFILE_ID)
            mvpdId = JsonUtils.jsonString(json, KEY_MVPD_ID)
            mvpdName = JsonUtils.jsonString(json, KEY_MVPD_NAME)
            mvpdCountry = JsonUtils.jsonString(json, KEY_MVPD_COUNTRY)
            subscriberId = JsonUtils.jsonString(json, KEY_SUBSCRIBER_ID)
            lastModifiedDate = JsonUtils.jsonString(json, KEY_LAST_MODIFIED_DATE)
            createdDate = JsonUtils.jsonString(json, KEY_CREATED_DATE)
        } catch (e: JSONException) {
            Groot.error("Toolbox", "Error parsing Toolbox User $e")
        } catch (e: ParseException) {
            Groot.error("Toolbox", "Error parsing Toolbox User $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null class here, which never matches, so the result is false.
        if (other?.javaClass != javaClass) return false

        other as Toolbox

        if (customerId != other.customerId) return false
        if (concurrencyId != other.concurrencyId) return false
        if (profileId != other.profileId) return false
        if (mvpdId != other.mvpdId) return false
        if (mvpdName != other.mvpdName) return false
        if (mvpdCountry != other.mvpdCountry) return false
        if (subscriberId != other.subscriberId) return false
        if (lastModifiedDate != other.lastModifiedDate) return false
        if (createdDate != other.createdDate) return false

        return true
    }

    /**
     * Combines fields in declaration order using multiplier 31, with null counted as 0. For
     * example, if only customerId is set and its hash is h, the result is h times 31 to the eighth
     * power, wrapping on Int overflow.
     */
    override fun hashCode(): Int {
        var result = customerId?.hashCode() ?: 0
        result = 31 * result + (concurrencyId?.hashCode() ?: 0)
        result = 31 * result + (profileId?.hashCode() ?: 0)
        result = 31 * result + (mvpdId?.hashCode() ?: 0)
        result = 31 * result + (mvpdName?.hashCode() ?: 0)
        result = 31 * result + (mvpdCountry?.hashCode() ?: 0)
        result = 31 * result + (subscriberId?.hashCode() ?: 0)
        result = 31 * result + (lastModifiedDate?.hashCode() ?: 0)
        result = 31 * result + (createdDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Toolbox(customerId=$customerId, concurrencyId=$concurrencyId, profileId=$profileId, " +
                "mvpdId=$mvpdId, mvpdName=$mvpdName, mvpdCountry=$mvpdCountry, subscriberId=$subscriberId, " +
                "lastModifiedDate=$lastModifiedDate, createdDate=$createdDate)"
    }

    /**
     * This order is the wire format. Parcel strings carry no names, so changing or adding a field
     * on one side only would shift every later value when read back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(customerId)
        dest.writeString(concurrencyId)
        dest.writeString(profileId)
        dest.writeString(mvpdId)
        dest.writeString(mvpdName)
        dest.writeString(mvpdCountry)
        dest.writeString(subscriberId)
        dest.writeString(lastModifiedDate)
        dest.writeString(createdDate)
    }

    override fun describeContents() = 0

    /**
     * Reads the fields in the same sequence writeToParcel uses. A field may come back null, which
     * matches the nullable properties.
     */
    constructor(source: Parcel) {
        customerId = source.readString()
        concurrencyId = source.readString()
        profileId = source.readString()
        mvpdId = source.readString()
        mvpdName = source.readString()
        mvpdCountry = source.readString()
        subscriberId = source.readString()
        lastModifiedDate = source.readString()
        createdDate = source.readString()
    }

    companion object {

        private const val KEY_CUSTOMER_ID = "customerId"
        private const val KEY_CONCURRENCY_ID = "concurrencyId"
        private const val KEY_PROFILE_ID = "profileId"
        private const val KEY_MVPD_ID = "mvpdId"
        private const val KEY_MVPD_NAME = "mvpdName"
        /**
         * This JSON key differs from the property name, so input must use this exact key for
         * mvpdCountry to be filled.
         */
        private const val KEY_MVPD_COUNTRY = "mvpdCountry2"
        private const val KEY_SUBSCRIBER_ID = "subscriberId"
        private const val KEY_LAST_MODIFIED_DATE = "lastModifiedDate"
        private const val KEY_CREATED_DATE = "createdDate"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Toolbox> {
            override fun createFromParcel(source: Parcel) = Toolbox(source)

            override fun newArray(size: Int) = arrayOfNulls<Toolbox>(size)
        }
    }
}
