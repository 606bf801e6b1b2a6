/*
 * Carries the required and latest app version strings from a JSON object, parcels them for Android
 * components, and compares instances by both strings.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class AppVersion : Parcelable {
    var required: String? = null
        private set

    var latest: String? = null
        private set

    /**
     * A JSONException is logged rather than thrown, so the object is still built. A failure on
     * required leaves both strings null, while a failure on latest keeps the parsed required.
     */
    constructor(json: JSONObject) {
        try {
            required = JsonUtils.jsonString(json, KEY_REQUIRED)
            latest = JsonUtils.jsonString(json, KEY_LATEST)
        } catch (je: JSONException) {
            Groot.error("AppVersion", "Error parsing AppVersion: $je")
        }
    }

    /**
     * Reads the two strings in the order writeToParcel writes them. Parcel string methods accept
     * null, so an unparsed version survives the round trip as null.
     */
    constructor(source: Parcel) {
        required = source.readString()
        latest = source.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppVersion

        if (required != other.required) return false
        if (latest != other.latest) return false

        return true
    }

    /**
     * Null strings hash as 0, so an AppVersion with both fields null hashes to 31 * 0 + 0 = 0.
     */
    override fun hashCode(): Int {
        var result = required?.hashCode() ?: 0
        result = 31 * result + (latest?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(required)
        dest.writeString(latest)
    }

    override fun describeContents(): Int {
        return 0
    }
    companion object {
        private const val KEY_REQUIRED = "required"
        private const val KEY_LATEST = "latest"

        @JvmField
        val CREATOR: Parcelable.Creator<AppVersion> = object : Parcelable.Creator<AppVersion> {
            override fun createFromParcel(source: Parcel): AppVersion {
                return AppVersion(source)
            }

            override fun newArray(size: Int): Array<AppVersion?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun toString(): String {
        return "AppVersion(required=$required, latest=$latest)"
    }
}
