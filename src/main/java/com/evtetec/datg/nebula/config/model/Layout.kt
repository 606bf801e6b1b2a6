/*
 * Holds list and page layout settings parsed from a JSON object: counts, durations, flags and an
 * optional list of network logo strings. Only the two constructors set the properties. The JSON
 * constructor reads each key from the companion object through JsonUtils, and the Parcel
 * constructor restores values in the order writeToParcel emits them, with the logo list carried
 * through ParcelUtils. equals, hashCode and toString cover all thirteen properties, and they
 * compare the logo list by content.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Layout : Parcelable {
    var initialRequest: Int = 0
        private set
    var paginationSize: Int = 0
        private set
    var paginationScrollThreshold: Int = 0
        private set
    var kidSafeDisplayCategoryMenu: Boolean = false
        private set
    var heroCycleDuration: Long = 0
        private set
    var successDuration: Long = 0
        private set
    var continueWatchingTileLimit: Int = 0
        private set
    var enabled: Boolean = false
        private set
    var minTileCount: Int = 0
        private set
    var debounceDuration: Long = 0
        private set
    var refreshInterval: Long = 0
        private set
    var backgroundRefreshInterval: Long = 0
        private set
    var networkLogos: List<String>? = null
        private set

    /**
     * Reads the scalars first and the logo array last, so a JSONException from any call leaves
     * that value and everything after it, including networkLogos, at its default. The error is
     * logged through Groot and the object is still created.
     */
    constructor(json: JSONObject) {
        try {
            initialRequest = JsonUtils.jsonInt(json, KEY_INITIAL_REQUEST)
            paginationSize = JsonUtils.jsonInt(json, KEY_PAGINATION_SIZE)
            paginationScrollThreshold = JsonUtils.jsonInt(json, KEY_PAGINATION_SCROLL_THRESHOLD)
            kidSafeDisplayCategoryMenu = JsonUtils.jsonBoolean(json, KEY_KID_SAFE_DISPLAY_CATEGORY_MENU)
            heroCycleDuration = JsonUtils.jsonLong(json, KEY_HERO_CYCLE_DURATION)
            successDuration = JsonUtils.jsonLong(json, KEY_SUCCESS_DURATION)
            continueWatchingTileLimit = JsonUtils.jsonInt(json, KEY_CONTINUE_WATCHING_TILE_LIMIT)
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            minTileCount = JsonUtils.jsonInt(json, KEY_MIN_TILE_COUNT)
            debounceDuration = JsonUtils.jsonLong(json, KEY_DEBOUNCE_DURATION)
            refreshInterval = JsonUtils.jsonLong(json, KEY_REFRESH_INTERVAL)
            backgroundRefreshInterval = JsonUtils.jsonLong(json, KEY_BACKGROUND_REFRESH_INTERVAL)


            // A null array result maps to a null list, and an empty array produces an empty list.
            // The two stay distinct, because equals and hashCode treat them differently.
            val logos = JsonUtils.jsonArray(json, KEY_NETWORK_LOGOS)
            if (logos == null) {
                networkLogos = null
            } else {
                val list = ArrayList<String>()
                for (i in 0 until logos.length()) {
                    // Each element goes through optString with a null fallback, and only non-null
                    // results are added, so the list keeps the array's order.
                    val logo = logos.optString(i, null)
                    if (logo != null) {
                        list.add(logo)
                    }
                }
                networkLogos = list
            }
        } catch (e: JSONException) {
            Groot.error("Layout", "Error parsing Layout: $e")
        }

    }

    /**
     * Uses an is-check, then compares each property and stops at the first mismatch. networkLogos
     * is compared with List equality, element by element, and two nulls count as equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is Layout) {
            return false
        }

        // The is-check already ruled out null, so the !! assertions cannot fail.
        val layout = obj as Layout?

        if (initialRequest != layout!!.initialRequest) {
            return false
        }
        if (paginationSize != layout!!.paginationSize) {
            return false
        }
        if (paginationScrollThreshold != layout!!.paginationScrollThreshold) {
            return false
        }
        if (kidSafeDisplayCategoryMenu != layout!!.kidSafeDisplayCategoryMenu) {
            return false
        }
        if (heroCycleDuration != layout!!.heroCycleDuration) {
            return false
        }
        if (successDuration != layout!!.successDuration) {
            return false
        }
        if (continueWatchingTileLimit != layout!!.continueWatchingTileLimit) {
            return false
        }
        if (enabled != layout!!.enabled) {
            return false
        }
        if (minTileCount != layout!!.minTileCount) {
            return false
        }
        if (debounceDuration != layout!!.debounceDuration) {
            return false
        }
        if (refreshInterval != layout!!.refreshInterval) {
            return false
        }
        return if (backgroundRefreshInterval != layout!!.backgroundRefreshInterval) {
            false
        } else networkLogos == layout!!.networkLogos

    }

    /**
     * Ints are added directly, while Longs and Booleans go through hashCode, in the same order
     * equals uses. Example: initialRequest 1 and paginationSize 20 start the total at 31*1+20 =
     * 51.
     */
    override fun hashCode(): Int {
        var result = 31 * initialRequest + paginationSize
        result = 31 * result + paginationScrollThreshold
        result = 31 * result + kidSafeDisplayCategoryMenu.hashCode()
        result = 31 * result + heroCycleDuration.hashCode()
        result = 31 * result + successDuration.hashCode()
        result = 31 * result + continueWatchingTileLimit
        result = 31 * result + enabled.hashCode()
        result = 31 * result + minTileCount
        result = 31 * result + debounceDuration.hashCode()
        result = 31 * result + refreshInterval.hashCode()
        result = 31 * result + backgroundRefreshInterval.hashCode()
        // A null list adds 0 and an empty list adds the list hash of 1, so null and empty lists
        // hash differently when all other fields match.
        result = 31 * result + if (networkLogos != null) networkLogos!!.hashCode() else 0
        return result
    }


    override fun toString(): String {
        return ("Layout(" +
                "initialRequest=" + initialRequest + ", " +
                "paginationSize=" + paginationSize + ", " +
                "paginationScrollThreshold=" + paginationScrollThreshold + ", " +
                "kidSafeDisplayCategoryMenu=" + kidSafeDisplayCategoryMenu + ", " +
                "heroCycleDuration=" + heroCycleDuration + ", " +
                "successDuration=" + successDuration + ", " +
                "continueWatchingTileLimit=" + continueWatchingTileLimit + ", " +
                "enabled=" + enabled + ", " +
                "minTileCount=" + minTileCount + ", " +
                "debounceDuration=" + debounceDuration + ", " +
                "refreshInterval=" + refreshInterval
                + ",backgroundRefreshInterval=" + backgroundRefreshInterval
                + ", " + "networkLogos=" + networkLogos + ")")

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order and types must match the Parcel constructor exactly. The logo list goes last
     * through ParcelUtils.writeParcelList, and the constructor reads it back as a marker byte
     * followed by the list.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.initialRequest)
        dest.writeInt(this.paginationSize)
        dest.writeInt(this.paginationScrollThreshold)
        dest.writeByte((if (this.kidSafeDisplayCategoryMenu) 1 else 0).toByte())
        dest.writeLong(this.heroCycleDuration)
        dest.writeLong(this.successDuration)
        dest.writeInt(this.continueWatchingTileLimit)
        dest.writeByte((if (this.enabled) 1 else 0).toByte())
        dest.writeInt(this.minTileCount)
        dest.writeLong(this.debounceDuration)
        dest.writeLong(this.refreshInterval)
        dest.writeLong(this.backgroundRefreshInterval)
        ParcelUtils.writeParcelList(dest, this.networkLogos)
    }

    constructor(`in`: Parcel) {
        this.initialRequest = `in`.readInt()
        this.paginationSize = `in`.readInt()
        this.paginationScrollThreshold = `in`.readInt()
        this.kidSafeDisplayCategoryMenu = `in`.readByte().toInt() != 0
        this.heroCycleDuration = `in`.readLong()
        this.successDuration = `in`.readLong()
        this.continueWatchingTileLimit = `in`.readInt()
        this.enabled = `in`.readByte().toInt() != 0
        this.minTileCount = `in`.readInt()
        this.debounceDuration = `in`.readLong()
        this.refreshInterval = `in`.readLong()
        this.backgroundRefreshInterval = `in`.readLong()
        // A marker byte of 1 means a list follows and is filled by readList; any other value gives
        // null. This read lines up only if writeParcelList writes that marker before the list.
        this.networkLogos = if (`in`.readByte().toInt() == 1) {
            val list = ArrayList<String>()
            // Passes the String class loader so readList can resolve the element types.
            `in`.readList(list, String::class.java.classLoader)
            list
        } else {
            null
        }
    }

    companion object {

        /**
         * JSON key names, one per property, each spelled the same as the property it fills.
         */
        private val KEY_INITIAL_REQUEST = "initialRequest"
        private val KEY_PAGINATION_SIZE = "paginationSize"
        private val KEY_PAGINATION_SCROLL_THRESHOLD = "paginationScrollThreshold"
        private val KEY_KID_SAFE_DISPLAY_CATEGORY_MENU =
                "kidSafeDisplayCategoryMenu"
        private val KEY_HERO_CYCLE_DURATION = "heroCycleDuration"
        private val KEY_SUCCESS_DURATION = "successDuration"
        private val KEY_CONTINUE_WATCHING_TILE_LIMIT = "continueWatchingTileLimit"
        private val KEY_ENABLED = "enabled"
        private val KEY_MIN_TILE_COUNT = "minTileCount"
        private val KEY_DEBOUNCE_DURATION = "debounceDuration"
        private val KEY_REFRESH_INTERVAL = "refreshInterval"
        private val KEY_BACKGROUND_REFRESH_INTERVAL = "backgroundRefreshInterval"
        private val KEY_NETWORK_LOGOS = "networkLogos"

        @JvmField
        val CREATOR: Parcelable.Creator<Layout> = object : Parcelable.Creator<Layout> {
            override fun createFromParcel(source: Parcel): Layout {
                return Layout(source)
            }

            // Returns an array of the requested size filled with nulls, for the framework to
            // populate.
            override fun newArray(size: Int): Array<Layout?> {
                return arrayOfNulls(size)
            }
        }
    }
}
