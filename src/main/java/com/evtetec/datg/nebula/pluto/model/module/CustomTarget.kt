/*
 * Holds one name/value pair used as a custom ad target, parsed from a JSON object or restored from
 * a Parcel. writeToParcel writes name then value, and the Parcel constructor reads them in that
 * same order. AdMarker keeps a list of these and restores it through Parcel.readList with this
 * class's loader. Equality and hashing use both strings, so two targets with the same name and
 * value are interchangeable in that list.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class CustomTarget : Parcelable {
    var name: String? = null
        private set
    var value: String? = null
        private set

    constructor(json: JSONObject) {
        // If parsing throws, the error is logged under the tag CustomTarget and any field not yet
        // read stays null.
        try {
            name = JsonUtils.jsonString(json, KEY_NAME)
            value = JsonUtils.jsonString(json, KEY_VALUE)
        } catch (ex: JSONException) {
            Groot.error("CustomTarget", "Error parsing CustomTarget: $ex")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CustomTarget

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        // With a null name the hash starts at 0, so only the value contributes.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
    }

    constructor(parcel: Parcel) {
        name = parcel.readString()
        value = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "CustomTarget(name=$name, value=$value)"
    }

    companion object {
        /**
         * Unlike the key constants in the other classes shown, these are public.
         */
        const val KEY_NAME = "name"
        const val KEY_VALUE = "value"

        @JvmField
        val CREATOR: Parcelable.Creator<CustomTarget> = object : Parcelable.Creator<CustomTarget> {
            override fun createFromParcel(parcel: Parcel): CustomTarget {
                return CustomTarget(parcel)
            }

            override fun newArray(size: Int): Array<CustomTarget?> {
                return arrayOfNulls(size)
            }
        }
    }
}
