/*
 * Holds a list of videos for a schedule module and picks the one airing now. The list comes from
 * the "videos" JSON key, or from a Parcel after the LayoutModule fields. getCurrentVideo scans it
 * in list order against the device clock.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.Video
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class Schedule : LayoutModule {

    var videos: List<Video>? = null
        private set

    companion object {
        private const val KEY_VIDEOS = "videos"

        @JvmField
        val CREATOR: Parcelable.Creator<Schedule> = object : Parcelable.Creator<Schedule> {
            override fun createFromParcel(source: Parcel): Schedule = Schedule(source)
            override fun newArray(size: Int): Array<Schedule?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) : super(json) {
        // On JSONException the error is only logged and videos stays null, so callers must handle
        // a missing list.
        try {
            videos = JsonUtils.getTypedListFromJsonObject(json, KEY_VIDEOS, Video::class.java)
        } catch (e: JSONException) {
            Groot.error("Error parsing Activate: ${e.message}")
        }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o?.javaClass != Schedule::class.java) return false
        if (!super.equals(o)) return false
        val schedule = o as Schedule

        return videos == schedule.videos
    }

    // First video whose air window [airTime, airTime + duration] contains the current time
    fun getCurrentVideo(): Video? {
        val now = Date()
        // Videos without an airTime are skipped, and when windows overlap the earlier entry in the
        // list wins.
        return videos?.filter { it.airTime != null }?.firstOrNull {
            // duration is added to airTime's millisecond value. For example, an airTime of
            // 1,000,000 ms with a duration of 1,800,000 ends at 2,800,000 ms, and a now of exactly
            // 2,800,000 still matches because both bounds are inclusive.
            val (startTime, endTime) = it.airTime to Date(it.airTime.time + it.duration)
            (now == startTime || now.after(startTime)) && (now == endTime || now.before(endTime))
        }
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (videos?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "Schedule(videos=$videos)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        ParcelUtils.writeParcelTypedList(dest, videos)
    }

    constructor(source: Parcel) : super(source) {
        videos = ParcelUtils.readParcelTypedList(source, Video.CREATOR)
    }
}
