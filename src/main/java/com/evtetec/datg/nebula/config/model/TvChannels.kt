/*
 * Holds a channel settings block (an enabled flag, a refresh interval and an optional list of
 * channel strings) built either from a JSON object or from a Parcel. The JSON constructor fills
 * the fields in order and logs a JSONException instead of throwing it. The Parcel constructor
 * reads fields back in the order writeToParcel writes them, so both must change together. equals
 * and hashCode both use all three fields, so equal objects hash alike.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class TvChannels : Parcelable {
    var enabled: Boolean = false
        private set
    var refreshInterval: Long = 0L
        private set
    /**
     * Null when the JSON gives no array under the channels key or when parsing stopped earlier; an
     * empty list when the array exists but yields no strings.
     */
    var channels: List<String>? = null
        private set

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_REFRESH_INTERVAL = "refreshInterval"
        private const val KEY_CHANNELS = "channels"

        @JvmField val CREATOR = object : Parcelable.Creator<TvChannels> {
            override fun createFromParcel(source: Parcel): TvChannels = TvChannels(source)
            override fun newArray(size: Int): Array<TvChannels?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) {
        // If any step throws a JSONException, later fields keep their defaults and the object is
        // still built.
        try {
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            refreshInterval = JsonUtils.jsonLong(json, KEY_REFRESH_INTERVAL)
            val channelsArray = JsonUtils.jsonArray(json, KEY_CHANNELS)
            channels = channelsArray?.let {
                val list = ArrayList<String>()
                for (i in 0 until it.length()) {
                    // Entries for which optString returns null are skipped, so the list can be
                    // shorter than the JSON array.
                    it.optString(i, null)?.let { channel ->
                        list.add(channel)
                    }
                }
                return@let list
            }
        } catch (ex: JSONException) {
            Groot.error("TvChannels", "Error parsing TvChannels: $ex")
        }
    }

    constructor(source: Parcel) {
        enabled = ParcelUtils.readBoolean(source) ?: false
        refreshInterval = source.readLong()
        // A byte of 1 means a list follows and any other value gives null, so this relies on
        // ParcelUtils.writeParcelList writing that marker ahead of the list.
        channels = if (source.readByte() == 1.toByte()) {
            ArrayList<String>().apply {
                source.readList(this, String::class.java.classLoader)
            }
        } else {
            null
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeBoolean(dest, enabled)
        dest.writeLong(refreshInterval)
        ParcelUtils.writeParcelList(dest, channels)
    }

    override fun toString(): String {
        return "TvChannels(enabled=$enabled, refreshInterval=$refreshInterval, channels=$channels)"
    }

    override fun hashCode(): Int {
        // Example: enabled true, refreshInterval 0 and channels null give 1231, then 31 * 1231 =
        // 38161, then 31 * 38161 + 0 = 1182991.
        var hash = enabled.hashCode()
        hash = 31 * hash + refreshInterval.hashCode()
        hash = 31 * hash + (channels?.hashCode() ?: 0)
        return hash
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is TvChannels -> false
        enabled != other.enabled -> false
        refreshInterval != other.refreshInterval -> false
        channels != other.channels -> false
        else -> true
    }
}
