/*
 * Holds one entry of a user's profile (id, type, watch progress, completion flag and last-watched
 * time) and converts it to and from JSON and Android Parcels. The JSON constructor and toJson
 * share the same keys and timestamp pattern, but toJson writes progress, completion and timestamp
 * only for VIDEO, so other types read back with defaults. writeToParcel and the private Parcel
 * constructor must keep the same field order. equals and hashCode cover all five fields.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class UserProfileElement : Parcelable {

  var id: String? = null
    private set
  var type: Type? = null
    private set
  /**
   * The only field with a public setter, so callers can update progress after construction.
   */
  var progress: Int = 0
  var isCompleted: Boolean = false
    private set
  var lastWatchTimestamp: Date? = null
    private set

  /**
   * Generates Java overloads for the defaulted parameters; the default timestamp is the moment of
   * construction.
   */
  @JvmOverloads
  constructor(
          id: String,
          type: Type,
          progress: Int = 0,
          isCompleted: Boolean = false,
          lastWatchTimestamp: Date = Date()) {
    this.id = id
    this.type = type
    this.progress = progress
    this.isCompleted = isCompleted
    this.lastWatchTimestamp = lastWatchTimestamp
  }

  // Fields missing from the json are left unset.
  @Throws(ParseException::class)
  constructor(json: JSONObject) {
    // A JSONException is logged and leaves the object partly filled, while a ParseException from a
    // bad timestamp escapes this block and reaches the caller.
    try {
      if (json.has(KEY_ID)) {
        id = json.getString(KEY_ID)
      }
      if (json.has(KEY_TYPE)) {
        // An unrecognised type string leaves type null.
        type = Type.getTypeFromString(json.getString(KEY_TYPE))
      }
      // Both checks are needed because an explicit JSON null would make getInt throw; in that case
      // progress stays 0.
      if (json.has(KEY_PROGRESS) && !json.isNull(KEY_PROGRESS)) {
        progress = json.getInt(KEY_PROGRESS)
      }
      if (json.has(KEY_LAST_WATCHED_TIMESTAMP) && !json.isNull(KEY_LAST_WATCHED_TIMESTAMP)) {
        val timestamp = json.getString(KEY_LAST_WATCHED_TIMESTAMP)
        if (timestamp != null) {
          // The pattern expects milliseconds and a numeric zone offset; text in any other shape
          // throws ParseException.
          lastWatchTimestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(timestamp)
        }
      }
      if (json.has(KEY_IS_COMPLETED) && !json.isNull(KEY_IS_COMPLETED)) {
        isCompleted = json.getBoolean(KEY_IS_COMPLETED)
      }
    } catch (e: JSONException) {
      Groot.error("Error parsing ProfileElement: " + e.message)
    }
  }

  private constructor(parcel: Parcel) {
    id = parcel.readString()
    // Negative means no type; otherwise the int indexes Type's declaration order, so reordering
    // the constants changes what parcelled values decode to.
    type = parcel.readInt().let { if (it < 0) null else Type::class.java.enumConstants[it] }
    progress = parcel.readInt()
    // A null result falls back to false.
    isCompleted = ParcelUtils.readBoolean(parcel) ?: false
    lastWatchTimestamp = ParcelUtils.readDate(parcel)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != javaClass) return false

    other as UserProfileElement
    if (id != other.id) return false
    if (type != other.type) return false
    if (progress != other.progress) return false
    if (isCompleted != other.isCompleted) return false
    if (lastWatchTimestamp != other.lastWatchTimestamp) return false
    return true
  }

  override fun hashCode(): Int {
    // Null fields contribute 0, keeping the hash consistent with equals.
    var result = id?.hashCode() ?: 0
    result = 31 * result + (type?.hashCode() ?: 0)
    result = 31 * result + progress
    result = 31 * result + isCompleted.hashCode()
    result = 31 * result + (lastWatchTimestamp?.hashCode() ?: 0)
    return result
  }

  /**
   * Creates a json representation of this [com.evtetec.datg.nebula.profile.model.UserProfileElement]
   *
   * @return A [org.json.JSONObject]
   */
  fun toJson(): JSONObject {
    val json = JSONObject()
    try {
      json.put(KEY_ID, id)
      json.put(KEY_TYPE, type)
      // Non-video types serialise only id and type.
      if (type == Type.VIDEO) {
        json.put(KEY_PROGRESS, progress)
        json.put(KEY_IS_COMPLETED, isCompleted)
        // A null timestamp puts null, which leaves the key absent from the JSON.
        json.put(KEY_LAST_WATCHED_TIMESTAMP, lastWatchTimestamp?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(it) })
      }
    } catch (e: JSONException) {
      Groot.error("Error creating json from UserProfileElement: " + e.message)
    }

    return json
  }

  override fun toString(): String {
    return "UserProfileElement(id=$id, type=$type, progress=$progress,isCompleted=$isCompleted, lastWatchTimestamp=$lastWatchTimestamp)"
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    ParcelUtils.writeParcelEnum(dest, type)
    dest.writeInt(progress)
    ParcelUtils.writeBoolean(dest, isCompleted)
    ParcelUtils.writeDate(dest, lastWatchTimestamp)
  }

  override fun describeContents(): Int {
    return 0
  }

  //region Companion Object
  companion object {
    private const val KEY_ID = "id"
    private const val KEY_TYPE = "type"
    private const val KEY_PROGRESS = "progress"
    private const val KEY_IS_COMPLETED = "isCompleted"
    private const val KEY_LAST_WATCHED_TIMESTAMP = "lastWatchTimestamp"

    @JvmField val CREATOR: Parcelable.Creator<UserProfileElement> = object : Parcelable.Creator<UserProfileElement> {
      // Delegates to the private Parcel constructor, which reads fields in writeToParcel's order.
      override fun createFromParcel(source: Parcel): UserProfileElement = UserProfileElement(source)
      override fun newArray(size: Int): Array<UserProfileElement?> = arrayOfNulls<UserProfileElement>(size)
    }
  }
  //endregion

  enum class Type(private val type: String) {
    SHOW("SHOW"),
    VIDEO("VIDEO"),
    GAME("GAME"),
    COLLECTION("COLLECTION"),
    TERM("TERM");

    /**
     * Returns the wire string that toJson emits and getTypeFromString matches.
     */
    override fun toString(): String {
      return this.type
    }

    companion object {
      /**
       * Linear, case-sensitive scan; null or unknown text returns null.
       */
      fun getTypeFromString(text: String?): Type? {
        for (type in Type.values()) {
          if (type.type == text) {
            return type
          }
        }
        return null
      }
    }
  }

}
