/*
 * Models the user's opt-in choice for rewards as a ProfilePreference whose type is fixed to
 * PreferenceType.REWARDS. It is built from JSON or a Parcel, written to JSON together with its
 * type tag, and parcelled as a single boolean. Equality and hash use only optIn.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.profile.PreferenceType

import org.json.JSONException
import org.json.JSONObject

class RewardsPreference(val optIn: Boolean) : ProfilePreference, Parcelable {

    override val type: PreferenceType = PreferenceType.REWARDS

    /**
     * This takes only optIn via JsonUtils.jsonBoolean and is declared to throw JSONException,
     * which callers must handle.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(JsonUtils.jsonBoolean(json, KEY_OPT_IN))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class comparison keeps a NotificationPreference with the same optIn from ever
        // equalling this.
        if (RewardsPreference::class.java != other?.javaClass) return false
        other as RewardsPreference
        return optIn == other.optIn
    }

    override fun hashCode() = optIn.hashCode()

    override fun toString() = "RewardsPreference(optIn=$optIn)"

    /**
     * Convert [RewardsPreference] into a JSON Object
     *
     * @return A [JSONObject] which represents [RewardsPreference]
     */
    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // The type tag is written out but never read by the JSON constructor, which consumes
            // only optIn.
            put("type", type.toString())
            put(KEY_OPT_IN, optIn)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeBoolean(dest, optIn)
    }

    override fun describeContents() = 0

    /**
     * Reads the single boolean that writeToParcel wrote. A null from ParcelUtils.readBoolean
     * becomes false, meaning opted out.
     */
    constructor(parcel: Parcel) : this(ParcelUtils.readBoolean(parcel) ?: false)

    companion object {

        private const val KEY_OPT_IN = "optIn"

        @JvmField
        val CREATOR = object : Parcelable.Creator<RewardsPreference> {
            override fun createFromParcel(parcel: Parcel) = RewardsPreference(parcel)

            override fun newArray(size: Int) = arrayOfNulls<RewardsPreference>(size)
        }
    }
}
