/*
 * Wraps a single stream type parsed from JSON or a Parcel, mapping free-form type strings to a
 * fixed enum and back. Lookups fall back to UNKNOWN rather than failing.
 */
package com.evtetec.datg.novacorps.player.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONObject

class StreamInfo : Parcelable {

    enum class StreamType(val value: String) {
        HLS("HLS"),
        DASH_WIDEVINE("DASH_WIDEVINE"),
        HLS_FAIRPLAY("FAIRPLAY"),
        UNKNOWN("Unknown");

        companion object {
            @JvmStatic
            fun getStreamType(type: String?): StreamType {
                // Matches on value ignoring case, not on the enum name: "fairplay" gives
                // HLS_FAIRPLAY, while "HLS_FAIRPLAY" and null give UNKNOWN.
                return values().firstOrNull { it.value.equals(type, true) } ?: UNKNOWN
            }
        }

        /**
         * Only HLS and DASH_WIDEVINE have a mapping; HLS_FAIRPLAY and UNKNOWN return null.
         */
        fun toWalkmanValue(): String? {
            return when(this) {
                HLS -> "hls"
                DASH_WIDEVINE -> "dash"
                else -> null
            }
        }
    }

    /**
     * Stays null only when the JSON constructor throws before assignment; otherwise the lookup
     * always yields an enum.
     */
    private var streamType: StreamType? = null

    constructor(source: Parcel) {
        // A null or unrecognised string becomes UNKNOWN here.
        streamType = StreamType.getStreamType(source.readString())
    }

    constructor(json: JSONObject) {
        try {
            streamType = StreamType.getStreamType(JsonUtils.jsonString(json, KEY_STREAM_TYPE))
        } catch (e: Exception) {
            Groot.error("Error parsing StreamInfo: ${e.message}")
        }
    }

    companion object {

        private const val KEY_STREAM_TYPE = "streamType"

        @JvmField
        val CREATOR: Parcelable.Creator<StreamInfo> = object : Parcelable.Creator<StreamInfo> {
            override fun createFromParcel(source: Parcel): StreamInfo {
                return StreamInfo(source)
            }

            override fun newArray(size: Int): Array<StreamInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun getStreamType(): StreamType? {
        return streamType
    }

    /**
     * Used to compare this object to another one
     * @param other the other object to compare
     * @return true if the contents of the object are equal
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StreamInfo

        if (streamType != other.streamType) return false

        return true
    }

    /**
     * Used for HashMap and such
     * @return the hashCode of this object (based off all properties)
     */
    override fun hashCode(): Int {
        // Depends only on streamType, the sole field that equals compares.
        var result = streamType?.hashCode() ?: 0
        return result
    }

    /**
     * Used for printing debug messages
     */
    override fun toString(): String {
        return "StreamInfo(streamType=$streamType, )"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the enum value, not its name, so reading it back gives the same type; a null
        // streamType is written as null and comes back as UNKNOWN.
        dest.writeString(streamType?.value)
    }

}
