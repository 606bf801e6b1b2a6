/*
 * Holds the stories settings from JSON: an enabled flag plus nullable apiKey and url strings. The
 * JSON constructor reads them in order and logs a JSONException instead of throwing it, so fields
 * read before the failure keep their values. The Parcel form writes the flag through ParcelUtils
 * and the two strings directly. The Parcel constructor reads them back in the same order.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Stories : Parcelable {

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_API_KEY = "apiKey"
        private const val KEY_URL = "url"

        @JvmField
        val CREATOR: Parcelable.Creator<Stories> = object : Parcelable.Creator<Stories> {
            override fun newArray(size: Int): Array<Stories?>  = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel): Stories  = Stories(source)
        }
    }

    var enabled: Boolean = false
        private set
    var apiKey: String? = null
        private set
    var url: String? = null
        private set

    constructor(json: JSONObject) {
            try {
                enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
                apiKey = JsonUtils.jsonString(json, KEY_API_KEY)
                url = JsonUtils.jsonString(json, KEY_URL)
            } catch (e: JSONException) {
                Groot.error("Stories" , "Error parsing Stories: $e" )
            }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Stories

        if (enabled != other.enabled) return false
        if (apiKey != other.apiKey) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = enabled.hashCode()
        // Null strings add 0, so a Stories with both strings null hashes by enabled alone.
        result = 31 * result + (apiKey?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeBoolean(dest, enabled)
        // Parcel.writeString accepts null and readString returns it as null, so absent strings
        // round-trip without a marker.
        dest.writeString(apiKey)
        dest.writeString(url)
    }

    constructor(source: Parcel) {
        // A null result from readBoolean falls back to false.
        enabled = ParcelUtils.readBoolean(source) ?: false
        apiKey = source.readString()
        url = source.readString()
    }

    override fun toString(): String {
        return "Stories(enabled=$enabled, apiKey=$apiKey, url=$url)"
    }
}
