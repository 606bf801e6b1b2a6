/*
 * Holds one vendor string, five lists of beacon strings for the start, first quartile, midpoint,
 * third quartile and complete points, and a list of Click entries. Instances are built either from
 * a JSON object, reading each field by its key constant, or from a Parcel through CREATOR. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them, so the two
 * change together. Setters are private, so values are fixed once a constructor returns. equals and
 * hashCode cover all seven fields.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.config.toStringList
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException

class AnalyticsTracker : Parcelable {

    var vendor: String? = null
        private set
    var startBeacons: List<String>? = null
        private set
    var firstQuartileBeacons: List<String>? = null
        private set
    var midPointBeacons: List<String>? = null
        private set
    var thirdQuartileBeacons: List<String>? = null
        private set
    var completesBeacons: List<String>? = null
        private set
    var clicks: List<Click>? = null
        private set

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
        JSONException::class
    )
    /**
     * Each of the five string lists is read by its key and converted with toStringList. The clicks
     * list is built only when its array is present; otherwise it stays null.
     */
    constructor(json: JSONObject) {
        vendor = JsonUtils.jsonString(json, KEY_VENDOR)
        startBeacons = JsonUtils.jsonArray(json, KEY_STARTS).toStringList()
        firstQuartileBeacons = JsonUtils.jsonArray(json, KEY_FIRST_QUARTILES).toStringList()
        midPointBeacons = JsonUtils.jsonArray(json, KEY_MIDS).toStringList()
        thirdQuartileBeacons = JsonUtils.jsonArray(json, KEY_THIRD_QUARTILES).toStringList()
        completesBeacons = JsonUtils.jsonArray(json, KEY_COMPLETES).toStringList()

        // Each element of the clicks array becomes a Click through getTypedListFromJsonArray,
        // given Click's class.
        JsonUtils.jsonArray(json, KEY_CLICKS)?.let {
            clicks = JsonUtils.getTypedListFromJsonArray(it, Click::class.java)
        }
    }

    /**
     * Reads vendor, then the five lists, then clicks, which mirrors writeToParcel. A list whose
     * flag byte is not 1 is left null rather than empty, so null and empty lists may not survive a
     * round trip the same way.
     */
    private constructor(parcel: Parcel) {
        vendor = parcel.readString()

        // Each string list is preceded by a byte that is 1 when the list was written
        if (parcel.readByte() == 1.toByte()) {
            startBeacons = mutableListOf<String>().also { list ->
                parcel.readList(list, String::class.java.classLoader)
            }
        }

        if (parcel.readByte() == 1.toByte()) {
            firstQuartileBeacons = mutableListOf<String>().also { list ->
                parcel.readList(list, String::class.java.classLoader)
            }
        }
        if (parcel.readByte() == 1.toByte()) {
            midPointBeacons = mutableListOf<String>().also { list ->
                parcel.readList(list, String::class.java.classLoader)
            }
        }
        if (parcel.readByte() == 1.toByte()) {
            thirdQuartileBeacons = mutableListOf<String>().also { list ->
                parcel.readList(list, String::class.java.classLoader)
            }
        }
        if (parcel.readByte() == 1.toByte()) {
            completesBeacons = mutableListOf<String>().also { list ->
                parcel.readList(list, String::class.java.classLoader)
            }
        }

        // Click.CREATOR rebuilds each entry written by writeParcelTypedList at the end of
        // writeToParcel.
        clicks = ParcelUtils.readParcelTypedList(parcel, Click.CREATOR)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so only another AnalyticsTracker can be equal. A null
        // other fails this check because its javaClass is null.
        if (other?.javaClass != AnalyticsTracker::class.java) return false

        other as AnalyticsTracker

        // Lists compare by content, so two trackers built from the same JSON are equal.
        if (vendor != other.vendor) return false
        if (startBeacons != other.startBeacons) return false
        if (firstQuartileBeacons != other.firstQuartileBeacons) return false
        if (midPointBeacons != other.midPointBeacons) return false
        if (thirdQuartileBeacons != other.thirdQuartileBeacons) return false
        if (completesBeacons != other.completesBeacons) return false
        if (clicks != other.clicks) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in the same order as equals, with a null field contributing 0. For
        // example, if only vendor is set, to a string with hash h, the result is h·31⁶, because
        // each of the six later steps multiplies by 31 and adds 0.
        var result = vendor?.hashCode() ?: 0
        result = 31 * result + (startBeacons?.hashCode() ?: 0)
        result = 31 * result + (firstQuartileBeacons?.hashCode() ?: 0)
        result = 31 * result + (midPointBeacons?.hashCode() ?: 0)
        result = 31 * result + (thirdQuartileBeacons?.hashCode() ?: 0)
        result = 31 * result + (completesBeacons?.hashCode() ?: 0)
        result = 31 * result + (clicks?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
        "AnalyticsTracker{" +
            "vendor=" + vendor +
            ",startBeacons='" + startBeacons +
            "',firstQuartileBeacons='" + firstQuartileBeacons +
            "',midPointBeacons='" + midPointBeacons +
            "',thirdQuartileBeacons='" + thirdQuartileBeacons +
            "',completesBeacons='" + completesBeacons +
            "',clicks='" + clicks +
            "'}"

    /**
     * The write order here (vendor, five lists, clicks) is the read order the private Parcel
     * constructor assumes. Reordering one side without the other corrupts every field after the
     * change.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(vendor)
            ParcelUtils.writeParcelList(this, startBeacons)
            ParcelUtils.writeParcelList(this, firstQuartileBeacons)
            ParcelUtils.writeParcelList(this, midPointBeacons)
            ParcelUtils.writeParcelList(this, thirdQuartileBeacons)
            ParcelUtils.writeParcelList(this, completesBeacons)
            ParcelUtils.writeParcelTypedList(this, clicks)
        }
    }

    override fun describeContents() =
        0

    companion object {

        /**
         * The five list keys are public while the vendor and clicks keys are private.
         */
        const val KEY_STARTS = "starts"
        const val KEY_FIRST_QUARTILES = "firstquartiles"
        const val KEY_MIDS = "mids"
        const val KEY_THIRD_QUARTILES = "thirdquartiles"
        const val KEY_COMPLETES = "completes"

        private const val KEY_VENDOR = "vendor"
        private const val KEY_CLICKS = "clicks"

        @JvmField
        val CREATOR: Parcelable.Creator<AnalyticsTracker> =
            object : Parcelable.Creator<AnalyticsTracker> {
                override fun createFromParcel(source: Parcel) =
                    AnalyticsTracker(source)

                override fun newArray(size: Int) =
                    arrayOfNulls<AnalyticsTracker>(size)
            }
    }
}
