/*
 * Holds a profile layout made of an id, a maximum size and a list of UserProfileElement entries,
 * built from either a JSON object or a Parcel. All three properties can be set only inside the
 * class. writeToParcel stores them in the same order the Parcel constructor reads them: id,
 * maxSize, then the typed element list.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

class UserProfile : Parcelable {
    var id: String? = null
        private set
    var maxSize: Int = 0
        private set
    var elements: MutableList<UserProfileElement>? = null
        private set

    /**
     * Each key is optional: a missing id leaves null, a missing or JSON-null maxSize leaves 0, and
     * a missing or null elements array leaves elements null rather than empty. A JSONException is
     * logged, and whatever was parsed before it is kept; for example, id and maxSize survive when
     * the third array entry is not an object.
     */
    @Throws(ParseException::class)
    constructor(json: JSONObject) {
        try {
            if (json.has(KEY_ID)) {
                id = json.getString(KEY_ID)
            }
            if (json.has(KEY_MAX_SIZE) && !json.isNull(KEY_MAX_SIZE)) {
                maxSize = json.getInt(KEY_MAX_SIZE)
            }
            if (json.has(KEY_ELEMENTS) && !json.isNull(KEY_ELEMENTS)) {
                val elementsArray = json.getJSONArray(KEY_ELEMENTS)
                elements = ArrayList(elementsArray.length())
                for (i in 0 until elementsArray.length()) {
                    val element = elementsArray.getJSONObject(i)
                    elements!!.add(UserProfileElement(element))
                }
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing UserProfile: " + e.message)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as UserProfile

        if (id != other.id) return false
        if (maxSize != other.maxSize) return false
        if (elements != other.elements) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        // maxSize is added directly because an Int's hash is its own value.
        result = 31 * result + maxSize
        result = 31 * result + (elements?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "UserProfile(id=$id, maxSize=$maxSize, elements=$elements)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeInt(this.maxSize)
        ParcelUtils.writeParcelTypedList(dest, this.elements)
    }

    constructor(source: Parcel) {
        this.id = source.readString()
        this.maxSize = source.readInt()
        // Restores the elements in their parceled order, and UserProfileElement.CREATOR rebuilds
        // each one.
        this.elements = ParcelUtils.readParcelTypedList<UserProfileElement>(source, com.evtetec.datg.nebula.profile.model.UserProfileElement.CREATOR)
    }

    companion object {

        private const val KEY_ID = "id"
        private const val KEY_MAX_SIZE = "maxSize"
        private const val KEY_ELEMENTS = "elements"

        @JvmField
        val CREATOR: Parcelable.Creator<UserProfile> = object : Parcelable.Creator<UserProfile> {
            override fun createFromParcel(source: Parcel): UserProfile {
                return UserProfile(source)
            }

            override fun newArray(size: Int): Array<UserProfile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
