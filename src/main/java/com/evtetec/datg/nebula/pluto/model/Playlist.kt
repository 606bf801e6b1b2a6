/*
 * Models a playlist as an id and a title taken from JSON, with value equality and Android parcel
 * support. There are two ways to build one: from JSON or from a Parcel. writeToParcel writes id
 * and then title, and the parcel constructor reads them in that same order, so adding a field
 * means updating both and also equals and hashCode.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Playlist : Parcelable {

    var id: String? = null
        private set

    var title: String? = null
        private set

    constructor(json: JSONObject) {
        // A JSONException stops at the field that failed. Fields assigned before it keep their
        // values, and the rest stay null.
        try {
            id = JsonUtils.jsonString(json, KEY_ID)
            title = JsonUtils.jsonString(json, KEY_TITLE)
        } catch (e: JSONException) {
            Groot.error("Error parsing Layout: ${e.message}")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // An exact class match rather than an is check, so a subclass instance never equals a
        // Playlist. A null other also fails here through the safe call.
        if (Playlist::class.java != other?.javaClass) {
            return false
        }

        other as Playlist

        if (id != other.id) {
            return false
        }
        return title == other.title
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
    }

    constructor(source: Parcel) {
        id = source.readString()
        title = source.readString()
    }

    override fun toString(): String = "Playlist(id=$id, title=$title)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Playlist> = object : Parcelable.Creator<Playlist> {
            override fun createFromParcel(source: Parcel): Playlist = Playlist(source)
            override fun newArray(size: Int): Array<Playlist?> = arrayOfNulls(size)
        }

        private const val KEY_ID: String = "id"
        private const val KEY_TITLE: String = "title"
    }
}
