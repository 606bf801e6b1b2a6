/*
 * Models the user's opt-in choice for notifications as a ProfilePreference whose type is fixed to
 * PreferenceType.NOTIFICATION. It can be built from JSON, written back to JSON with a type tag
 * added, or passed through a Parcel as one boolean. Equality and hash use only optIn.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.profile.PreferenceType

import org.json.JSONException
import org.json.JSONObject

class NotificationPreference(val optIn: Boolean) : ProfilePreference, Parcelable {

    override val type: PreferenceType = PreferenceType.NOTIFICATION

    /**
     * This reads only optIn through JsonUtils.jsonBoolean and is declared to throw JSONException,
     * which callers must handle.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(JsonUtils.jsonBoolean(json, KEY_OPT_IN))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The check compares classes rather than the type field, so a RewardsPreference with the
        // same optIn never equals this.
        if (NotificationPreference::class.java != other?.javaClass) return false
        other as NotificationPreference
        return optIn == other.optIn
    }

    override fun hashCode() = optIn.hashCode()

    override fun toString() = "NotificationPreference(optIn=$optIn)"

    /**
     * Convert [NotificationPreference] into a JSON Object
     *
     * @return A [JSONObject] which represents [NotificationPreference]
     */
    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            // The JSON constructor ignores this tag and reads only optIn, so output and input are
            // not the same shape.
            put("type", type.toString())
            put(KEY_OPT_IN, optIn)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeBoolean(dest, optIn)
    }

    override fun describeContents() = 0

    /**
     * Reads the one boolean written by writeToParcel. A null result from ParcelUtils.readBoolean
     * falls back to false, meaning opted out.
     */
    constructor(parcel: Parcel) : this(ParcelUtils.readBoolean(parcel) ?: false)

    companion object {

        private const val KEY_OPT_IN = "optIn"

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationPreference> {
            override fun createFromParcel(parcel: Parcel) = NotificationPreference(parcel)

            override fun newArray(size: Int) = arrayOfNulls<NotificationPreference>(size)
        }
    }
}
