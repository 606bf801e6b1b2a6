/*
 * Holds one click entry as a type and value string pair, read from the JSON keys "type" and
 * "value" or from a Parcel in the same order writeToParcel writes them. Either field may be null,
 * and equals and hashCode treat null consistently.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class Click : Parcelable {

    var type: String? = null
        private set
    var value: String? = null
        private set

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        type = JsonUtils.jsonString(json, KEY_TYPE)
        value = JsonUtils.jsonString(json, KEY_VALUE)
    }

    /**
     * Reads type before value, matching writeToParcel. Swapping either side silently swaps the two
     * fields.
     */
    private constructor(parcel: Parcel) {
        type = parcel.readString()
        value = parcel.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != Click::class.java) return false

        other as Click

        if (type != other.type) return false
        if (value != other.value) return false

        return true
    }

    /**
     * A null field contributes 0. For example, type "a" (hash 97) with a null value gives 97·31 +
     * 0 = 3007.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
        "Click{" +
            "type=" + type +
            ",value=" + value +
            '}'

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(type)
            writeString(value)
        }
    }

    override fun describeContents() =
        0

    companion object {

        private const val KEY_TYPE = "type"
        private const val KEY_VALUE = "value"

        /**
         * AnalyticsTracker's Parcel constructor uses this CREATOR to rebuild its clicks list.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Click> =
            object : Parcelable.Creator<Click> {
                override fun createFromParcel(source: Parcel) =
                    Click(source)

                override fun newArray(size: Int) =
                    arrayOfNulls<Click>(size)
            }
    }
}
