/*
 * Describes a theme: an id, a type, start and end dates, and three lists of Asset parsed from the
 * video, audio and animation arrays of a JSON object. Each parsed Asset is tagged with its
 * AssetType as it is added to its list. The Parcel constructor reads a byte before each list and
 * reads the list only when that byte is 1, so it must stay in step with what writeToParcel and
 * writeParcelList emit. Assets restored from a Parcel carry no assetType.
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ThemeManifest : Parcelable {

  var id: String? = null
    private set
  var startDate: Date? = null
    private set
  var endDate: Date? = null
    private set
  var type: String? = null
    private set
  /**
   * Stays null when jsonArray gives null for the key; an empty array gives an empty list instead.
   */
  var videos: List<Asset>? = null
    private set
  var animations: List<Asset>? = null
    private set
  var audios: List<Asset>? = null
    private set

  /**
   * Only JSONException is caught and logged, keeping whatever was parsed before it. A bad date
   * string throws ParseException to the caller, and an array element that is not a JSONObject
   * throws ClassCastException.
   */
  @Throws(ParseException::class)
  constructor(json: JSONObject) {
    try {
      id = JsonUtils.jsonString(json, KEY_ID)
      // One format instance serves both dates; it is the same pattern Asset uses, for example
      // "Tue, 05 Mar 2019 14:30:00 +0000".
      val dateFormat: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
      JsonUtils.jsonString(json, KEY_START_DATE)?.let { dateString ->
        startDate = dateFormat.parse(dateString)
      }
      JsonUtils.jsonString(json, KEY_END_DATE)?.let { dateString ->
        endDate = dateFormat.parse(dateString)
      }
      type = JsonUtils.jsonString(json, KEY_TYPE)
      JsonUtils.jsonArray(json, KEY_MANIFEST_VIDEOS)?.let { array: JSONArray ->
        videos = ArrayList<Asset>()
        // For a length of 0 the range 0..-1 is empty, so the list is created but stays empty. For
        // a length of 3, indexes 0, 1 and 2 are read.
        for (i in 0..array.length() - 1) {
          val assetJson = array[i] as JSONObject
          // The tag comes from the array the entry sits in, not from the entry's own type field.
          val asset = Asset(assetJson).apply { this.assetType = Asset.AssetType.VIDEO }
          (videos as MutableList<Asset>).add(asset)
        }
      }
      JsonUtils.jsonArray(json, KEY_MANIFEST_AUDIOS)?.let { array: JSONArray ->
        audios = ArrayList<Asset>()
        for (i in 0..array.length() - 1) {
          val assetJson = array[i] as JSONObject
          val asset = Asset(assetJson).apply { this.assetType = Asset.AssetType.AUDIO }
          (audios as MutableList<Asset>).add(asset)
        }
      }
      JsonUtils.jsonArray(json, KEY_MANIFEST_ANIMATIONS)?.let { array: JSONArray ->
        animations = ArrayList<Asset>()
        for (i in 0..array.length() - 1) {
          val assetJson = array[i] as JSONObject
          val asset = Asset(assetJson).apply { this.assetType = Asset.AssetType.ANIMATION }
          (animations as MutableList<Asset>).add(asset)
        }
      }
    } catch (e: JSONException) {
      Groot.error("Error parsing ThemeManifest: " + e.message)
    }
  }

  /**
   * Lists are read in the order videos, animations, audios, matching writeToParcel. The JSON
   * constructor fills them in a different order, but the parcel order must not change on one side
   * alone.
   */
  constructor(parcel: Parcel) {
    id = parcel.readString()
    startDate = ParcelUtils.readDate(parcel)
    endDate = ParcelUtils.readDate(parcel)
    type = parcel.readString()
    // Any flag byte other than 1 yields null. Assets come back through Asset.CREATOR, so their
    // assetType is null.
    videos = if (parcel.readByte() == 1.toByte()) ArrayList<Asset>().apply { parcel.readList(this, Asset::class.java.classLoader) } else null
    animations = if (parcel.readByte() == 1.toByte()) ArrayList<Asset>().apply { parcel.readList(this, Asset::class.java.classLoader) } else null
    audios = if (parcel.readByte() == 1.toByte()) ArrayList<Asset>().apply { parcel.readList(this, Asset::class.java.classLoader) } else null
  }

  /**
   * List fields compare element by element through Asset.equals, which ignores assetType. Two
   * manifests that differ only in asset tags are therefore equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as ThemeManifest

    if (id != other.id) return false
    if (startDate != other.startDate) return false
    if (endDate != other.endDate) return false
    if (type != other.type) return false
    if (videos != other.videos) return false
    if (animations != other.animations) return false
    if (audios != other.audios) return false

    return true
  }

  /**
   * Hashes the same seven fields as equals, with null counted as 0. List hashes depend on
   * Asset.hashCode, which also ignores assetType.
   */
  override fun hashCode(): Int {
    var result = id?.hashCode() ?: 0
    result = 31 * result + (startDate?.hashCode() ?: 0)
    result = 31 * result + (endDate?.hashCode() ?: 0)
    result = 31 * result + (type?.hashCode() ?: 0)
    result = 31 * result + (videos?.hashCode() ?: 0)
    result = 31 * result + (animations?.hashCode() ?: 0)
    result = 31 * result + (audios?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "ThemeManifest(id=$id, startDate=$startDate, endDate=$endDate, type=$type, videos=$videos, animations=$animations, audios=$audios)"
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Each writeParcelList call must emit the flag byte that the Parcel constructor checks before
   * calling readList.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    ParcelUtils.writeDate(parcel, startDate)
    ParcelUtils.writeDate(parcel, endDate)
    parcel.writeString(type)
    ParcelUtils.writeParcelList(parcel, videos)
    ParcelUtils.writeParcelList(parcel, animations)
    ParcelUtils.writeParcelList(parcel, audios)
  }

  companion object {

    @JvmField val CREATOR: Parcelable.Creator<ThemeManifest> = object : Parcelable.Creator<ThemeManifest> {
      override fun createFromParcel(source: Parcel): ThemeManifest = ThemeManifest(source)
      override fun newArray(size: Int): Array<ThemeManifest?> = arrayOfNulls(size)
    }

    // Json keys
    private const val KEY_ID = "id"
    private const val KEY_START_DATE = "startDate"
    private const val KEY_END_DATE = "endDate"
    private const val KEY_TYPE = "type"
    /**
     * The JSON arrays are named in the singular: video, animation and audio.
     */
    private const val KEY_MANIFEST_VIDEOS = "video"
    private const val KEY_MANIFEST_ANIMATIONS = "animation"
    private const val KEY_MANIFEST_AUDIOS = "audio"
  }
}
