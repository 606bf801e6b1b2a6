/*
 * Holds a DRM encoding name and a license URL, parsed from JSON or restored from a Parcel.
 * Instances compare by value on both fields, and setters are private, so the values are fixed
 * after construction.
 */
package com.evtetec.datg.nebula.entitlement.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class DrmData : Parcelable {
    var drmEncoding: String? = null
        private set
    var licenseUrl: String? = null
        private set

    /**
     * drmEncoding is read before licenseUrl. A JSONException is logged through Groot and leaves
     * the unread field, or both fields, null instead of failing construction.
     */
    constructor(json: JSONObject) {
        try {
            drmEncoding = JsonUtils.jsonString(json, KEY_DRM_ENCODING)
            licenseUrl = JsonUtils.jsonString(json, KEY_LICENSE_URL)

        } catch (e: JSONException) {
            Groot.error("Error Parsing DrmData: $e")
        }

    }

    /**
     * Must read in the same order writeToParcel writes: drmEncoding first, then licenseUrl.
     */
    constructor(source: Parcel) {
        drmEncoding = source.readString()
        licenseUrl = source.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DrmData

        if (drmEncoding != other.drmEncoding) return false
        if (licenseUrl != other.licenseUrl) return false

        return true
    }

    override fun hashCode(): Int {
        // For example, a null drmEncoding and a licenseUrl whose hash is h give 31 * 0 + h = h.
        var result = drmEncoding?.hashCode() ?: 0
        result = 31 * result + (licenseUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DrmData(drmEncoding=$drmEncoding, licenseUrl=$licenseUrl)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(drmEncoding)
        dest.writeString(licenseUrl)
    }

    companion object {
        private const val KEY_DRM_ENCODING = "drmEncoding"
        private const val KEY_LICENSE_URL = "licenseUrl"

        /**
         * Static CREATOR field required by Android's Parcelable mechanism; it rebuilds instances
         * through the Parcel constructor.
         */
        @JvmField val CREATOR: Parcelable.Creator<DrmData> = object : Parcelable.Creator<DrmData> {
            override fun createFromParcel(source: Parcel): DrmData {
                return DrmData(source)
            }

            override fun newArray(size: Int): Array<DrmData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
