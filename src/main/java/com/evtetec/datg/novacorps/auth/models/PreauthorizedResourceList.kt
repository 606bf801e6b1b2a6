/*
 * Wraps an ordered list of PreauthorizedResource entries, filled from the "resources" array of a
 * JSON object or restored from a Parcel, with each entry written and read through
 * PreauthorizedResource's own parceling.
 */
package com.evtetec.datg.novacorps.auth.models

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.auth.jsonArray
import org.json.JSONException
import org.json.JSONObject

data class PreauthorizedResourceList(
    var resources: ArrayList<PreauthorizedResource> = ArrayList()
) : Parcelable {

    constructor(json: JSONObject) : this() {
        try {
            // If no array is found the list stays empty, and an empty array gives the range 0..-1,
            // which adds nothing.
            json.jsonArray(KEY_RESOURCES)?.let {
                for (i in 0..(it.length() - 1)) {
                    resources.add(PreauthorizedResource(it.optJSONObject(i)))
                }
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing Preauthorized Resource List: ${e.message}")
        }
    }

    constructor(source: Parcel) : this(
        source.createTypedArrayList(PreauthorizedResource.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeTypedList writes the count and then each entry, which createTypedArrayList in the
        // Parcel constructor reads back.
        dest.writeTypedList<PreauthorizedResource>(resources)
    }

    override fun describeContents() = 0

    companion object {
        private const val KEY_RESOURCES = "resources"

        @JvmField
        val CREATOR: Parcelable.Creator<PreauthorizedResourceList> = object : Parcelable.Creator<PreauthorizedResourceList> {
            override fun createFromParcel(source: Parcel): PreauthorizedResourceList = PreauthorizedResourceList(source)
            override fun newArray(size: Int): Array<PreauthorizedResourceList?> = arrayOfNulls(size)
        }
    }

}
