/*
 * Holds one enabled flag, read from JSON or from a Parcel. The parcel form is a single int, 1 for
 * true and 0 for false. equals, hashCode and toString depend on that flag alone.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class WatchAndPlay : Parcelable {
    companion object {
        private const val KEY_ENABLED = "enabled"

        @JvmField val CREATOR: Parcelable.Creator<WatchAndPlay> = object : Parcelable.Creator<WatchAndPlay> {
            override fun createFromParcel(source: Parcel) = WatchAndPlay(source)
            override fun newArray(size: Int) = arrayOfNulls<WatchAndPlay>(size)
        }
    }

    var enabled: Boolean = false
    private set

    constructor(json: JSONObject) {
        try {
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
        } catch (ex: JSONException) {
            // The error is logged, and enabled stays false.
            Groot.error("Watch and Play", "Error parsing Watch and Play: $ex")
        }
    }

    constructor(source: Parcel) {
        // Any non-zero int reads as true, so both 1 and 5 give enabled.
        enabled = source.readInt() != 0
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt((if (enabled) 1 else 0))
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other?.javaClass != javaClass -> false
        else -> {
            other as WatchAndPlay

            enabled == other.enabled
        }
    }

    /**
     * Boolean hashing gives 1231 for true and 1237 for false.
     */
    override fun hashCode() = enabled.hashCode()

    override fun toString() = "WatchAndPlay(enabled=$enabled)"
}
