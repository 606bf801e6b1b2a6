/*
 * Holds video player settings: timing intervals, display and output flags, a cast receiver id,
 * concurrency monitoring settings and five optional nested setting objects. It is built from a
 * JSON object or rebuilt from a Parcel. The JSON constructor reads the scalar values first and
 * then each nested object. The Parcel constructor must read in exactly the order writeToParcel
 * writes, which differs from the JSON order. Any field added here has to be placed at the same
 * point in both parcel methods and also added to equals, hashCode and toString.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class VideoPlayer : Parcelable {

    /**
     * Stays 0 if the JSON parse throws before reaching it.
     */
    var historyInterval: Long = 0L
        private set
    var contentInterval: Long = 0L
        private set
    var hardwiredExternalDisplaysEnabled: Boolean = false
        private set
    var secureExternalOutput: Boolean = false
        private set
    /**
     * Each nested object stays null unless the JSON holds an object under its key and parsing got
     * that far.
     */
    var ads: Ads? = null
        private set
    var live: Live? = null
        private set
    var alexaVideoSkills: AlexaVideoSkills? = null
        private set
    var continuousPlayback: ContinuousPlayback? = null
        private set
    var prerollOnResume: Boolean = false
        private set
    var castReceiverId: String? = null
        private set
    var concurrencyMonitoringEnabled: Boolean = false
        private set
    var concurrencyMonitoringUrl: String? = null
        private set
    var concurrencyMonitoringHeartbeatInterval: Long = 0L
        private set
    var transportControls: TransportControls? = null
        private set

    companion object {
        private const val KEY_HISTORY_INTERVAL = "historyInterval"
        private const val KEY_CONTENT_INTERVAL = "contentInterval"
        private const val KEY_HARDWIRED_EXTERNAL_DISPLAYS_ENABLED = "hardwiredExternalDisplaysEnabled"
        private const val KEY_SECURE_EXTERNAL_OUTPUT = "secureExternalOutput"
        private const val KEY_ADS = "ads"
        private const val KEY_LIVE = "live"
        private const val KEY_ALEXA_VIDEO_SKILLS = "alexaVideoSkills"
        private const val KEY_CONTINUOUS_PLAYBACK = "continuousPlayback"
        private const val KEY_PREROLL_ON_RESUME = "prerollOnResume"
        private const val KEY_CAST_RECEIVER_ID = "castReceiverId"
        /**
         * The JSON key keeps the full concurrencyMonitoringEnabled name even though the constant
         * name is shorter.
         */
        private const val KEY_CONCURRENCY_MONITORING = "concurrencyMonitoringEnabled"
        private const val KEY_CONCURRENCY_MONITORING_URL = "concurrencyMonitoringUrl"
        private const val KEY_CONCURRENCY_MONITORING_HEARTBEAT_INTERVAL = "concurrencyMonitoringHeartbeatInterval"
        private const val KEY_TRANSPORT_CONTROLS = "transportControls"

        @JvmField val CREATOR = object : Parcelable.Creator<VideoPlayer> {
            override fun createFromParcel(source: Parcel): VideoPlayer = VideoPlayer(source)
            override fun newArray(size: Int): Array<VideoPlayer?> = arrayOfNulls(size)
        }
    }

    /**
     * The read order is: two longs, three booleans, the cast id, four nested objects, the
     * concurrency flag, URL and heartbeat, then transportControls. It mirrors writeToParcel one to
     * one, and any mismatch shifts every later read.
     */
    constructor(source: Parcel) {
        historyInterval = source.readLong()
        contentInterval = source.readLong()
        hardwiredExternalDisplaysEnabled = ParcelUtils.readBoolean(source) ?: false
        secureExternalOutput = ParcelUtils.readBoolean(source) ?: false
        prerollOnResume = ParcelUtils.readBoolean(source) ?: false
        // Null here stands for a null written by writeString.
        castReceiverId = source.readString()
        // A leading byte of 1 marks a nested object that follows and any other value gives null.
        // This depends on ParcelUtils.writeParcelParcelable writing that marker.
        ads = if (source.readByte() == 1.toByte()) source.readParcelable<Ads>(Ads::class.java.classLoader) else null
        live = if (source.readByte() == 1.toByte()) source.readParcelable<Live>(Live::class.java.classLoader) else null
        alexaVideoSkills = if (source.readByte() == 1.toByte()) source.readParcelable<AlexaVideoSkills>(AlexaVideoSkills::class.java.classLoader) else null
        continuousPlayback = if (source.readByte() == 1.toByte()) source.readParcelable<ContinuousPlayback>(ContinuousPlayback::class.java.classLoader) else null
        // The concurrency fields sit after the nested objects in the parcel, although they come
        // before them in the field list.
        concurrencyMonitoringEnabled = ParcelUtils.readBoolean(source) ?: false
        concurrencyMonitoringUrl = source.readString()
        concurrencyMonitoringHeartbeatInterval = source.readLong()
        // Last in the parcel, matching the final write in writeToParcel.
        transportControls = if (source.readByte() == 1.toByte()) source.readParcelable<TransportControls>(TransportControls::class.java.classLoader) else null
    }

    /**
     * A JSONException from any step skips all remaining steps. Nested objects are read after every
     * scalar, so a failure in a scalar leaves all five nested objects null.
     */
    constructor(json: JSONObject) {
        try {
            historyInterval = JsonUtils.jsonLong(json, KEY_HISTORY_INTERVAL)
            contentInterval = JsonUtils.jsonLong(json, KEY_CONTENT_INTERVAL)
            hardwiredExternalDisplaysEnabled = JsonUtils.jsonBoolean(json, KEY_HARDWIRED_EXTERNAL_DISPLAYS_ENABLED)
            secureExternalOutput = JsonUtils.jsonBoolean(json, KEY_SECURE_EXTERNAL_OUTPUT)
            prerollOnResume = JsonUtils.jsonBoolean(json, KEY_PREROLL_ON_RESUME)
            castReceiverId = JsonUtils.jsonString(json, KEY_CAST_RECEIVER_ID)
            concurrencyMonitoringEnabled = JsonUtils.jsonBoolean(json, KEY_CONCURRENCY_MONITORING)
            concurrencyMonitoringUrl = JsonUtils.jsonString(json, KEY_CONCURRENCY_MONITORING_URL)
            concurrencyMonitoringHeartbeatInterval = JsonUtils.jsonLong(json, KEY_CONCURRENCY_MONITORING_HEARTBEAT_INTERVAL)
            // Each nested object is built only when jsonObject returns a non-null object for its
            // key.
            JsonUtils.jsonObject(json, KEY_ADS)?.let {
                ads = Ads(it)
            }

            JsonUtils.jsonObject(json, KEY_LIVE)?.let {
                live = Live(it)
            }

            JsonUtils.jsonObject(json, KEY_ALEXA_VIDEO_SKILLS)?.let {
                alexaVideoSkills = AlexaVideoSkills(it)
            }

            JsonUtils.jsonObject(json, KEY_TRANSPORT_CONTROLS)?.let {
                transportControls = TransportControls(it)
            }

            JsonUtils.jsonObject(json, KEY_CONTINUOUS_PLAYBACK)?.let {
                continuousPlayback = ContinuousPlayback(it)
            }
        } catch (ex: JSONException) {
            // The error is logged and swallowed, so callers get a partly filled object with
            // defaults for whatever was not reached.
            Groot.error("VideoPlayer", "Error parsing VideoPlayer: $ex")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(historyInterval)
        dest.writeLong(contentInterval)
        ParcelUtils.writeBoolean(dest, hardwiredExternalDisplaysEnabled)
        ParcelUtils.writeBoolean(dest, secureExternalOutput)
        ParcelUtils.writeBoolean(dest, prerollOnResume)
        dest.writeString(castReceiverId)
        // The flags are passed through unchanged to each nested object's parcel write.
        ParcelUtils.writeParcelParcelable(dest, ads, flags)
        ParcelUtils.writeParcelParcelable(dest, live, flags)
        ParcelUtils.writeParcelParcelable(dest, alexaVideoSkills, flags)
        ParcelUtils.writeParcelParcelable(dest, continuousPlayback, flags)
        ParcelUtils.writeBoolean(dest, concurrencyMonitoringEnabled)
        dest.writeString(concurrencyMonitoringUrl)
        dest.writeLong(concurrencyMonitoringHeartbeatInterval)
        ParcelUtils.writeParcelParcelable(dest, transportControls, flags)
    }

    override fun toString(): String =
            "VideoPlayer(historyInterval=$historyInterval, contentInterval=$contentInterval" +
                    ", hardwiredExternalDisplaysEnabled=$hardwiredExternalDisplaysEnabled, " +
                    "secureExternalOutput=$secureExternalOutput, ads=$ads, live=$live, " +
                    "alexaVideoSkills=$alexaVideoSkills, continuousPlayback=$continuousPlayback, " +
                    "prerollOnResume=$prerollOnResume, castReceiverId=$castReceiverId, " +
                    "concurrencyMonitoringEnabled=$concurrencyMonitoringEnabled, " +
                    "concurrencyMonitoringUrl=$concurrencyMonitoringUrl, " +
                    "concurrencyMonitoringHeartbeatInterval=$concurrencyMonitoringHeartbeatInterval, " +
                    "transportControls=$transportControls)"

    /**
     * Comparing runtime classes also rejects null before the cast below, and the fields are then
     * compared one by one, returning false at the first difference.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other?.javaClass != javaClass -> false
        else -> {
            other as VideoPlayer

            if (historyInterval != other.historyInterval) return false
            if (contentInterval != other.contentInterval) return false
            if (hardwiredExternalDisplaysEnabled != other.hardwiredExternalDisplaysEnabled) return false
            if (secureExternalOutput != other.secureExternalOutput) return false
            // Nested values are compared with their own equals, so their equality rules decide the
            // result here.
            if (ads != other.ads) return false
            if (live != other.live) return false
            if (alexaVideoSkills != other.alexaVideoSkills) return false
            if (continuousPlayback != other.continuousPlayback) return false
            if (prerollOnResume != other.prerollOnResume) return false
            if (castReceiverId != other.castReceiverId) return false
            if (concurrencyMonitoringEnabled != other.concurrencyMonitoringEnabled) return false
            if (concurrencyMonitoringUrl != other.concurrencyMonitoringUrl) return false
            if (concurrencyMonitoringHeartbeatInterval != other.concurrencyMonitoringHeartbeatInterval) return false
            if (transportControls != other.transportControls) return false
            return true
        }
    }

    /**
     * Uses the same fourteen fields as equals, with a null field adding 0. Example: intervals of 0
     * and hardwiredExternalDisplaysEnabled false give 0, 0, then 31 * 0 + 1237 = 1237.
     */
    override fun hashCode(): Int {
        var result = historyInterval.hashCode()
        result = 31 * result + contentInterval.hashCode()
        result = 31 * result + hardwiredExternalDisplaysEnabled.hashCode()
        result = 31 * result + secureExternalOutput.hashCode()
        result = 31 * result + (ads?.hashCode() ?: 0)
        result = 31 * result + (live?.hashCode() ?: 0)
        result = 31 * result + (alexaVideoSkills?.hashCode() ?: 0)
        result = 31 * result + (continuousPlayback?.hashCode() ?: 0)
        result = 31 * result + prerollOnResume.hashCode()
        result = 31 * result + (castReceiverId?.hashCode() ?: 0)
        result = 31 * result + concurrencyMonitoringEnabled.hashCode()
        result = 31 * result + (concurrencyMonitoringUrl?.hashCode() ?: 0)
        result = 31 * result + concurrencyMonitoringHeartbeatInterval.hashCode()
        result = 31 * result + (transportControls?.hashCode() ?: 0)
        return result
    }
}
