/*
 * Holds a messaging setting with a duration, an enabled flag and an optional trigger string, and
 * is nested inside Live. It is built from JSON or restored from a Parcel. The JSON constructor
 * reads the three keys in order, and writeToParcel and the Parcel constructor handle the same
 * three values in the same order, using ParcelUtils helpers for the boolean. equals and hashCode
 * cover all three fields.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class NrfUserAccessMessaging : Parcelable {

    var duration = 0L
        private set
    var enabled = false
        private set
    var guideDigitalProgrammingTrigger: String? = null
        private set

    companion object {

        private const val KEY_DURATION = "duration"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_GUIDE_DIGITAL_PROGRAMMING_TRIGGER = "guideDigitalProgrammingTrigger"

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<NrfUserAccessMessaging> =
            object : Parcelable.Creator<NrfUserAccessMessaging> {
                override fun createFromParcel(source: Parcel): NrfUserAccessMessaging = NrfUserAccessMessaging(source)
                override fun newArray(size: Int): Array<NrfUserAccessMessaging?> = arrayOfNulls(size)
            }
    }

    constructor(json: JSONObject) {
        // On a JSONException the error is logged and the object keeps whatever fields were parsed
        // before it. The rest stay 0, false or null.
        try {
            duration = JsonUtils.jsonLong(json, KEY_DURATION)
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            guideDigitalProgrammingTrigger = JsonUtils.jsonString(json, KEY_GUIDE_DIGITAL_PROGRAMMING_TRIGGER)
        } catch (e: JSONException) {
            Groot.error("NrfUserAccessMessaging", "Error parsing NrfUserAccessMessaging: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (javaClass != other?.javaClass) {
            return false
        }

        other as NrfUserAccessMessaging

        if (duration != other.duration) {
            return false
        }
        if (enabled != other.enabled) {
            return false
        }
        return guideDigitalProgrammingTrigger == other.guideDigitalProgrammingTrigger
    }

    override fun hashCode(): Int {
        // Example: duration 0, enabled false and no trigger give (0 * 31 + 1237) * 31 + 0 = 38347.
        var result = duration.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + (guideDigitalProgrammingTrigger?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(duration)
        // Written through ParcelUtils rather than as a raw byte, so the read side must use
        // ParcelUtils.readBoolean to stay in step.
        ParcelUtils.writeBoolean(dest, enabled)
        dest.writeString(guideDigitalProgrammingTrigger)
    }

    constructor(source: Parcel) {
        duration = source.readLong()
        // readBoolean returns a nullable value, and null falls back to false.
        enabled = ParcelUtils.readBoolean(source) ?: false
        guideDigitalProgrammingTrigger = source.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "NrfUserAccessMessaging(duration=$duration, enabled=$enabled, " +
            "guideDigitalProgrammingTrigger=$guideDigitalProgrammingTrigger)"
    }
}
