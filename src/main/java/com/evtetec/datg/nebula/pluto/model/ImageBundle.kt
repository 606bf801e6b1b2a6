/*
 * Groups a list of Image objects with descriptive fields (id, type, resource, titles, points and
 * an AvatarState) and offers lookups that filter the list by image type, format or both. Instances
 * come from a JSON object holding all fields, from a bare JSON array holding only images, or from
 * a Parcel written by writeToParcel. Every lookup returns null when images is null; the list
 * variants return an empty list when nothing matches, while the single-image variants return null.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ImageBundle : Parcelable {
    /**
     * Returns the list of images associated with this bundle.
     *
     * @return list of images.
     */
    var images: List<Image>? = null
        private set
    var id: String? = null
        private set
    var type: String? = null
        private set
    var resource: String? = null
        private set
    var title: String? = null
        private set
    var showTitle: String? = null
        private set
    var points: Int = 0
        private set
    /**
     * Starts as UNKNOWN and stays so unless the JSON object or Parcel constructor replaces it
     * through AvatarState.getState.
     */
    var state = AvatarState.UNKNOWN
        private set

    /**
     * Creates a bundle from a JsonObject.
     *
     * @param json object.
     */
    internal constructor(json: JSONObject) {
        // A JSONException part way through leaves earlier fields set and later ones at their
        // defaults; it is only logged and the bundle is still created.
        try {
            images = JsonUtils.getTypedListFromJsonObject<Image>(json, KEY_IMAGES, Image::class.java)
            id = JsonUtils.jsonString(json, KEY_ID)
            type = JsonUtils.jsonString(json, KEY_TYPE)
            resource = JsonUtils.jsonString(json, KEY_RESOURCE)
            title = JsonUtils.jsonString(json, KEY_TITLE)
            showTitle = JsonUtils.jsonString(json, KEY_SHOW_TITLE)
            points = JsonUtils.jsonInt(json, KEY_POINTS)
            state = AvatarState.getState(JsonUtils.jsonString(json, KEY_STATE))
        } catch (e: JSONException) {
            Groot.error("Error parsing Activate: " + e.message)
        }

    }

    /**
     * Creates a bundle from a JsonArray.
     *
     * @param jsonArray object.
     */
    internal constructor(jsonArray: JSONArray) {
        // Only images is filled here; id, titles and the other strings stay null, points stays 0
        // and state stays UNKNOWN.
        try {
            images = JsonUtils.getTypedListFromJsonArray<Image>(jsonArray, Image::class.java)
        } catch (e: JSONException) {
            Groot.error("Error parsing ImageBundle: " + e.message)
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ImageBundle
        // List equality compares elements in order with Image.equals, so the same images in a
        // different order make two bundles unequal.
        if (images != other.images) return false
        if (id != other.id) return false
        if (type != other.type) return false
        if (resource != other.resource) return false
        if (title != other.title) return false
        if (showTitle != other.showTitle) return false
        if (points != other.points) return false
        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        var result = images?.hashCode() ?: 0
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (resource?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (showTitle?.hashCode() ?: 0)
        result = 31 * result + points.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "ImageBundle(images=$images, id=$id, type=$type, resource=$resource, title=$title, showTitle=$showTitle, points=$points, state=$state)"
    }

    /**
     * Reads fields in the order writeToParcel writes them, starting with the list marker and list,
     * so both methods must change together.
     */
    constructor(source: Parcel) {
        // A leading byte of 1 marks a non-null list
        this.images = if (source.readByte() == 1.toByte()) {
            val list = ArrayList<Image>()
            // Image's class loader is passed so the Parcel can find the Image CREATOR when
            // rebuilding each element.
            source.readList(list, Image::class.java.classLoader)
            list
        } else {
            null
        }
        this.id = source.readString()
        this.type = source.readString()
        this.resource = source.readString()
        this.title = source.readString()
        this.showTitle = source.readString()
        this.points = source.readInt()
        // The state travels as the text of its toString and is mapped back through
        // AvatarState.getState.
        this.state = AvatarState.getState(source.readString())
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeParcelList(dest, this.images)
        dest.writeString(this.id)
        dest.writeString(this.type)
        dest.writeString(this.resource)
        dest.writeString(this.title)
        dest.writeString(this.showTitle)
        dest.writeInt(this.points)
        dest.writeString(this.state.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns the first image found with the provided type.
     *
     * @param type requested.
     * @return image.
     */
    fun getFirstImage(type: String): Image? {
        var result: Image? = null

        // Scans in list order and stops at the first exact, case-sensitive type match; for images
        // typed [poster, square, poster], asking for "poster" returns the first of them.
        if(images != null) {
            for (i in images!!) {
                if (i.type == type) {
                    result = i
                    break
                }
            }
        }

        return result
    }

    /**
     * Returns all the images with the provided type.
     *
     * @param type requested.
     * @return images.
     */
    fun getImages(type: String): List<Image>? {
        // Returns a new filtered list in the original order; with the example above, "poster"
        // yields two images and "banner" an empty list.
        return images?.filter { it.type == type }
    }

    /**
     * Returns the first image found with the provided type and format.
     *
     * @param type requested.
     * @param format requested.
     * @return image.
     */
    fun getFirstImage(type: String, format: Image.Format): Image? {
        images?.let {
            for (image in it) {
                // Images whose format is null never match, since the requested format is non-null.
                if (image.type == type && image.format == format) {
                    return image
                }
            }
        }
        return null
    }

    /**
     * Returns the images with the provided type and format.
     *
     * @param type requested.
     * @param format requested.
     * @return images.
     */
    fun getImages(type: String, format: Image.Format): List<Image>? {
        return images?.filter { it.type == type && it.format == format }
    }

    /**
     * Returns the images with the provided format.
     *
     * @param format requested.
     * @return images.
     */
    fun getImages(format: Image.Format): List<Image>? {
        // Type is ignored here, so images of every type with the given format are returned.
        return images?.filter { it.format == format }
    }

    companion object {

        /**
         * Json keys.
         */
        private const val KEY_IMAGES = "images"
        private const val KEY_ID = "id"
        private const val KEY_TYPE = "type"
        private const val KEY_TITLE = "title"
        private const val KEY_SHOW_TITLE = "showTitle"
        private const val KEY_RESOURCE = "resource"
        private const val KEY_POINTS = "points"
        private const val KEY_STATE = "state"

        /**
         * Android reads this static CREATOR to rebuild bundles from a Parcel; newArray returns an
         * array of nulls for the caller to fill.
         */
        @JvmField val CREATOR: Parcelable.Creator<ImageBundle> = object : Parcelable.Creator<ImageBundle> {
            override fun createFromParcel(source: Parcel): ImageBundle {
                return ImageBundle(source)
            }

            override fun newArray(size: Int): Array<ImageBundle?> {
                return arrayOfNulls(size)
            }
        }
    }
}
