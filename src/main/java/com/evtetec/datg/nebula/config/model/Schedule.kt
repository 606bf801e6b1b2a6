/*
 * Holds a forward and a backward day count read from JSON. It is passed between components as a
 * Parcelable of two ints, written and read in the same order.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Schedule : Parcelable {


    companion object {
        private const val KEY_DAYS_FORWARD = "daysForward"
        private const val KEY_DAYS_BACKWARD = "daysBackward"

        @JvmField
        val CREATOR: Parcelable.Creator<Schedule> = object : Parcelable.Creator<Schedule> {
            override fun newArray(size: Int): Array<Schedule?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel): Schedule = Schedule(source)
        }
    }

    var daysForward: Int = 0
        private set
    var daysBackward: Int = 0
        private set

    /**
     * A failure on the second key leaves daysForward at its parsed value and daysBackward at 0.
     * The exception text is logged, not rethrown.
     */
    constructor(json: JSONObject) {
            try {
                daysForward = JsonUtils.jsonInt(json, KEY_DAYS_FORWARD)
                daysBackward = JsonUtils.jsonInt(json, KEY_DAYS_BACKWARD)
            } catch (e: JSONException) {
                Groot.error("Schedule",  "Error parsing Schedule: $e" )
            }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Schedule

        if (daysForward != other.daysForward) return false
        if (daysBackward != other.daysBackward) return false

        return true
    }

    /**
     * For example, daysForward 2 and daysBackward 3 give 31 * 2 + 3 = 65.
     */
    override fun hashCode(): Int {
        var result = daysForward.hashCode()
        result = 31 * result + daysBackward.hashCode()
        return result
    }

    override fun describeContents(): Int = 0

    /**
     * Must match the read order in the Parcel constructor: daysForward first, then daysBackward.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
       dest.writeInt(daysForward)
       dest.writeInt(daysBackward)
    }

    constructor(source: Parcel) {
        daysForward = source.readInt()
        daysBackward = source.readInt()
    }

    override fun toString(): String {
        return "Schedule(daysForward=$daysForward, daysBackward=$daysBackward)"
    }
}
