/*
 * Holds a rule made of an action, a module name and a minimum count, parsed from JSON or restored
 * from a Parcel. Unlike the layout modules, it implements Parcelable directly and has no base
 * fields. writeToParcel and the Parcel constructor therefore deal only in action, module and
 * minimum, in that order. equals and hashCode use the same three fields.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class Condition : Parcelable {
    var action: String? = null
        private set
    var module: String? = null
        private set
    /**
     * Stays 0 if parsing fails before the minimum key is read.
     */
    var minimum: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Condition is not open, so this is-check rejects every other class just as a class
        // comparison would.
        if (other !is Condition) return false
        if (action != other.action) return false
        if (module != other.module) return false
        if (minimum != other.minimum) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action?.hashCode() ?: 0
        result = 31 * result + (module?.hashCode() ?: 0)
        // The int is added as is: with null action, null module and minimum 5, the result goes 0,
        // then 31*0+0=0, then 31*0+5=5.
        result = 31 * result + minimum
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
        parcel.writeString(module)
        parcel.writeInt(minimum)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Condition(action=$action, module=$module, minimum=$minimum)"
    }

    constructor(json: JSONObject) {
        // A JSONException at any key is logged and the remaining fields keep their defaults, null
        // for the strings and 0 for minimum.
        try {
            action = JsonUtils.jsonString(json, KEY_ACTION)
            module = JsonUtils.jsonString(json, KEY_MODULE)
            minimum = JsonUtils.jsonInt(json, KEY_MIN)
        } catch (e: JSONException) {
            Groot.error("Error parsing Condition: " + e.message)
        }
    }

    constructor(parcel: Parcel) {
        action = parcel.readString()
        module = parcel.readString()
        minimum = parcel.readInt()
    }

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_MODULE = "module"
        private const val KEY_MIN = "minimum"

        @JvmField
        val CREATOR: Parcelable.Creator<Condition> = object : Parcelable.Creator<Condition> {
            override fun createFromParcel(parcel: Parcel): Condition {
                return Condition(parcel)
            }

            override fun newArray(size: Int): Array<Condition?> {
                return arrayOfNulls(size)
            }
        }
    }
}
