/*
 * Wraps the User profiles found under a JSON "data" array and carries them across Parcels as a
 * typed list rebuilt with User.CREATOR. users stays null, not empty, when "data" is absent or JSON
 * null, and only the class itself can replace the list.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class UserList : Parcelable {

    var users: MutableList<User>? = null
        private set

    /**
     * Each entry goes through User's JSON constructor, which logs its own errors, so a bad field
     * yields a partly filled User. A JSONException here, such as a non-object entry, stops the
     * loop and keeps the users added so far.
     */
    constructor(json: JSONObject) {
        try {

            if (json.has(KEY_DATA) && !json.isNull(KEY_DATA)) {
                val usersArray = json.getJSONArray(KEY_DATA)
                users = ArrayList(usersArray.length())
                for (i in 0 until usersArray.length()) {
                    val userJson = usersArray.getJSONObject(i)
                    users!!.add(User(userJson))
                }
            }
        } catch (e: JSONException) {
            Groot.error("UserList", "Error parsing UserList: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as UserList

        if (users != other.users) return false

        return true
    }

    override fun hashCode(): Int {
        return users?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "UserList(users=$users)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeParcelTypedList(dest, this.users)
    }

    /**
     * Reads back the typed list that writeToParcel wrote.
     */
    constructor(source: Parcel) {
        this.users = ParcelUtils.readParcelTypedList<User>(source, com.evtetec.datg.nebula.profile.model.User.CREATOR)
    }

    companion object {

        private const val KEY_DATA = "data"

        @JvmField
        val CREATOR: Parcelable.Creator<UserList> = object : Parcelable.Creator<UserList> {
            override fun createFromParcel(source: Parcel): UserList {
                return UserList(source)
            }

            override fun newArray(size: Int): Array<UserList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
