/*
 * Models one image asset that can be built from a JSON object, restored from a Parcel, and
 * compared, hashed and printed by value. The JSON constructor fills fields from fixed keys and
 * maps the format text to the nested Format enum. writeToParcel and the Parcel constructor share
 * one field order: id, assetUrl, type, width, height, then the format as an int. equals, hashCode
 * and toString cover the same six fields, so two images parsed from identical data compare equal.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Image() : Parcelable {
    var id: String? = null
        private set
    /**
     * Returns the url to the asset.
     *
     * @return asset url.
     */
    var assetUrl: String? = null

    /**
     * Returns the type of the image (ex: square, poster, etc).
     *
     * @return image type.
     */
    var type: String? = null
        private set

    /**
     * Returns the width of the image.
     *
     * @return image width.
     */
    var width: Int = 0
        private set

    /**
     * Returns the height of the image.
     *
     * @return image height.
     */
    var height: Int = 0
        private set

    /**
     * Returns the format of the image (ex: jpg, png) or OTHER if unknown.
     *
     * @return image format.
     */
    var format: Format? = null
        private set

    /**
     * Enum for image formats.
     */
    enum class Format {
        OTHER,
        PNG,
        JPG;


        companion object {
            /**
             * Lowercasing with Locale.US keeps the match independent of the device locale; for
             * example "PNG" becomes "png" and maps to PNG, while "jpeg" or "gif" fall through to
             * OTHER.
             */
            fun getFormatFromString(format: String): Format {
                when (format.toLowerCase(Locale.US)) {
                    "png" -> return PNG
                    "jpg" -> return JPG
                    else -> return OTHER
                }
            }
        }
    }

    /**
     * Constructor from JSONObject.
     *
     * @param json object to be parsed.
     */
    internal constructor(json: JSONObject) : this() {
        // Fields are assigned one after another inside a single try, so a JSONException part way
        // through leaves earlier fields set and later ones at their defaults; the error is only
        // logged and the object is still created.
        try {
            this.id = JsonUtils.jsonString(json, KEY_ID)
            // The asset URL comes from the "value" key, not from a key named after the field.
            this.assetUrl = JsonUtils.jsonString(json, KEY_VALUE)
            this.type = JsonUtils.jsonString(json, KEY_TYPE)
            this.width = JsonUtils.jsonInt(json, KEY_WIDTH)
            this.height = JsonUtils.jsonInt(json, KEY_HEIGHT)
            val f = JsonUtils.jsonString(json, KEY_FORMAT)
            // A missing format leaves the field null, which is distinct from OTHER, the result for
            // an unrecognized format string.
            if (f != null) {
                this.format = Format.getFormatFromString(f)
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing Activate: " + e.message)
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Image
        if (id != other.id) return false
        if (assetUrl != other.assetUrl) return false
        if (type != other.type) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (format != other.format) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field contributes 0, and each step multiplies by 31, so field order changes the
        // result; it hashes the same fields equals compares, keeping the two consistent.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (assetUrl?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + (format?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Image(id=$id, assetUrl=$assetUrl, type=$type, width=$width, height=$height, format=$format)"
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * would misread every later field.
     */
    constructor(source: Parcel) : this() {
        this.id = source.readString()
        this.assetUrl = source.readString()
        this.type = source.readString()
        this.width = source.readInt()
        this.height = source.readInt()
        val format = source.readInt()
        // A negative int stands for a null format; any other value indexes Format.values(), so it
        // must be a valid ordinal in the current enum order (OTHER=0, PNG=1, JPG=2).
        this.format = if (format < 0) null else Format.values()[format]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.assetUrl)
        dest.writeString(this.type)
        dest.writeInt(this.width)
        dest.writeInt(this.height)
        ParcelUtils.writeParcelEnum(dest, this.format)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Json keys.
         */
        private const val KEY_ID = "id"
        private const val KEY_VALUE = "value"
        private const val KEY_TYPE = "type"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val KEY_FORMAT = "format"

        @JvmField val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image {
                return Image(source)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }
}
