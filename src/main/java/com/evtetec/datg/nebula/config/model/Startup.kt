/*
 * Wraps an optional DayPart section from JSON and passes it through a Parcel behind a presence
 * byte. The JSON constructor leaves dayPart null when the key yields no object or parsing throws.
 * equals, hashCode and toString all depend on that one field.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Startup : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Startup> = object : Parcelable.Creator<Startup> {
            override fun newArray(size: Int): Array<Startup?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = Startup(source)
        }

        private const val KEY_DAY_PART = "dayPart"
    }

    var dayPart: DayPart? = null
        private set

    constructor(json: JSONObject) {
           try {
               // DayPart is built only when an object comes back for the key. A JSONException here
               // is logged and leaves dayPart null.
               JsonUtils.jsonObject(json, KEY_DAY_PART)?.let { dayPart = DayPart(it) }
           } catch (e: JSONException) {
               Groot.error("Startup", "Error parsing Startup", e)
           }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Startup

        if (dayPart != other.dayPart) return false

        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // ParcelUtils writes the presence byte that the Parcel constructor checks before reading
        // the DayPart.
        ParcelUtils.writeParcelParcelable(dest, dayPart, flags)
    }

    // A leading byte of 1 marks a non-null DayPart
    constructor(source: Parcel) {
            dayPart = if(source.readByte() == 1.toByte()) source.readParcelable<DayPart>(DayPart::class.java.classLoader) else null
    }

    override fun hashCode(): Int {
        // A null dayPart hashes to 0.
        return dayPart?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Startup(dayPart=$dayPart)"
    }
}
