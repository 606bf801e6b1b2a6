/*
 * Builds an image-list layout module from JSON or a Parcel, adding a list of ImageBundle entries
 * to the base fields that LayoutModule handles. Both construction paths call the base constructor
 * first, so the base fields are read before items, and writeToParcel writes them in that same
 * order. equals and hashCode likewise combine the base result with items.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.ImageBundle
import org.json.JSONException
import org.json.JSONObject

class ImageList : LayoutModule {
    var items: MutableList<ImageBundle>? = null
        private set

    constructor(json: JSONObject) : super(json) {
        try {
            val itemsJson = JsonUtils.jsonArray(json, KEY_ITEMS)
            // The empty list is set before parsing. If an element fails to parse, the exception
            // skips addAll and items stays empty rather than null.
            items = ArrayList<ImageBundle>()

            val imageBundles = itemsJson?.let { array ->
                (0 until array.length()).map {
                    ImageBundle(array.getJSONObject(it))
                }
            } ?: emptyList<ImageBundle>()
            items?.addAll(imageBundles)
        } catch (e: JSONException) {
            Groot.error("ImageList", "Error parsing ImageList: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ImageList

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Example: a base hash of 5 and an empty items list (List hash 1) give 31 * 5 + 1 = 156.
        result = 31 * result + (items?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        ParcelUtils.writeParcelTypedList(parcel, items)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString() = "ImageList(items=$items)"

    /**
     * Reached only through CREATOR. It must read items after the base fields to match
     * writeToParcel.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        items = ParcelUtils.readParcelTypedList(parcel, ImageBundle.CREATOR)
    }

    companion object {
        private const val KEY_ITEMS = "items"

        @JvmField
        val CREATOR: Parcelable.Creator<ImageList> = object : Parcelable.Creator<ImageList> {
            override fun createFromParcel(source: Parcel): ImageList {
                return ImageList(source)
            }

            override fun newArray(size: Int): Array<ImageList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
