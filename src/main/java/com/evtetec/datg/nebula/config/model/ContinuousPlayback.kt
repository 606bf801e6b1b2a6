/*
 * Holds continuous-playback settings, read either from a JSON config object or from a Parcel, and
 * writes them back to a Parcel. The JSON constructor takes two pairs of values from nested
 * "timing" and "duration" objects, each keyed "sf" and "lf", plus five top-level values. The
 * Parcel constructor and writeToParcel must handle the eight fields in the same order and with the
 * same types, so a change to one must be mirrored in the other. Setters are private, so values are
 * only set during construction.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class ContinuousPlayback : Parcelable {

    /**
     * The timing before the next item in the playlist will autoplay (sf playback).
     */
    var sfTiming: Long = 0
        private set

    /**
     * The timing before the next item in the playlist will autoplay (lf playback).
     */
    var lfTiming: Long = 0
        private set

    /**
     * The duration that the next item will be displayed to the user before autoplay (sf playback).
     */
    var sfDuration: Long = 0
        private set

    /**
     * The duration that the next item will be displayed to the user before autoplay (lf playback).
     */
    var lfDuration: Long = 0
        private set

    /**
     * The maximum number of items allowed in the queue.
     */
    var playlistSize: Int = 0
        private set

    /**
     * Read from the top-level "enabled" key; in a Parcel it travels as one byte, 1 for true and 0
     * for false.
     */
    var enabled: Boolean = false
        private set


    /**
     * How often the areYouStillWatching modal will appear.
     */
    var areYouStillWatchingInterval: Long = 0
        private set

    /**
     * Amount of time to show the 'are you still watching' view.
     */
    var areYouStillWatchingAlertDuration: Long = 0
        private set

    constructor(json: JSONObject) {
        try {
            // When this returns null, the let block below is skipped and sfTiming and lfTiming
            // stay at 0; the duration pair works the same way.
            val timing = JsonUtils.jsonObject(json, KEY_TIMING)
            timing?.let {
                sfTiming = JsonUtils.jsonLong(it, KEY_SF)
                lfTiming = JsonUtils.jsonLong(it, KEY_LF)
            }
            val duration = JsonUtils.jsonObject(json, KEY_DURATION)
            duration?.let {
                sfDuration = JsonUtils.jsonLong(it, KEY_SF)
                lfDuration = JsonUtils.jsonLong(it, KEY_LF)
            }
            playlistSize = JsonUtils.jsonInt(json, KEY_PLAYLIST_SIZE)
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            areYouStillWatchingInterval = JsonUtils.jsonLong(json, KEY_ARE_YOU_STILL_WATCHING_INTERVAL)
            areYouStillWatchingAlertDuration = JsonUtils.jsonLong(json,
                KEY_ARE_YOU_STILL_WATCHING_ALERT_DURATION)
        } catch (e: JSONException) {
            // A JSONException stops the remaining reads. Fields assigned before the throw keep
            // their parsed values, later ones keep their defaults, and the object is still built
            // after this log.
            Groot.error("ContinuousPlayback", "Error parsing ContinuousPlayback: $e")
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes: four longs, an int, a byte, then two longs.
     * Any mismatch shifts every later value.
     */
    constructor(source: Parcel) {
        sfTiming = source.readLong()
        lfTiming = source.readLong()
        sfDuration = source.readLong()
        lfDuration = source.readLong()
        playlistSize = source.readInt()
        // Any nonzero byte counts as true, matching the 1 or 0 written for enabled.
        enabled = source.readByte() != 0.toByte()
        areYouStillWatchingInterval = source.readLong()
        areYouStillWatchingAlertDuration = source.readLong()
    }

    companion object {

        private const val KEY_TIMING = "timing"
        private const val KEY_DURATION = "duration"
        private const val KEY_SF = "sf"
        private const val KEY_LF = "lf"
        private const val KEY_PLAYLIST_SIZE = "playlistSize"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_ARE_YOU_STILL_WATCHING_INTERVAL = "areYouStillWatchingInterval"
        private const val KEY_ARE_YOU_STILL_WATCHING_ALERT_DURATION = "areYouStillWatchingAlertDuration"

        @JvmField
        val CREATOR : Parcelable.Creator<ContinuousPlayback> = object : Parcelable.Creator<ContinuousPlayback> {
            override fun createFromParcel(source: Parcel): ContinuousPlayback {
                return ContinuousPlayback(source)
            }

            override fun newArray(size: Int): Array<ContinuousPlayback?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Two instances are equal only when their classes match and all eight fields match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ContinuousPlayback

        if (sfTiming != other.sfTiming) return false
        if (lfTiming != other.lfTiming) return false
        if (sfDuration != other.sfDuration) return false
        if (lfDuration != other.lfDuration) return false
        if (playlistSize != other.playlistSize) return false
        if (enabled != other.enabled) return false
        if (areYouStillWatchingInterval != other.areYouStillWatchingInterval) return false
        if (areYouStillWatchingAlertDuration != other.areYouStillWatchingAlertDuration) return false

        return true
    }

    /**
     * Combines the same eight fields that equals compares, multiplying by 31 at each step, so
     * equal objects give equal hashes; playlistSize is added as its raw int.
     */
    override fun hashCode(): Int {
        var result = sfTiming.hashCode()
        result = 31 * result + lfTiming.hashCode()
        result = 31 * result + sfDuration.hashCode()
        result = 31 * result + lfDuration.hashCode()
        result = 31 * result + playlistSize
        result = 31 * result + enabled.hashCode()
        result = 31 * result + areYouStillWatchingInterval.hashCode()
        result = 31 * result + areYouStillWatchingAlertDuration.hashCode()
        return result
    }

    override fun toString(): String {
        return ("ContinuousPlayback(" +
                "sfTiming=" + sfTiming +
                ", lfTiming=" + lfTiming +
                ", sfDuration=" + sfDuration +
                ", lfDuration=" + lfDuration +
                ", playlistSize=" + playlistSize +
                ", enabled=" + enabled +
                ", areYouStillWatchingInterval=" + areYouStillWatchingInterval +
                ", areYouStillWatchingAlertDuration=" + areYouStillWatchingAlertDuration +
                ")")
    }

    /**
     * This order is the Parcel format that the Parcel constructor reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(sfTiming)
        dest.writeLong(lfTiming)
        dest.writeLong(sfDuration)
        dest.writeLong(lfDuration)
        dest.writeInt(playlistSize)
        dest.writeByte((if (enabled) 1 else 0).toByte())
        dest.writeLong(areYouStillWatchingInterval)
        dest.writeLong(areYouStillWatchingAlertDuration)
    }

    /**
     * Returns 0, meaning the Parcel holds no special contents such as file descriptors.
     */
    override fun describeContents() = 0
}
