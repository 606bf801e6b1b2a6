/*
 * Holds a daily-surprise on/off flag and a retry duration, built from a JSON config object or from
 * a Parcel and written back to a Parcel. The Parcel constructor reads the flag and then the long,
 * in the same order writeToParcel writes them.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class DailySurprise : Parcelable {

    var enabled: Boolean = false
        private set

    var retryDuration: Long = 0
        private set

    constructor(json: JSONObject) {
        try {
            // If reading enabled throws a JSONException, retryDuration is never read and stays 0;
            // the error is logged and construction still completes.
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            retryDuration = JsonUtils.jsonLong(json, KEY_RETRY_DURATION)
        } catch (e: JSONException) {
            Groot.error("DailySurprise", "Error Parsing DailySurprise", e)
        }

    }

    constructor(source: Parcel) {
        // Read through ParcelUtils to pair with ParcelUtils.writeBoolean in writeToParcel; a null
        // result becomes false.
        enabled = ParcelUtils.readBoolean(source) ?: false
        retryDuration = source.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            ParcelUtils.writeBoolean(this, enabled)
            writeLong(retryDuration)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (DailySurprise::class.java != other?.javaClass) return false

        other as DailySurprise

        if (enabled != other.enabled) return false
        if (retryDuration != other.retryDuration) return false

        return true
    }

    /**
     * Uses the same two fields as equals, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + retryDuration.hashCode()
        return result
    }

    override fun toString(): String {
        return ("DailySurprise(enabled=$enabled, retryDuration=$retryDuration)")
    }

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_RETRY_DURATION = "retryDuration"

        @JvmField val CREATOR: Parcelable.Creator<DailySurprise> = object : Parcelable.Creator<DailySurprise> {
            override fun createFromParcel(source: Parcel): DailySurprise {
                return DailySurprise(source)
            }

            override fun newArray(size: Int): Array<DailySurprise?> {
                return arrayOfNulls(size)
            }
        }
    }
}
