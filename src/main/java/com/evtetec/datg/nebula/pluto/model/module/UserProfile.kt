/*
 * Holds one user's profile, built from a JSON object or restored from a parcel, and written back
 * to a parcel in a fixed order. The JSON constructor fills fields in sequence and logs, rather
 * than throws, a parse failure, so fields after the failing one keep their defaults. equals and
 * hashCode compare all seven fields, and CREATOR rebuilds instances through the private Parcel
 * constructor.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.ImageBundle

import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class UserProfile() : Parcelable {

    var profileId: String? = null
    var username: String? = null
    var group: String? = null
    var avatar: ImageBundle? = null
    var default: Boolean = false
    var birthdate: Date? = null
    var yesterdayPointsEarned: Int = 0

    @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class,
            InvocationTargetException::class)
    constructor(json: JSONObject) : this() {
        try {
            profileId = JsonUtils.jsonString(json, KEY_PROFILE_ID)
            username = JsonUtils.jsonString(json, KEY_USERNAME)
            group = JsonUtils.jsonString(json, KEY_GROUP)

            // An ImageBundle is built only when this returns an object; otherwise avatar stays
            // null.
            val avatarJSON = JsonUtils.jsonObject(json, KEY_AVATAR)

            if (avatarJSON != null) {
                avatar = ImageBundle(avatarJSON)
            }

            default = JsonUtils.jsonBoolean(json, KEY_DEFAULT)

            val birthdateStr =  JsonUtils.jsonString(json, KEY_BIRTHDATE)

            // Expects a four-digit year, month and day separated by hyphens; parsing uses the
            // default time zone and is lenient, so an out-of-range month or day rolls over instead
            // of failing.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            // A string that does not fit the pattern throws ParseException, which skips
            // yesterdayPointsEarned and leaves it 0.
            if (birthdateStr != null) {
                birthdate= sdf.parse(birthdateStr)
            }

            yesterdayPointsEarned = JsonUtils.jsonInt(json, KEY_YESTERDAY_POINTS_EARNED)
        } catch (e: ParseException) {
            Groot.error("Error parsing UserProfile: ${e.message}")
        } catch (e: JSONException) {
            Groot.error("Error parsing UserProfile: ${e.message}")
        }
    }

    /**
     * The class check already rules out null, so the !! below cannot throw; birthdate compares by
     * its millisecond value.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (javaClass != obj?.javaClass) return false

        val that = obj as UserProfile?

        if (profileId != that!!.profileId) return false
        if (username != that.username) return false
        if (group != that.group) return false
        if (avatar != that.avatar) return false
        if (default != that.default) return false
        if (birthdate != that.birthdate) return false
        return if (yesterdayPointsEarned != that.yesterdayPointsEarned) false else true
    }

    override fun hashCode(): Int {
        var result = profileId?.hashCode() ?: 0
        result = 31 * result + (username?.hashCode() ?: 0)
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + default.hashCode()
        result = 31 * result + (birthdate?.hashCode() ?: 0)
        result = 31 * result + yesterdayPointsEarned.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserProfile(profileId=$profileId, username=$username, group=$group, avatar=$avatar, default=$default,birthdate=$birthdate, yesterdayPointsEarned=$yesterdayPointsEarned)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match the private Parcel constructor, which expects a byte of 1 ahead of a
     * present avatar and reads the boolean and date back through the matching ParcelUtils helpers.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(profileId)
        dest.writeString(username)
        dest.writeString(group)
        ParcelUtils.writeParcelParcelable(dest, avatar, flags)
        ParcelUtils.writeBoolean(dest, default)
        ParcelUtils.writeDate(dest, birthdate)
        dest.writeInt(yesterdayPointsEarned)
    }

    private constructor(`in`: Parcel) : this() {
        profileId = `in`.readString()
        username = `in`.readString()
        group = `in`.readString()
        avatar = if (`in`.readByte().toInt() == 1) `in`.readParcelable(ImageBundle::class.java.classLoader) else null
        // Falls back to false when the helper yields null.
        default = ParcelUtils.readBoolean(`in`) ?: false
        birthdate = ParcelUtils.readDate(`in`)
        yesterdayPointsEarned = `in`.readInt()
    }

    companion object {

        private val KEY_PROFILE_ID = "profileId"
        private val KEY_USERNAME = "username"
        private val KEY_AVATAR = "avatar"
        private val KEY_DEFAULT = "default"
        private val KEY_BIRTHDATE = "birthdate"
        private val KEY_GROUP = "group"
        /**
         * The JSON key reads "yesterdaysPointsEarned", with an extra "s" that the property name
         * lacks.
         */
        private val KEY_YESTERDAY_POINTS_EARNED = "yesterdaysPointsEarned"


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
