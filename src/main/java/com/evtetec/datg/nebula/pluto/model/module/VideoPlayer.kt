/*
 * Holds a video player layout module's settings: images, logos, resume and interval durations,
 * ad-scrub limits, channels and the video. It is parsed from JSON or restored from a Parcel. The
 * JSON constructor reads each key in turn inside one try block. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, with the LayoutModule part first in both.
 * Setters are private, so callers only read the values, and equals, hashCode and toString each
 * cover every field.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.Channel
import com.evtetec.datg.nebula.pluto.model.ImageBundle
import com.evtetec.datg.nebula.pluto.model.Video

import org.json.JSONException
import org.json.JSONObject

class VideoPlayer : LayoutModule {

    companion object {
        /**
         * Static CREATOR field that Android's Parcelable mechanism finds by name to rebuild
         * VideoPlayer instances from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VideoPlayer> = object : Parcelable.Creator<VideoPlayer> {
            override fun createFromParcel(source: Parcel): VideoPlayer = VideoPlayer(source)
            override fun newArray(size: Int): Array<VideoPlayer?> = arrayOfNulls(size)
        }

        private const val KEY_IMAGES = "images"
        private const val KEY_PRE_ROLL = "prerollOnResume"
        private const val KEY_NETWORK_LOGO = "networkLogo"
        private const val KEY_TUNE_IN_LOGO = "tuneinLogo"
        private const val KEY_RESUME_EXPIRATION = "resumeExpirationDuration"
        private const val KEY_RESUME_SUSPENSION = "resumeFromSuspensionExpirationDuration"
        private const val KEY_HISTORY_INTERVAL = "historyInterval"
        private const val KEY_AUTH_INTERVAL = "authInterval"
        private const val KEY_CONTINUE_PROMPT_INTERVAL = "continuePromptInterval"
        private const val KEY_HALT_AUTH_Z = "haltOnAuthZError"
        private const val KEY_NOTIFICATION_URL = "notificationURL"
        private const val KEY_CHANNELS = "channels"
        private const val KEY_SCRUB_AD_GRACE = "scrubAdGrace"
        private const val KEY_SCRUB_AD_SKIPPED = "scrubAdSkippedPerAsset"
        private const val KEY_SCRUB_AD_PERIOD = "scrubAdPerPeriod"
        private const val KEY_VIDEO = "video"
    }

    /**
     * Every field keeps its default (null, false or 0) until a constructor sets it. A JSON parse
     * that fails partway leaves the fields after the failing key at these defaults.
     */
    var images: ImageBundle? = null
        private set

    var preRollOnResume = false
        private set

    var networkLogo: String? = null
        private set

    var tuneInLogo: String? = null
        private set

    var resumeExpirationDuration = 0
        private set

    var resumeFromSuspensionExpirationDuration = 0
        private set

    var historyInterval = 0
        private set

    var authInterval = 0
        private set

    var continuePromptInterval = 0
        private set

    var haltOnAuthZError = false
        private set

    var notificationUrl: String? = null
        private set

    var channels: List<Channel>? = null
        private set

    var scrubAdGrace = 0
        private set

    var scrubAdSkippedPerAsset = 0
        private set

    var scrubAdPerPeriod = 0
        private set

    var video: Video? = null
        private set


    constructor(json: JSONObject) : super(json) {
        try {
            // images is set only when the array lookup gives a non-null result; otherwise it stays
            // null.
            JsonUtils.jsonArray(json, KEY_IMAGES)?.let { images = ImageBundle(it) }
            preRollOnResume = JsonUtils.jsonBoolean(json, KEY_PRE_ROLL)
            networkLogo = JsonUtils.jsonString(json, KEY_NETWORK_LOGO)
            tuneInLogo = JsonUtils.jsonString(json, KEY_TUNE_IN_LOGO)
            resumeExpirationDuration = JsonUtils.jsonInt(json, KEY_RESUME_EXPIRATION)
            resumeFromSuspensionExpirationDuration = JsonUtils.jsonInt(json, KEY_RESUME_SUSPENSION)
            historyInterval = JsonUtils.jsonInt(json, KEY_HISTORY_INTERVAL)
            authInterval = JsonUtils.jsonInt(json, KEY_AUTH_INTERVAL)
            continuePromptInterval = JsonUtils.jsonInt(json, KEY_CONTINUE_PROMPT_INTERVAL)
            haltOnAuthZError = JsonUtils.jsonBoolean(json, KEY_HALT_AUTH_Z)
            notificationUrl = JsonUtils.jsonString(json, KEY_NOTIFICATION_URL)
            // On the Parcel side, this list is paired with writeParcelTypedList and
            // readParcelTypedList, which use Channel.CREATOR to rebuild each element.
            channels = JsonUtils.getTypedListFromJsonObject(json, KEY_CHANNELS, Channel::class.java)
            scrubAdGrace = JsonUtils.jsonInt(json, KEY_SCRUB_AD_GRACE)
            scrubAdSkippedPerAsset = JsonUtils.jsonInt(json, KEY_SCRUB_AD_SKIPPED)
            scrubAdPerPeriod = JsonUtils.jsonInt(json, KEY_SCRUB_AD_PERIOD)
            // Read last. org.json's getJSONObject throws JSONException when "video" is missing or
            // not an object. The catch then logs it, video stays null, and the earlier fields keep
            // their parsed values.
            video = Video(json.getJSONObject(KEY_VIDEO))
        } catch (e: JSONException) {
            Groot.error("Error parsing Activate: " + e.message)
        }
    }

    /**
     * A Parcel has no keys, so reads must follow writeToParcel's sequence exactly. Reading one
     * field out of order would shift every later value.
     */
    constructor(source: Parcel) : super(source) {
        // A leading byte of 1 marks a present ImageBundle. Any other byte means null and nothing
        // more is read for it, so this must match what writeParcelParcelable emits.
        images = if (source.readByte() == 1.toByte()) source.readParcelable(ImageBundle::class.java.classLoader) else null
        // A null from readBoolean falls back to false, the same default the field has before
        // parsing.
        preRollOnResume = ParcelUtils.readBoolean(source) ?: false
        networkLogo = source.readString()
        tuneInLogo = source.readString()
        resumeExpirationDuration = source.readInt()
        resumeFromSuspensionExpirationDuration = source.readInt()
        historyInterval = source.readInt()
        authInterval = source.readInt()
        continuePromptInterval = source.readInt()
        haltOnAuthZError = ParcelUtils.readBoolean(source) ?: false
        notificationUrl = source.readString()
        channels = ParcelUtils.readParcelTypedList(source, Channel.CREATOR)
        scrubAdGrace = source.readInt()
        scrubAdSkippedPerAsset = source.readInt()
        scrubAdPerPeriod = source.readInt()
        // Same presence-byte check as images; the video is the final item in the stream.
        video = if (source.readByte() == 1.toByte()) source.readParcelable(Video::class.java.classLoader) else null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass never equals a VideoPlayer,
        // even when its fields match.
        if (other?.javaClass != javaClass) return false
        // Defers to LayoutModule for the shared fields before comparing this class's own.
        if (!super.equals(other)) return false

        other as VideoPlayer

        if (images != other.images) return false
        if (preRollOnResume != other.preRollOnResume) return false
        if (networkLogo != other.networkLogo) return false
        if (tuneInLogo != other.tuneInLogo) return false
        if (resumeExpirationDuration != other.resumeExpirationDuration) return false
        if (resumeFromSuspensionExpirationDuration != other.resumeFromSuspensionExpirationDuration) return false
        if (historyInterval != other.historyInterval) return false
        if (authInterval != other.authInterval) return false
        if (continuePromptInterval != other.continuePromptInterval) return false
        if (haltOnAuthZError != other.haltOnAuthZError) return false
        if (notificationUrl != other.notificationUrl) return false
        if (channels != other.channels) return false
        if (scrubAdGrace != other.scrubAdGrace) return false
        if (scrubAdSkippedPerAsset != other.scrubAdSkippedPerAsset) return false
        if (scrubAdPerPeriod != other.scrubAdPerPeriod) return false
        if (video != other.video) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field's hash, with nulls counting as 0. For
        // example, a super hash of 5 with null images gives 5*31+0 = 155. A true preRollOnResume
        // then gives 155*31+1231 = 6036.
        var result = super.hashCode()
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + preRollOnResume.hashCode()
        result = 31 * result + (networkLogo?.hashCode() ?: 0)
        result = 31 * result + (tuneInLogo?.hashCode() ?: 0)
        // Int fields contribute their raw value, and sums beyond Int.MAX_VALUE wrap around.
        result = 31 * result + resumeExpirationDuration
        result = 31 * result + resumeFromSuspensionExpirationDuration
        result = 31 * result + historyInterval
        result = 31 * result + authInterval
        result = 31 * result + continuePromptInterval
        result = 31 * result + haltOnAuthZError.hashCode()
        result = 31 * result + (notificationUrl?.hashCode() ?: 0)
        result = 31 * result + (channels?.hashCode() ?: 0)
        result = 31 * result + scrubAdGrace
        result = 31 * result + scrubAdSkippedPerAsset
        result = 31 * result + scrubAdPerPeriod
        result = 31 * result + (video?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String {
        return "VideoPlayer(images=$images, preRollOnResume=$preRollOnResume, networkLogo=$networkLogo, tuneInLogo=$tuneInLogo, resumeExpirationDuration=$resumeExpirationDuration, resumeFromSuspensionExpirationDuration=$resumeFromSuspensionExpirationDuration, historyInterval=$historyInterval, authInterval=$authInterval, continuePromptInterval=$continuePromptInterval, haltOnAuthZError=$haltOnAuthZError, notificationUrl=$notificationUrl, channels=$channels, scrubAdGrace=$scrubAdGrace, scrubAdSkippedPerAsset=$scrubAdSkippedPerAsset, scrubAdPerPeriod=$scrubAdPerPeriod, video=$video)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // LayoutModule's data goes first, matching the super(source) call that runs before the
        // Parcel constructor reads anything here.
        super.writeToParcel(dest, flags)
        // Paired with the presence-byte read of images in the Parcel constructor.
        ParcelUtils.writeParcelParcelable(dest, images, flags)
        // Read back with ParcelUtils.readBoolean, where the constructor turns a null result into
        // false.
        ParcelUtils.writeBoolean(dest, preRollOnResume)
        dest.writeString(networkLogo)
        dest.writeString(tuneInLogo)
        dest.writeInt(resumeExpirationDuration)
        dest.writeInt(resumeFromSuspensionExpirationDuration)
        dest.writeInt(historyInterval)
        dest.writeInt(authInterval)
        dest.writeInt(continuePromptInterval)
        ParcelUtils.writeBoolean(dest, haltOnAuthZError)
        dest.writeString(notificationUrl)
        // Sits between notificationUrl and scrubAdGrace, the same position readParcelTypedList
        // takes in the constructor.
        ParcelUtils.writeParcelTypedList(dest, channels)
        dest.writeInt(scrubAdGrace)
        dest.writeInt(scrubAdSkippedPerAsset)
        dest.writeInt(scrubAdPerPeriod)
        // Written last, matching its place as the final read in the Parcel constructor.
        ParcelUtils.writeParcelParcelable(dest, video, flags)
    }
}
