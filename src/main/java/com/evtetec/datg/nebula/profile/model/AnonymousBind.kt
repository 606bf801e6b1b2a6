/*
 * Holds a jwt and profile id read from a JSON response and carries them between Android components
 * as a Parcelable. The setters are private, so values come only from the JSON or parcel
 * constructor. equals and hashCode both use the two fields.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

/**
 * The jwt and profileId parsed from a JSON response
 */
class AnonymousBind : Parcelable {

    var jwt: String? = null
        private set
    var profileId: String? = null
        private set

    constructor(json: JSONObject) {
        // Fields are read in order: if jwt is missing neither field is set, and if only profileId
        // is missing jwt keeps its value. The JSONException is logged, not thrown, so callers can
        // receive a partly filled object.
        try {
            jwt = json.getString(KEY_JWT)
            profileId = json.getString(KEY_PROFILE_ID)
        } catch (e: JSONException) {
            Groot.error("AnonymousBind", "Error parsing AnonymousBind: $e")
        }
    }

    override fun toString(): String{
        return "AnonymousBind(jwt=$jwt, profileId=$profileId)"
    }

    /**
     * Parcelable implementation
     */
    private constructor(parcel: Parcel) {
        // The read order must match writeToParcel: jwt first, then profileId.
        this.jwt = parcel.readString()
        this.profileId = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(jwt)
        dest.writeString(profileId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AnonymousBind

        if (jwt != other.jwt) return false
        if (profileId != other.profileId) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields count as 0, so jwt null and profileId "a" give 31 * 0 + 97 = 97.
        var result = jwt?.hashCode() ?: 0
        result = 31 * result + (profileId?.hashCode() ?: 0)
        return result
    }

    companion object {
        private const val KEY_JWT = "jwt"
        private const val KEY_PROFILE_ID = "profileId"

        @JvmField
        val CREATOR: Parcelable.Creator<AnonymousBind> = object : Parcelable.Creator<AnonymousBind> {
            override fun createFromParcel(source: Parcel): AnonymousBind {
                return AnonymousBind(source)
            }

            override fun newArray(size: Int): Array<AnonymousBind?> {
                return arrayOfNulls(size)
            }
        }
    }
}
