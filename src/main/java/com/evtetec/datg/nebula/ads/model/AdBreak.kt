/*
 * Models one ad break read from a service JSON object, converting its times from seconds to whole
 * milliseconds and deriving its duration. It also round-trips through an Android Parcel, and its
 * companion filter checks breaks against a video id. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Only hasBeenWatched, adEventStarted and
 * transactionId can be set from outside the class. Every other field is fixed by a constructor or
 * by filter.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.groot.telemetry.ErrorEvent

import org.json.JSONObject

class AdBreak : Parcelable {
    var id: String? = null
        private set
    var name: String? = null
        private set
    var adGroups: List<AdGroup>? = null
        private set
    var type: String? = null
        private set
    var index: Int = 0
        private set
    var start: Int = 0
        private set
    var end: Int = 0
        private set
    var duration: Int = 0
        private set
    /**
     * Unlike the fields above, this flag, adEventStarted and transactionId have public setters, so
     * code outside the class can change them after construction.
     */
    var hasBeenWatched = false
    var adEventStarted = false
    var analyticsTrackers: List<AnalyticsTracker>? = null
        private set
    var transactionId: String? = null

    constructor(id: String? = null, name: String? = null, adGroups: List<AdGroup>? = null, type: String? = null,
            index: Int = 0, start: Int = 0, end: Int = 0, duration: Int = 0, hasBeenWatched: Boolean = false,
            adEventStarted: Boolean = false, analyticsTrackers: List<AnalyticsTracker>? = null,
            transactionId: String? = null) {
        this.id = id
        this.name = name
        this.adGroups = adGroups
        this.type = type
        this.index = index
        this.start = start
        this.end = end
        this.duration = duration
        this.hasBeenWatched = hasBeenWatched
        this.adEventStarted = adEventStarted
        this.analyticsTrackers = analyticsTrackers
        this.transactionId = transactionId
    }

    /**
     * end and duration stay 0 unless the timing branch below sets them.
     */
    constructor(json: JSONObject) {
        id = JsonUtils.jsonString(json, KEY_ID)
        name = JsonUtils.jsonString(json, KEY_NAME)
        adGroups = JsonUtils.getTypedListFromJsonArray(JsonUtils.jsonArray(json, KEY_AD_GROUP), AdGroup::class.java)
        type = JsonUtils.jsonString(json, KEY_TYPE)
        index = JsonUtils.jsonInt(json, KEY_NUM)
        val analytics = JsonUtils.jsonObject(json, KEY_ANALYTICS)
        if (analytics != null) {
            // optJSONArray gives null when "tracker" is absent, so the trackers stay unset.
            val trackers = analytics.optJSONArray(KEY_TRACKER)
            if (trackers != null) {
                this.analyticsTrackers = JsonUtils.getTypedListFromJsonArray(trackers, AnalyticsTracker::class.java)
            }
        }
        // Two timing layouts are accepted: a single timePosition, or a start/end pair. With
        // timePosition, end stays 0 and the duration comes from the groups instead.
        if (json.has(KEY_TIME_POSITION) && !json.isNull(KEY_TIME_POSITION)) {
            // Seconds become milliseconds, and toInt truncates toward zero, so a timePosition of
            // 1.2345 gives 1234.5 and then 1234.
            start = (JsonUtils.jsonDouble(json, KEY_TIME_POSITION) * 1000).toInt()
            if (adGroups != null) {
                // Sums each group's duration starting from 0, so groups of 15000 and 30000 give
                // 45000.
                duration = adGroups!!.fold(0) { total, next -> total.plus(next.duration) }
            }
        } else {
            start = (JsonUtils.jsonDouble(json, KEY_START) * 1000).toInt()
            end = (JsonUtils.jsonDouble(json, KEY_END) * 1000).toInt()
            if (adGroups != null) {
                // With start 10.0 and end 40.0 this gives 40000 - 10000 = 30000. If adGroups is
                // null, duration stays 0 even though start and end are set.
                duration = end - start
            }
        }
    }

    /**
     * Compares all twelve fields, including the three mutable ones, so setting hasBeenWatched on
     * one of two matching breaks makes them unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AdBreak

        if (id != other.id) return false
        if (name != other.name) return false
        if (adGroups != other.adGroups) return false
        if (type != other.type) return false
        if (index != other.index) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (duration != other.duration) return false
        if (hasBeenWatched != other.hasBeenWatched) return false
        if (adEventStarted != other.adEventStarted) return false
        if (analyticsTrackers != other.analyticsTrackers) return false
        if (transactionId != other.transactionId) return false

        return true
    }

    /**
     * Uses the same twelve fields as equals, so equal breaks hash alike. The hash changes whenever
     * hasBeenWatched, adEventStarted or transactionId is set.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (adGroups?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + index
        result = 31 * result + start
        result = 31 * result + end
        result = 31 * result + duration
        result = 31 * result + hasBeenWatched.hashCode()
        result = 31 * result + adEventStarted.hashCode()
        result = 31 * result + (transactionId?.hashCode() ?: 0)
        result = 31 * result + (analyticsTrackers?.hashCode() ?: 0)
        return result
    }

    /**
     * True when adGroups is null, or when no group holds at least one ad whose isPlayable is true.
     */
    fun isEmpty(): Boolean {
        // A group without an ads list holds no playable ad
        return adGroups?.none { it.ads?.any { ad -> ad.isPlayable } == true } ?: true
    }

    /**
     * Validates with a null video id and only checks the result, leaving adGroups untouched,
     * unlike filter, which stores the validated groups.
     */
    fun isValid(): Boolean {
        return this.start >= 0 && adGroups != null && !AdGroup.validate(adGroups!!, null).isEmpty()
    }

    override fun toString(): String {
        return "AdBreak{id=$id,name=$name,adGroups=$adGroups,type=$type,index=$index,start=$start,end=$end," +
                "duration=$duration,hasBeenWatched=$hasBeenWatched,adEventStarted=$adEventStarted," +
                "transactionId=$transactionId,analyticsTrackers=$analyticsTrackers}"
    }

    /**
     * Reads fields in the same order writeToParcel writes them, starting with adGroups and ending
     * with analyticsTrackers. A boolean that reads back as null becomes false.
     */
    private constructor(parcel: Parcel) {
        adGroups = ParcelUtils.readParcelTypedList(parcel, AdGroup.CREATOR)
        type = parcel.readString()
        index = parcel.readInt()
        start = parcel.readInt()
        end = parcel.readInt()
        duration = parcel.readInt()
        hasBeenWatched = ParcelUtils.readBoolean(parcel) ?: false
        adEventStarted = ParcelUtils.readBoolean(parcel) ?: false
        id = parcel.readString()
        name = parcel.readString()
        transactionId = parcel.readString()
        analyticsTrackers = ParcelUtils.readParcelTypedList(parcel, AnalyticsTracker.CREATOR)
    }

    /**
     * Any change to this order must be mirrored in the parcel constructor, or every later field is
     * read from the wrong position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeParcelTypedList(parcel, adGroups)
        parcel.writeString(type)
        parcel.writeInt(index)
        parcel.writeInt(start)
        parcel.writeInt(end)
        parcel.writeInt(duration)
        ParcelUtils.writeBoolean(parcel, hasBeenWatched)
        ParcelUtils.writeBoolean(parcel, adEventStarted)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(transactionId)
        ParcelUtils.writeParcelTypedList(parcel, analyticsTrackers)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private val KEY_AD_GROUP = "adgroup"
        private val KEY_TYPE = "type"
        private val KEY_NUM = "num"
        private val KEY_ANALYTICS = "analytics"
        private val KEY_TRACKER = "tracker"
        private val KEY_TIME_POSITION = "timePosition"
        private val KEY_START = "start"
        private val KEY_END = "end"
        private val KEY_ID = "id"
        private val KEY_NAME = "name"

        @JvmField
        val CREATOR = object : Parcelable.Creator<AdBreak> {
            override fun createFromParcel(parcel: Parcel): AdBreak {
                return AdBreak(parcel)
            }

            override fun newArray(size: Int): Array<AdBreak?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * First, each break's groups are validated against videoId, and breaks with no groups left
         * are dropped. Then breaks with a negative start are dropped, and one error event is sent
         * for each of them. For example, two breaks with valid groups and starts of 0 and -1000
         * return only the first break and send one event.
         */
        @JvmStatic
        fun filter(adBreaks: List<AdBreak>, videoId: String?): List<AdBreak> {
            return adBreaks.map {
                val adGroups = it.adGroups?.let { groups -> AdGroup.validate(groups, videoId) }
                // apply changes the caller's own AdBreak object, so the input list's items end up
                // holding the validated groups too.
                return@map if (adGroups != null && !adGroups.isEmpty()) it.apply { this.adGroups = adGroups } else null
            }.filterNotNull()
                    .filter { adBreak ->
                        (adBreak.start >= 0)
                                .also { valid ->
                                    if (!valid) {
                                        // Built only for a rejected break, and it tags the error
                                        // event with the ad-model component and the invalid-start
                                        // code.
                                        val oops = Oops(
                                                component = Component.NEBULA_AD_MODELS,
                                                element = Element.AD_BREAK,
                                                errorCode = ErrorCode.INVALID_START_POSITION)
                                        ErrorEvent().adError(
                                                oops.instrumentationCode(),
                                                "Unsupported Ad Break: Start position less than 0",
                                                videoId = videoId)
                                    }
                                }
                    }
        }
    }
}
