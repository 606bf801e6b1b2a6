/*
 * Holds a name and text pair, read from a JSON object or restored from a Parcel, with value-based
 * equality and hashing over both strings.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils.jsonString
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Line : Parcelable {

    companion object {

        /**
         * Android finds this static CREATOR field when unparcelling, and it delegates to the
         * Parcel constructor.
         */
        @Suppress("UNUSED")
        @JvmField
        val CREATOR: Parcelable.Creator<Line> = object : Parcelable.Creator<Line> {
            override fun createFromParcel(source: Parcel): Line =
                    Line(source)

            override fun newArray(size: Int): Array<Line?> =
                    arrayOfNulls(size)
        }

        private const val KEY_NAME = "name"

        private const val KEY_TEXT = "text"
    }

    var name: String? = null
        private set

    var text: String? = null
        private set

    /**
     * If reading either key throws JSONException, the message goes to Groot.error and any property
     * not yet assigned stays null. For example, a failure on text keeps the name already parsed.
     */
    constructor(json: JSONObject) {
        try {
            name = jsonString(json, KEY_NAME)
            text = jsonString(json, KEY_TEXT)
        } catch (e: JSONException) {
            Groot.error("Error parsing Line: " + e.message)
        }
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Line

        if (name != other.name) return false
        if (text != other.text) return false

        return true
    }

    /**
     * A null name starts the hash at 0. For example, with both properties null the result is 31 *
     * 0 + 0 = 0.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (text?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Line(name=$name, text=$text)"
    }

    /**
     * name is written before text, and the Parcel constructor reads them in that same order, so
     * the two must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(text)
    }

    constructor(source: Parcel) {
        name = source.readString()
        text = source.readString()
    }
}
