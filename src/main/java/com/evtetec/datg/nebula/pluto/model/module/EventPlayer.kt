/*
 * Extends a layout module with a refresh interval, an optional image bundle and an optional Event,
 * built either from JSON or from a Parcel. Each constructor first lets the LayoutModule base
 * consume its share, then fills its three own fields. writeToParcel likewise writes the base
 * first, then refreshSeconds, images and event, matching the read order. equals and hashCode fold
 * in the base's result before these fields.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.jsonArray
import com.evtetec.datg.drax.jsonObject
import com.evtetec.datg.drax.writeParcelParcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.ImageBundle
import java.lang.reflect.InvocationTargetException
import org.json.JSONException
import org.json.JSONObject

class EventPlayer : LayoutModule {

    var refreshSeconds: Int = 0
        private set
    var images: ImageBundle? = null
        private set
    var event: Event? = null
        private set

    @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class,
            InvocationTargetException::class)
    /**
     * optInt yields 0 when refreshSeconds is missing or not numeric, and images or event stay null
     * when their key gives no value. A JSONException is logged and leaves any unset field at its
     * default.
     */
    constructor(json: JSONObject) : super(json) {
        try {
            refreshSeconds = json.optInt(KEY_REFRESH_SECONDS)
            jsonArray(json, KEY_IMAGES)?.let { images = ImageBundle(it) }
            jsonObject(json, KEY_EVENT)?.let { event = Event(it) }
        } catch (e: JSONException) {
            Groot.error("Error parsing EventPlayer: ${e.message}")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventPlayer) return false
        // Base fields are compared first, so two players with equal own fields still differ if
        // their LayoutModule parts do.
        if (!super.equals(other)) return false

        if (refreshSeconds != other.refreshSeconds) return false
        if (images != other.images) return false
        if (event != other.event) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + refreshSeconds
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (event?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return ("EventPlayer(" +
                "refreshSeconds=$refreshSeconds, " +
                "images=$images, " +
                "event=$event" +
                ")")
    }

    /**
     * super must write first because the Parcel constructor calls super(source) before reading
     * refreshSeconds.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(refreshSeconds)
        dest.writeParcelParcelable(images, flags)
        dest.writeParcelParcelable(event, flags)
    }

    /**
     * Reads back exactly what writeToParcel wrote after the base: an int, then two flagged
     * parcelables.
     */
    constructor(source: Parcel) : super(source) {
        refreshSeconds = source.readInt()
        // Each parcelable is preceded by a byte flag, 1 when present
        images = if (source.readByte() == (1).toByte()) source.readParcelable<ImageBundle>(ImageBundle::class.java.classLoader) else null
        event = if (source.readByte() == (1).toByte()) source.readParcelable<Event>(Event::class.java.classLoader) else null
    }

    companion object {

        private const val KEY_REFRESH_SECONDS = "refreshSeconds"
        private const val KEY_IMAGES = "images"
        private const val KEY_EVENT= "event"

        @JvmField
        val CREATOR: Parcelable.Creator<EventPlayer> = object : Parcelable.Creator<EventPlayer> {

            override fun createFromParcel(source: Parcel): EventPlayer {
                return EventPlayer(source)
            }

            override fun newArray(size: Int): Array<EventPlayer?> {
                return arrayOfNulls(size)
            }
        }

    }

}
