/*
 * Holds one enabled flag from JSON and carries it through a Parcel as an int. A JSONException
 * while reading the flag is logged and leaves the flag false.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class TransportControls : Parcelable {

    companion object {
        private const val KEY_ENABLED = "enabled"

        @JvmField
        val CREATOR: Parcelable.Creator<TransportControls> = object : Parcelable.Creator<TransportControls> {
            override fun newArray(size: Int): Array<TransportControls?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel): TransportControls = TransportControls(source)
        }
    }

    var enabled: Boolean = false
        private set

    constructor(json: JSONObject) {
            try {
                enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            } catch (e: JSONException) {
                Groot.error("TransportControls", "Error parsing TransportControls", e)
            }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TransportControls

        if (enabled != other.enabled) return false

        return true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Encoded as 1 or 0 with a plain int rather than through ParcelUtils, and read back by the
        // Parcel constructor.
        parcel.writeInt(if (enabled) 1 else 0)
    }

    constructor(parcel: Parcel) {
            // Any nonzero int reads as true, so only 0 gives false.
            enabled = parcel.readInt() != 0
    }

    override fun describeContents() = 0

    override fun hashCode(): Int {
        // Depends only on enabled, matching equals.
        return enabled.hashCode()
    }

    override fun toString(): String {
        return "TransportControls(enabled=$enabled)"
    }
}
