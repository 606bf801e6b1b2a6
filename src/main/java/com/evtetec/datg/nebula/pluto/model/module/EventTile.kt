/*
 * Extends Tile with an optional Event, read from the event key of the JSON or restored from a
 * Parcel. The base Tile handles its own data first in both directions, and the single event field
 * follows it. That field is flagged so that an absent event comes back as null.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.jsonObject
import com.evtetec.datg.drax.writeParcelParcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.Tile
import org.json.JSONException
import org.json.JSONObject

class EventTile : Tile {

    var event: Event? = null
        private set

    constructor(json: JSONObject) : super(json) {
        try {
            // Without an event object, event stays null.
            jsonObject(json, KEY_EVENT)?.let { event = Event(it) }
        } catch (e: JSONException) {
            Groot.error("Error parsing EventTile: ${e.message}")
        }
    }

    override fun toString(): String {
        return "EventTile{" +
                "event='" + event + '\'' +
                '}'
    }

    constructor(parcel: Parcel) : super(parcel) {
        event = if (parcel.readByte() == (1).toByte()) parcel.readParcelable(Event::class.java.classLoader) else null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventTile) return false
        // Tile's equality must hold as well, so only the event is compared here.
        if (!super.equals(other)) return false

        if (event != other.event) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (event?.hashCode() ?: 0)
        return result
    }

    /**
     * The write order mirrors the Parcel constructor: base first, then the flagged event.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelParcelable(event, flags)
    }

    companion object {
        const val KEY_EVENT = "event"

        @JvmField
        val CREATOR: Parcelable.Creator<EventTile> = object : Parcelable.Creator<EventTile> {
            override fun createFromParcel(parcel: Parcel) = EventTile(parcel)
            override fun newArray(size: Int) = arrayOfNulls<EventTile>(size)
        }
    }


}
