/*
 * Holds a games auth flag and a cache storage size, parsed from a JSON config object or restored
 * from a Parcel. writeToParcel writes the flag as one byte and then the int, the order the Parcel
 * constructor reads them.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class Games : Parcelable {

    /**
     * Defaults to true, unlike the other flags here, so if JSON parsing throws before this is set,
     * it stays true.
     */
    var authEnabled: Boolean = true
        private set

    var cacheStorageSize: Int = 0
        private set

    constructor(json: JSONObject) {
        try {
            // Read first; a JSONException here also leaves cacheStorageSize at 0, and the error is
            // logged rather than rethrown.
            authEnabled = JsonUtils.jsonBoolean(json, KEY_AUTH_ENABLED)
            cacheStorageSize = JsonUtils.jsonInt(json, KEY_CACHE_STORAGE_SIZE)
        } catch (e: JSONException) {
            Groot.error("Games", "Error parsing Games: $e")
        }

    }

    constructor(source: Parcel) {
        // Any nonzero byte means true, matching the 1 or 0 written in writeToParcel.
        authEnabled = source.readByte() != 0.toByte()
        cacheStorageSize = source.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (authEnabled) 1 else 0).toByte())
        dest.writeInt(cacheStorageSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Games

        if (authEnabled != other.authEnabled) return false
        if (cacheStorageSize != other.cacheStorageSize) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares; cacheStorageSize enters as its raw int.
     */
    override fun hashCode(): Int {
        var result = authEnabled.hashCode()
        result = 31 * result + cacheStorageSize
        return result
    }

    override fun toString(): String {
        return "Games(authEnabled=$authEnabled" +
                ", cacheStorageSize=" + cacheStorageSize +
                ')'
    }

    companion object {

        private const val KEY_AUTH_ENABLED = "authEnabled"
        private const val KEY_CACHE_STORAGE_SIZE = "cacheStorageSize"

        @JvmField val CREATOR: Parcelable.Creator<Games> = object : Parcelable.Creator<Games> {
            override fun createFromParcel(source: Parcel): Games {
                return Games(source)
            }

            override fun newArray(size: Int): Array<Games?> {
                return arrayOfNulls(size)
            }
        }
    }
}
