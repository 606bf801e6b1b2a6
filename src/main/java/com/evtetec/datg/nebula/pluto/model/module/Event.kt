/*
 * Holds one event parsed from a JSON object and lets it travel between Android components as a
 * Parcelable. The JSON constructor fills nine fields and the Parcel constructor restores them.
 * writeToParcel writes those fields in exactly the order that constructor reads them, so the two
 * must change together. equals, hashCode and toString all cover the same nine fields, and CREATOR
 * is what the platform uses to rebuild instances from a Parcel.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.jsonArray
import com.evtetec.datg.drax.jsonLong
import com.evtetec.datg.drax.jsonString
import com.evtetec.datg.drax.writeParcelEnum
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.config.model.State
import com.evtetec.datg.nebula.config.toStringList
import org.json.JSONException
import org.json.JSONObject

class Event : Parcelable {

    var brand: Brand? = null
        private set
    var id: String? = null
        private set
    var title: String? = null
        private set
    var competition: String? = null
        private set
    var startEpoch: Long? = null
        private set
    var endEpoch: Long? = null
        private set
    var state: State? = null
        private set
    var accessTags: List<String>? = null
        private set
    var description: String? = null

    /**
     * Fields are assigned in order, so a JSONException part way is logged and leaves every later
     * field null. id, title, competition and description fall back to an empty string when the
     * lookup yields null, while brand, the epochs, state and tags keep whatever their helpers
     * return.
     */
    constructor(json: JSONObject) {
        try {
            brand = Brand.getBrandFromString(jsonString(json, KEY_BRAND))
            id = jsonString(json, KEY_ID) ?: ""
            title = jsonString(json, KEY_TITLE) ?: ""
            competition = jsonString(json, KEY_COMPETITION) ?: ""
            startEpoch = jsonLong(json, KEY_START_EPOCH)
            endEpoch = jsonLong(json, KEY_END_EPOCH)
            state = State.getStateFromString(jsonString(json, KEY_STATE))
            accessTags = jsonArray(json, KEY_ACCESS_TAGS).toStringList()
            description = jsonString(json, KEY_DESCRIPTION) ?: ""
        } catch (e: JSONException) {
            Groot.error("Error parsing Event: ${e.message}")
        }
    }

    constructor(source: Parcel) {
        // A negative ordinal marks a null enum
        val brandOrdinal = source.readInt()
        // The ordinal indexes the current Brand.values() order, so writer and reader need the same
        // enum order, and an ordinal past the end would throw.
        brand = if (brandOrdinal < 0) null else Brand.values()[brandOrdinal]
        id = source.readString()
        title = source.readString()
        competition = source.readString()
        // readValue pairs with writeValue, which writes a type tag before the value, so a null
        // epoch comes back as null rather than zero.
        startEpoch = source.readValue(Long::class.java.classLoader) as Long?
        endEpoch = source.readValue(Long::class.java.classLoader) as Long?
        val stateOrdinal = source.readInt()
        // Same rule as brand: a negative ordinal gives null, and any other value must be a valid
        // State index.
        state = if (stateOrdinal < 0) null else State.values()[stateOrdinal]
        accessTags = source.createStringArrayList()
        description = source.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false

        if (brand != other.brand) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (competition != other.competition) return false
        if (startEpoch != other.startEpoch) return false
        if (endEpoch != other.endEpoch) return false
        if (state != other.state) return false
        if (accessTags != other.accessTags) return false
        if (description != other.description) return false

        return true
    }

    /**
     * Combines the same fields that equals compares, so equal events share a hash, and a null
     * field adds 0. For example, an event with only id set yields the id hash times 31^7, wrapping
     * on Int overflow.
     */
    override fun hashCode(): Int {
        var result = brand?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (competition?.hashCode() ?: 0)
        result = 31 * result + (startEpoch?.hashCode() ?: 0)
        result = 31 * result + (endEpoch?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (accessTags?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return ("Event{brand='$brand', id='$id', title='$title', competition='$competition', " +
                "startEpoch='$startEpoch', endEpoch='$endEpoch', state='$state', " +
                "accessTags='$accessTags', description='$description'}")
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here is the read order of the Parcel constructor, so moving or adding a write
     * without the matching read shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelEnum<Brand>(brand)
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(competition)
        dest.writeValue(startEpoch)
        dest.writeValue(endEpoch)
        dest.writeParcelEnum<State>(state)
        dest.writeStringList(accessTags)
        dest.writeString(description)
    }

    companion object {

        const val KEY_BRAND = "brand"
        const val KEY_ID = "id"
        const val KEY_TITLE = "title"
        const val KEY_COMPETITION = "competition"
        const val KEY_START_EPOCH = "startEpoch"
        const val KEY_END_EPOCH = "endEpoch"
        const val KEY_STATE = "state"
        const val KEY_ACCESS_TAGS = "accessTags"
        const val KEY_DESCRIPTION = "description"

        @JvmField
        val CREATOR: Parcelable.Creator<Event> = object : Parcelable.Creator<Event> {

            override fun createFromParcel(source: Parcel): Event {
                return Event(source)
            }

            override fun newArray(size: Int): Array<Event?> {
                return arrayOfNulls(size)
            }
        }
    }

}
