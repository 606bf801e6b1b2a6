/*
 * Extends VideoTile with an optional playlist id read from JSON and adds that id to the
 * superclass's equality, hashing, string form and parceling. writeToParcel writes the VideoTile
 * data before playlistId, so the parcel constructor must let super consume its part first and only
 * then read the id.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class PlaylistTile : VideoTile {

    companion object {

        private const val KEY_PLAYLIST_ID = "playlistId"

        @JvmField
        val CREATOR: Parcelable.Creator<PlaylistTile> = object : Parcelable.Creator<PlaylistTile> {

            override fun createFromParcel(source: Parcel): PlaylistTile {
                return PlaylistTile(source)
            }

            override fun newArray(size: Int): Array<PlaylistTile?> {
                return arrayOfNulls(size)
            }
        }
    }

    var playlistId: String? = null

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // Only a present key is read, so a missing key leaves playlistId null. A JSONException
        // from getString is not caught here and reaches the caller.
        if (jsonObject.has(KEY_PLAYLIST_ID)) {
            playlistId = jsonObject.getString(KEY_PLAYLIST_ID)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || PlaylistTile::class.java != other.javaClass) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }

        val that = other as PlaylistTile

        // This is a null-safe comparison: two null ids count as equal, which matches hashCode
        // adding 0 for a null id.
        return if (playlistId != null) playlistId == that.playlistId else that.playlistId == null
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (playlistId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PlaylistTile{" +
                "playlistId=" + playlistId +
                "}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(this.playlistId)
    }

    constructor(source: Parcel) : super(source) {
        this.playlistId = source.readString()
    }
}
