/*
 * Holds a parameters string and a callback string, read from JSON or restored from a Parcel in
 * writeToParcel's order. The JSON constructor catches parse errors and logs them instead of
 * throwing, so a Moat can exist with one or both fields null.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Moat : Parcelable {

    var parameters: String? = null
        private set
    var callback: String? = null
        private set

    /**
     * If reading parameters throws, callback is never read and both stay null. If only callback
     * throws, parameters keeps its value. In either case the exception is logged through
     * Groot.error and construction still succeeds.
     */
    constructor(json: JSONObject) {
        try {
            parameters = JsonUtils.jsonString(json, KEY_PARAMETERS)
            callback = JsonUtils.jsonString(json, KEY_CALLBACK)
        } catch (exception: JSONException) {
            Groot.error("Moat", "Error parsing Moat: $exception")
        }
    }

    /**
     * Unlike the private parcel constructors in Click and AnalyticsTracker, this one is public. It
     * reads parameters then callback, matching writeToParcel.
     */
    constructor(source: Parcel) {
        parameters = source.readString()
        callback = source.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, and a null other yields a null javaClass and therefore
        // false.
        if (Moat::class.java != other?.javaClass) return false

        other as Moat

        if (parameters != other.parameters) return false
        if (callback != other.callback) return false

        return true
    }

    /**
     * Combines fields as 31·hash(parameters) + hash(callback), with null counted as 0. So a Moat
     * with both fields null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = parameters?.hashCode() ?: 0
        result = 31 * result + (callback?.hashCode() ?: 0)
        return result
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(parameters)
            writeString(callback)
        }
    }

    override fun toString() = "Moat(parameters=$parameters, callback=$callback)"

    companion object {
        private const val KEY_PARAMETERS = "parameters"
        private const val KEY_CALLBACK = "callback"

        @JvmField
        val CREATOR: Parcelable.Creator<Moat> = object : Parcelable.Creator<Moat> {
            override fun createFromParcel(source: Parcel): Moat = Moat(source)
            override fun newArray(size: Int): Array<Moat?> = arrayOfNulls(size)
        }
    }
}
