/*
 * Holds a list of genre strings read from a JSON "genres" array and carries it between Android
 * components as a Parcelable. The parcel constructor reads back the single string list that
 * writeToParcel writes, so the two must stay in step.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.toStringList
import org.json.JSONException
import org.json.JSONObject

class Nielsen : Parcelable {

    var genres: List<String>? = null
        private set

    constructor(json: JSONObject) {
        // If the key is missing or is not an array, the JSONException is logged and genres stays
        // null, so construction never fails.
        try {
            genres = json.getJSONArray("genres").toStringList()
        } catch (e: JSONException) {
            Groot.error("Nielsen", "Error parsing Nielsen genres: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Nielsen) {
            return false
        }
        // Equality rests on genres alone, so two instances that both failed to parse are equal.
        return genres == other.genres
    }

    override fun hashCode(): Int = genres?.hashCode() ?: 0

    override fun toString(): String = "Nielsen(genres=$genres)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(genres)
    }

    constructor(source: Parcel) {
        genres = source.createStringArrayList()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Nielsen> = object : Parcelable.Creator<Nielsen> {
            override fun createFromParcel(source: Parcel): Nielsen = Nielsen(source)
            override fun newArray(size: Int): Array<Nielsen?> = arrayOfNulls(size)
        }
    }
}
