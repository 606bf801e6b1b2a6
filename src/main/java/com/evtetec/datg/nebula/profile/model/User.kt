/*
 * Holds one profile's fields, fills them from a server JSON object or from a Parcel, and writes
 * them back to a Parcel so they can pass between Android components. The JSON constructor reads
 * each key with the throwing org.json getters. The first missing or mistyped key therefore stops
 * parsing, and the later fields keep their defaults. writeToParcel and the Parcel constructor must
 * keep the same field order, and equals and hashCode both cover all ten fields.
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

class User : Parcelable {

    var profileId: String? = null
    var username: String? = null
    var avatar: String? = null
    var group: Group? = null
    var default: Boolean = false
    var birthdate: Date? = null
    var yesterdayPointsEarned: Int = 0
    var parentalRestriction: String? = null
    var devices: DeviceList? = null
    var mvpd: Toolbox? = null

    /**
     * type is the exact text matched against the JSON group value, and it is also what
     * writeToParcel stores.
     */
    enum class Group private constructor(val type: String) {

        ALL_AGES(KEY_ALL_AGES), KID_SAFE(KEY_KID_SAFE), UNKNOWN(KEY_UNKNOWN);

        companion object {

            /**
             * The match is case-sensitive against each constant's type, so the result is never
             * null; "kidsafe" gives KID_SAFE, while "KidSafe", an unlisted value or null gives
             * UNKNOWN.
             */
            fun getGroupFromString(type: String?): Group {
                return Group.values().firstOrNull { it.type == type } ?: UNKNOWN

            }
        }
    }

    /**
     * Fields are assigned in order, and a JSONException or ParseException is logged instead of
     * thrown, so a User always comes back. If birthdate is missing, for example, profileId,
     * username, avatar and group are set, but default, points, restriction, devices and mvpd stay
     * false, 0 or null.
     */
    constructor(json: JSONObject) {
        try {
            this.profileId = json.getString(KEY_PROFILE_ID)
            this.username = json.getString(KEY_USERNAME)
            this.avatar = json.getString(KEY_AVATAR)
            this.group = Group.getGroupFromString(json.getString(KEY_GROUP))

            val dateString = json.getString(KEY_BIRTHDATE)
            // Only the date part is parsed, so the resulting Date is midnight in the device's
            // default time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            if (dateString != null) {
                this.birthdate = dateFormat.parse(dateString)
            }

            this.default = json.getBoolean(KEY_DEFAULT)
            // The JSON key is spelled yesterdaysPointsEarned, unlike the property name.
            this.yesterdayPointsEarned = json.getInt(KEY_YESTERDAY_EARNED_POINTS)
            this.parentalRestriction = json.getString(KEY_PARENTAL_RESTRICTION)
            // DeviceList is built from the whole user object rather than a nested key, while
            // Toolbox below gets only the mvpd sub-object.
            this.devices = DeviceList(json)
            val mvpd = json.getJSONObject(KEY_MVPD)
            this.mvpd = Toolbox(mvpd)
        } catch (e: JSONException) {
            Groot.error("User", "Error parsing User: $e")
        } catch (e: ParseException) {
            Groot.error("User", "Error parsing User: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as User

        if (profileId != other.profileId) return false
        if (username != other.username) return false
        if (avatar != other.avatar) return false
        if (group != other.group) return false
        if (default != other.default) return false
        if (birthdate != other.birthdate) return false
        if (yesterdayPointsEarned != other.yesterdayPointsEarned) return false
        if (parentalRestriction != other.parentalRestriction) return false
        if (devices != other.devices) return false
        if (mvpd != other.mvpd) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds in the same ten fields that equals checks, multiplying by 31 at each step and
        // counting null as 0, so equal Users hash alike.
        var result = profileId?.hashCode() ?: 0
        result = 31 * result + (username?.hashCode() ?: 0)
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + default.hashCode()
        result = 31 * result + (birthdate?.hashCode() ?: 0)
        result = 31 * result + yesterdayPointsEarned.hashCode()
        result = 31 * result + (parentalRestriction?.hashCode() ?: 0)
        result = 31 * result + (devices?.hashCode() ?: 0)
        result = 31 * result + (mvpd?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "User(profileId=$profileId, username=$username, avatar=$avatar, group=$group," +
                " default=$default, birthdate=$birthdate, yesterdayPointsEarned=$yesterdayPointsEarned," +
                " parentalRestriction=$parentalRestriction, devices=$devices, mvpd=$mvpd)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The read order in the Parcel constructor must match this order; adding, removing or moving a
     * field on only one side shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.profileId)
        dest.writeString(this.username)
        dest.writeString(this.avatar)
        // Stores the group's type text rather than the enum, so a null group is written as a null
        // string and is read back as UNKNOWN.
        dest.writeString(this.group?.type)
        dest.writeByte((if (this.default) 1 else 0).toByte())
        ParcelUtils.writeDate(dest, this.birthdate)
        dest.writeInt(this.yesterdayPointsEarned)
        dest.writeString(this.parentalRestriction)
        ParcelUtils.writeParcelParcelable(dest, this.devices, flags)
        ParcelUtils.writeParcelParcelable(dest, this.mvpd, flags)
    }

    constructor(source: Parcel) {
        this.profileId = source.readString()
        this.username = source.readString()
        this.avatar = source.readString()
        this.group = Group.getGroupFromString(source.readString())
        this.default = source.readByte().toInt() != 0
        this.birthdate = ParcelUtils.readDate(source)
        this.yesterdayPointsEarned = source.readInt()
        this.parentalRestriction = source.readString()
        // A leading byte of 1 marks a parcelable that was written
        if (source.readByte().toInt() == 1) {
            this.devices = source.readParcelable<DeviceList>(DeviceList::class.java.classLoader)
        }
        if (source.readByte().toInt() == 1) {
            this.mvpd = source.readParcelable<Toolbox>(Toolbox::class.java.classLoader)
        }
    }

    companion object {

        private const val KEY_PROFILE_ID = "profileId"
        private const val KEY_USERNAME = "username"
        private const val KEY_AVATAR = "avatar"
        private const val KEY_GROUP = "group"
        private const val KEY_BIRTHDATE = "birthdate"
        private const val KEY_DEFAULT = "default"
        private const val KEY_YESTERDAY_EARNED_POINTS = "yesterdaysPointsEarned"
        private const val KEY_PARENTAL_RESTRICTION = "parentalRestriction"
        private const val KEY_ALL_AGES = "allages"
        private const val KEY_KID_SAFE = "kidsafe"
        private const val KEY_UNKNOWN = "unknown"
        private const val KEY_MVPD = "mvpd"

        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User {
                return User(source)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
