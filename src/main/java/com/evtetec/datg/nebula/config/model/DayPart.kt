/*
 * Holds a start and end string, read from a JSON config object or a Parcel. Both may be null, and
 * the Parcel constructor reads them in the order writeToParcel writes them.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class DayPart : Parcelable {

    var start: String? = null
        private set

    var end: String? = null
        private set

    constructor(json: JSONObject) {
        try {
            // If reading start throws a JSONException, end is left null as well, and the error is
            // only logged.
            start = JsonUtils.jsonString(json, KEY_START)
            end = JsonUtils.jsonString(json, KEY_END)
        } catch (e: JSONException) {
            Groot.error("DayPart", "Error parsing DayPart", e)
        }
    }

    constructor(source: Parcel) {
        this.start = source.readString()
        this.end = source.readString()
    }

    /**
     * Parcel string writes accept null, so a null start or end comes back as null after the round
     * trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(start)
        dest.writeString(end)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DayPart

        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    /**
     * A null field contributes 0, so two DayParts with both fields null hash alike, which is
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = start?.hashCode() ?: 0
        result = 31 * result + (end?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return ("DayPart(start=" + start +
                ", end=" + end +
                ')')
    }

    companion object {
        private const val KEY_START = "start"
        private const val KEY_END = "end"

        @JvmField val CREATOR: Parcelable.Creator<DayPart> = object : Parcelable.Creator<DayPart> {
            override fun createFromParcel(source: Parcel): DayPart {
                return DayPart(source)
            }

            override fun newArray(size: Int): Array<DayPart?> {
                return arrayOfNulls(size)
            }
        }
    }
}
