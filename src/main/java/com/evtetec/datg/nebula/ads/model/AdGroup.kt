/*
 * Models a group of ads that is parsed from JSON or restored from a Parcel, with a total duration
 * summed from its ads. The JSON constructor fills ads, label and type, copies the group-level
 * error URL onto each ad, and then recomputes duration. The Parcel constructor restores all four
 * fields in the same order that writeToParcel writes them. The companion validate runs a list of
 * groups through Ad.validate and changes each surviving group in place, so it keeps only its valid
 * ads and their summed duration.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.config.toList
import org.json.JSONException
import org.json.JSONObject

class AdGroup(
    ads: List<Ad>? = emptyList(),
    type: String? = null,
    label: String? = null
) : Parcelable {

    /**
     * The setter is private to the class, which lets the companion validate replace the list with
     * the filtered one.
     */
    var ads: List<Ad>? = ads
        private set

    var type: String? = type
        private set

    var label: String? = label
        private set

    var duration: Int = 0
        private set

    /**
     * This first calls the no-argument primary constructor, so init runs over the default empty
     * list and leaves duration at 0 before the parsed fields replace it.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        ads = JsonUtils.jsonArray(json, KEY_AD).toList { Ad(it as JSONObject) }
        label = JsonUtils.jsonString(json, KEY_LABEL)
        type = JsonUtils.jsonString(json, KEY_TYPE)

        // A single error URL read at group level is handed to every ad. Duration is then summed
        // over the same list: ads of 15 and 30 give 45, and a null list keeps the earlier 0.
        val errorUrl = JsonUtils.jsonString(json, KEY_ERROR)
        ads?.forEach {
            it.setErrorUrl(errorUrl)
        }

        duration = ads?.sumBy { it.duration } ?: duration
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Duration is taken from the
     * parcel rather than recomputed from the ads.
     */
    private constructor(parcel: Parcel) : this() {
        ads = ParcelUtils.readParcelTypedList<Ad>(parcel, Ad.CREATOR)
        type = parcel.readString()
        label = parcel.readString()
        duration = parcel.readInt()
    }

    init {
        duration = ads?.sumBy { it.duration } ?: duration
    }

    fun containsInteractiveAd(): Boolean {
        return ads?.any { it.isInteractive() } ?: false
    }

    fun containsPlayableAd(): Boolean {
        return ads?.any { it.isPlayable() } ?: false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as AdGroup

        if (ads != other.ads) return false
        if (type != other.type) return false
        if (label != other.label) return false
        if (duration != other.duration) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ads?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + duration
        return result
    }

    /**
     * Returns false when ads is null. Otherwise it returns true only if Ad.validate keeps at least
     * one ad, and no parent id is passed here.
     */
    fun isValid(): Boolean {
        return ads?.let {
            Ad.validate(it, null).isNotEmpty()
        } ?: false
    }

    override fun toString(): String {
        return "AdGroup{" +
                "ads=" + ads +
                ",type=" + type +
                ",label=" + label +
                ",duration=" + duration +
                "}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeParcelTypedList(dest, ads)
        dest.writeString(type)
        dest.writeString(label)
        dest.writeInt(duration)
    }

    override fun describeContents(): Int = 0

    companion object {
        private val KEY_AD = "ad"
        private val KEY_LABEL = "label"
        private val KEY_TYPE = "type"
        private val KEY_ERROR = "error"

        @Suppress("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<AdGroup> {
            override fun createFromParcel(parcel: Parcel): AdGroup {
                return AdGroup(parcel)
            }

            override fun newArray(size: Int): Array<AdGroup?> {
                return arrayOfNulls(size)
            }
        }

        // validate ads, remove invalid ads
        // @param adGroups A list of pre-parsed ad groups
        // @return A list of only validated ad groups (may be empty)
        internal fun validate(adGroups: List<AdGroup>, parentId: String?): List<AdGroup> {
            // Each input slot gets either the group or null, and filterNotNull then drops the
            // nulls, so survivors keep their input order. For example, groups with 2, 0 and 1
            // valid ads return the first and third.
            val validated = ArrayList<AdGroup?>(adGroups.size)
            var group: AdGroup

            for (i in adGroups.indices) {
                group = adGroups[i]

                val adList = group.ads
                val ads = if (!adList.isNullOrEmpty()) Ad.validate(adList!!, parentId) else null

                if (!ads.isNullOrEmpty()) {
                    // The surviving group is changed in place so that it keeps only its validated
                    // ads, and the duration of those ads.
                    group.ads = ads
                    group.duration = ads!!.sumBy { it.duration }
                    validated.add(group)
                } else {
                    validated.add(null)
                }
            }
            return validated.filterNotNull()
        }
    }
}
