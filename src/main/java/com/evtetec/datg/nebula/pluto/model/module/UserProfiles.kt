/*
 * Holds a layout module's list of user profiles. It is built from a JSON object's "data" array or
 * restored from a Parcel, and in both cases LayoutModule handles the shared fields before the list
 * is filled in.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class UserProfiles : LayoutModule {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserProfiles> = object : Parcelable.Creator<UserProfiles> {
            override fun createFromParcel(source: Parcel): UserProfiles = UserProfiles(source)
            override fun newArray(size: Int): Array<UserProfiles?> = arrayOfNulls(size)
        }
        private const val KEY_PROFILES = "data"
    }

    var profiles : List<UserProfile>? = null
        private set

    constructor(json: JSONObject) : super(json) {
        try {
            // profiles is assigned only after the whole list is built, so a JSONException from any
            // element leaves it null rather than partly filled. A null array also leaves it null.
            JsonUtils.jsonArray(json, KEY_PROFILES)?.let { dataArray ->
                profiles = (0 until dataArray.length())
                        .mapNotNull { index -> dataArray.getJSONObject(index) }
                        .map { userProfileJSON -> UserProfile(userProfileJSON) }
                        .toList()
            }
        } catch(e: JSONException) {
            Groot.error("Error parsing UserProfiles: " + e.message)
        }
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // The list is read straight after LayoutModule's data, mirroring writeToParcel, which
        // writes super first and then the list.
        profiles = ParcelUtils.readParcelTypedList(parcel, UserProfile.CREATOR)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as UserProfiles

        if (profiles != other.profiles) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (profiles?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        ParcelUtils.writeParcelTypedList(dest, profiles)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "UserProfiles(profiles=$profiles)"
    }
}
