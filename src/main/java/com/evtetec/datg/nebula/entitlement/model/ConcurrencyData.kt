/*
 * Holds a concurrency token, id and content id, read from a JSON object or restored from a Parcel,
 * with value equality over all three fields. Setters are private, so the values are fixed once
 * either constructor has run.
 */
package com.evtetec.datg.nebula.entitlement.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class ConcurrencyData : Parcelable {
    var token: String? = null
        private set
    var id: String? = null
        private set
    var contentId: String? = null
        private set

    /**
     * Fields are read in the order token, id, contentId. If JsonUtils.jsonString throws
     * JSONException, the error is logged through Groot, that field and any after it stay null, and
     * no exception reaches the caller.
     */
    constructor(json: JSONObject) {
        try {
            token = JsonUtils.jsonString(json, KEY_TOKEN)
            id = JsonUtils.jsonString(json, KEY_ID)
            contentId = JsonUtils.jsonString(json, KEY_CONTENT_ID)

        } catch (e: JSONException) {
            Groot.error("Error Parsing ConcurrencyData: $e")
        }

    }

    /**
     * Reads strings in the same order writeToParcel writes them; changing either order alone would
     * swap field values after unparceling.
     */
    constructor(source: Parcel) {
        token = source.readString()
        id = source.readString()
        contentId = source.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ConcurrencyData

        if (token != other.token) return false
        if (id != other.id) return false
        if (contentId != other.contentId) return false

        return true
    }

    override fun hashCode(): Int {
        // Null fields hash to 0, so an instance with all three fields null hashes to 0, which
        // stays consistent with equals treating two nulls as equal.
        var result = token?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (contentId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ConcurrencyData(token=$token, id=$id, contentId=$contentId)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeString(id)
        dest.writeString(contentId)
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_ID = "id"
        private const val KEY_CONTENT_ID = "contentId"

        /**
         * Static CREATOR field that Android's Parcelable mechanism needs to rebuild instances
         * through the Parcel constructor.
         */
        @JvmField val CREATOR: Parcelable.Creator<ConcurrencyData> = object : Parcelable.Creator<ConcurrencyData> {
            override fun createFromParcel(source: Parcel): ConcurrencyData {
                return ConcurrencyData(source)
            }

            override fun newArray(size: Int): Array<ConcurrencyData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
