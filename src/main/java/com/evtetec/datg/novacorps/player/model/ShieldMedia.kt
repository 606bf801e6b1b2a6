/*
 * Models a media description that is built from a JSON object or restored from a Parcel, and
 * written back to a Parcel for passing between Android components. Both constructors fill the same
 * six properties, whose setters are private, so the values are fixed once construction ends. A
 * nested StreamInfo is parsed or unparceled through its own constructors. equals and hashCode
 * cover all six properties, which keeps them consistent for use as map keys.
 */
package com.evtetec.datg.novacorps.player.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONObject

class ShieldMedia : Parcelable {

    var stream: String? = null
        private set
    var hasPassThroughAds: Boolean = false
        private set
    var hasEspnId3Heartbeats: Boolean = false
        private set
    var hasNielsenWatermarks: Boolean = false
        private set
    var commercialReplacement: String? = null
        private set
    var streamInfo: StreamInfo? = null
        private set


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * misaligns every later read.
     */
    constructor(source: Parcel) {
        stream = source.readString()
        hasPassThroughAds = source.readBoolean()
        hasEspnId3Heartbeats = source.readBoolean()
        hasNielsenWatermarks = source.readBoolean()
        commercialReplacement = source.readString()
        // A byte of 1 signals a parcelled StreamInfo and any other value leaves it null, so this
        // must match what ParcelUtils.writeParcelParcelable emits.
        streamInfo = if (source.readByte().toInt() == 1) source.readParcelable(StreamInfo::class.java.classLoader) else null

    }

    constructor(json: JSONObject) {
        // Failures are logged, not thrown: properties assigned before the failing key keep their
        // values, the rest stay null or false, and the object is still created.
        try {
            stream = JsonUtils.jsonString(json, KEY_STREAM)
            hasPassThroughAds = JsonUtils.jsonBoolean(json, KEY_HAS_PASSTHROUGH_ADDS)
            hasEspnId3Heartbeats = JsonUtils.jsonBoolean(json, KEY_HAS_ESPN_ID3_HEARTBEATS)
            hasNielsenWatermarks = JsonUtils.jsonBoolean(json, KEY_HAS_NIELSEN_WATERMARKS)
            commercialReplacement = JsonUtils.jsonString(json, KEY_COMMERCIAL_REPLACEMENT)
            // Only a present streamInfo object is parsed into a StreamInfo; otherwise the property
            // stays null.
            streamInfo = JsonUtils.jsonObject(json, KEY_STREAM_INFO)?.let { StreamInfo(it) }
        } catch (e: Exception) {
            Groot.error("Error parsing ShieldMedia: ${e.message}")
        }
    }

    companion object {

        private const val KEY_STREAM = "stream"
        private const val KEY_HAS_PASSTHROUGH_ADDS = "hasPassThroughAds"
        private const val KEY_HAS_ESPN_ID3_HEARTBEATS = "hasEspnId3Heartbeats"
        private const val KEY_HAS_NIELSEN_WATERMARKS = "hasNielsenWatermarks"
        private const val KEY_COMMERCIAL_REPLACEMENT = "commercialReplacement"
        private const val KEY_STREAM_INFO = "streamInfo"
        /**
         * JvmField exposes CREATOR as a static field, which Android needs so it can find the
         * creator by reflection when unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ShieldMedia> = object : Parcelable.Creator<ShieldMedia> {
            override fun createFromParcel(source: Parcel): ShieldMedia {
                return ShieldMedia(source)
            }

            override fun newArray(size: Int): Array<ShieldMedia?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Used to compare this object to another one
     * @param other the other object to compare
     * @return true if the contents of the object are equal
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShieldMedia

        if (stream != other.stream) return false
        if (hasPassThroughAds != other.hasPassThroughAds) return false
        if (hasEspnId3Heartbeats != other.hasEspnId3Heartbeats) return false
        if (hasNielsenWatermarks != other.hasNielsenWatermarks) return false
        if (commercialReplacement != other.commercialReplacement) return false
        if (streamInfo != other.streamInfo) return false

        return true
    }

    /**
     * Used for hashmap and such
     * @return the hashCode of this object (based off all properties)
     */
    override fun hashCode(): Int {
        // Combines the fields with the multiplier 31, counting null strings and a null streamInfo
        // as 0, over the same fields that equals compares.
        var result = stream?.hashCode() ?: 0
        result = 31 * result + hasPassThroughAds.hashCode()
        result = 31 * result + hasEspnId3Heartbeats.hashCode()
        result = 31 * result + hasNielsenWatermarks.hashCode()
        result = 31 * result + (commercialReplacement?.hashCode() ?: 0)
        result = 31 * result + (streamInfo?.hashCode() ?: 0)
        return result
    }

    /**
     * Used for printing debug messages
     */
    override fun toString(): String {
        return "ShieldMedia(stream=$stream, hasPassThroughAds=$hasPassThroughAds, " +
                "hasEspnId3Heartbeats=$hasEspnId3Heartbeats, hasNielsenWatermarks=$hasNielsenWatermarks, " +
                "commercialReplacement=$commercialReplacement" +
                "streamInfo=$streamInfo)"
    }

    /**
     * Returns 0 since nothing written here is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, i: Int) {
        dest.writeString(stream)
        dest.writeBoolean(hasPassThroughAds)
        dest.writeBoolean(hasEspnId3Heartbeats)
        dest.writeBoolean(hasNielsenWatermarks)
        dest.writeString(commercialReplacement)
        // streamInfo goes last, matching the final read in the Parcel constructor.
        ParcelUtils.writeParcelParcelable(dest, streamInfo, i)
    }
}
