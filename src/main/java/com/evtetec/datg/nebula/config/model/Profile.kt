/*
 * Holds profile settings: a default avatar id and username, two integer limits, and optional
 * nested Birthdate and Rewards objects, built from JSON or restored from a Parcel. The JSON
 * constructor reads the scalar keys first and builds each nested object only when its key yields a
 * JSON object. writeToParcel writes the two strings, then the two ints, then each nested object
 * behind a presence byte, and the Parcel constructor reads them back in that same order. equals
 * and hashCode cover all six fields and defer to the nested types for theirs.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Profile : Parcelable {

    var defaultAvatarId: String? = null
        private set
    var defaultProfileUsername: String? = null
        private set
    var limit = 0
        private set
    var usernameMaxLength = 0
        private set
    var birthdate: Birthdate? = null
        private set
    var rewards: Rewards? = null
        private set

    companion object {

        private const val KEY_DEFAULT_AVATAR_ID = "defaultAvatarId"
        private const val KEY_DEFAULT_PROFILE_USER_NAME = "defaultProfileUsername"
        private const val KEY_LIMIT = "limit"
        private const val KEY_USER_NAME_MAX_LENGTH = "userNameMaxLength"
        private const val KEY_BIRTHDATE = "birthdate"
        private const val KEY_REWARDS = "rewards"

        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<Profile> = object : Parcelable.Creator<Profile> {
            override fun createFromParcel(source: Parcel): Profile = Profile(source)
            override fun newArray(size: Int): Array<Profile?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) {
        // A JSONException is logged with its cause and parsing stops. A failure on an early key
        // leaves every later field, including both nested objects, at its default.
        try {
            defaultAvatarId = JsonUtils.jsonString(json, KEY_DEFAULT_AVATAR_ID)
            defaultProfileUsername = JsonUtils.jsonString(json, KEY_DEFAULT_PROFILE_USER_NAME)
            limit = JsonUtils.jsonInt(json, KEY_LIMIT)
            usernameMaxLength = JsonUtils.jsonInt(json, KEY_USER_NAME_MAX_LENGTH)

            // Without a birthdate object the field stays null; the same holds for rewards below.
            val birthdateJson = JsonUtils.jsonObject(json, KEY_BIRTHDATE)
            birthdateJson?.let {
                birthdate = Birthdate(it)
            }

            val ratingsJson = JsonUtils.jsonObject(json, KEY_REWARDS)
            ratingsJson?.let {
                rewards = Rewards(it)
            }
        } catch (e: JSONException) {
            Groot.error("Profile", "Error parsing Profile", e)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Profile

        if (limit != other.limit) return false
        if (defaultAvatarId != other.defaultAvatarId) return false
        if (defaultProfileUsername != other.defaultProfileUsername) return false
        if (usernameMaxLength != other.usernameMaxLength) return false
        if (birthdate != other.birthdate) return false
        if (rewards != other.rewards) return false

        return true
    }

    override fun hashCode(): Int {
        // The seed is limit itself rather than a hash. Example: limit 3, usernameMaxLength 20 and
        // everything else null: ((3 * 31 + 0) * 31 + 0) * 31 + 20 = 89393. Two more
        // multiplications by 31 for the null nested fields then give 85906673.
        var result = limit
        result = 31 * result + (defaultAvatarId?.hashCode() ?: 0)
        result = 31 * result + (defaultProfileUsername?.hashCode() ?: 0)
        result = 31 * result + usernameMaxLength
        result = 31 * result + (birthdate?.hashCode() ?: 0)
        result = 31 * result + (rewards?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Profile(" +
            "limit=$limit, " +
            "defaultAvatarId=$defaultAvatarId, " +
            "defaultProfileUsername=$defaultProfileUsername, " +
            "usernameMaxLimit=$usernameMaxLength, " +
            "birthdate=$birthdate, " +
            "rewards=$rewards" +
            ")"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(defaultAvatarId)
        dest.writeString(defaultProfileUsername)
        dest.writeInt(limit)
        dest.writeInt(usernameMaxLength)
        // Each nested value is written behind a flag byte, which the Parcel constructor checks for
        // 1 before reading the value. A null nested object therefore comes back as null.
        ParcelUtils.writeParcelParcelable(dest, birthdate, flags)
        ParcelUtils.writeParcelParcelable(dest, rewards, flags)
    }

    constructor(source: Parcel) {
        defaultAvatarId = source.readString()
        defaultProfileUsername = source.readString()
        limit = source.readInt()
        usernameMaxLength = source.readInt()
        if (source.readByte().toInt() == 1) {
            birthdate = source.readParcelable<Birthdate>(Birthdate::class.java.classLoader)
        }
        if (source.readByte().toInt() == 1) {
            rewards = source.readParcelable<Rewards>(Rewards::class.java.classLoader)
        }
    }
}
