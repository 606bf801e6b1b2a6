/*
 * Holds one media entry of a theme manifest, built either from a JSON object or from a Parcel and
 * written back to a Parcel in a fixed field order. The JSON constructor reads six strings and an
 * optional date string. assetType is set afterwards by the caller and is left out of parceling,
 * equality, hashing and toString.
 */
package com.evtetec.datg.nebula.pluto.model.thememanifest

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Asset : Parcelable {

  enum class AssetType {
    VIDEO,
    AUDIO,
    ANIMATION
  }

  /**
   * Not read from JSON or Parcel: ThemeManifest sets it after construction from the array the
   * entry came from. writeToParcel does not write it, so an Asset rebuilt from a Parcel has it
   * null.
   */
  var assetType: AssetType? = null

  var id: String? = null
    private set
  var format: String? = null
    private set
  var type: String? = null
    private set
  var value: String? = null
    private set
  var file: String? = null
    private set
  var category: String? = null
    private set
  var lastPublishedDate: Date? = null
    private set

  /**
   * Only JSONException is caught and logged: fields read before the failure keep their values, and
   * the rest stay null. A malformed date throws ParseException to the caller.
   */
  @Throws(ParseException::class)
  constructor(json: JSONObject) {
    try {
      id = JsonUtils.jsonString(json, KEY_ID)
      format = JsonUtils.jsonString(json, KEY_FORMAT)
      type = JsonUtils.jsonString(json, KEY_TYPE)
      value = JsonUtils.jsonString(json, KEY_VALUE)
      file = JsonUtils.jsonString(json, KEY_FILE)
      category = JsonUtils.jsonString(json, KEY_CATEGORY)
      val dateString = JsonUtils.jsonString(json, KEY_LAST_PUBLISHED_DATE)
      // Locale.US keeps English day and month names whatever the device locale. An accepted string
      // looks like "Tue, 05 Mar 2019 14:30:00 +0000".
      val dateFormat: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
      // A missing date leaves lastPublishedDate null instead of failing.
      if (dateString != null) {
        lastPublishedDate = dateFormat.parse(dateString)
      }
    } catch (e: JSONException) {
      Groot.error("Error parsing asset: " + e.message)
    }
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
   * mirrored in the other.
   */
  constructor(parcel: Parcel) {
    id = parcel.readString()
    format = parcel.readString()
    type = parcel.readString()
    value = parcel.readString()
    file = parcel.readString()
    category = parcel.readString()
    lastPublishedDate = ParcelUtils.readDate(parcel)
  }

  // assetType is not part of equality
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Asset

    if (id != other.id) return false
    if (format != other.format) return false
    if (type != other.type) return false
    if (value != other.value) return false
    if (file != other.file) return false
    if (category != other.category) return false
    if (lastPublishedDate != other.lastPublishedDate) return false

    return true
  }

  /**
   * Mixes the same seven fields as equals, counting null as 0, so equal assets hash equally. For
   * example, with only id set the result is id.hashCode() times 31 to the sixth power, with int
   * overflow wrapping.
   */
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (format?.hashCode() ?: 0)
    result = 31 * result + (type?.hashCode() ?: 0)
    result = 31 * result + (value?.hashCode() ?: 0)
    result = 31 * result + (file?.hashCode() ?: 0)
    result = 31 * result + (category?.hashCode() ?: 0)
    result = 31 * result + (lastPublishedDate?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Asset(id=$id, format=$format, type=$type, value=$value, file=$file, category=$category, lastPublishedDate=$lastPublishedDate)"
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeString(format)
    dest.writeString(type)
    dest.writeString(value)
    dest.writeString(file)
    dest.writeString(category)
    ParcelUtils.writeDate(dest, lastPublishedDate)
  }

  companion object {

    /**
     * Parcel.readList in ThemeManifest rebuilds assets through this, which calls the Parcel
     * constructor.
     */
    @JvmField val CREATOR: Parcelable.Creator<Asset> = object : Parcelable.Creator<Asset> {
      override fun createFromParcel(source: Parcel): Asset = Asset(source)
      override fun newArray(size: Int): Array<Asset?> = arrayOfNulls(size)
    }

    // Json keys
    private const val KEY_ID = "id"
    private const val KEY_FORMAT = "format"
    private const val KEY_TYPE = "type"
    private const val KEY_VALUE = "value"
    private const val KEY_FILE = "file"
    private const val KEY_CATEGORY = "category"
    private const val KEY_LAST_PUBLISHED_DATE = "lastPublishedDate"
  }
}
