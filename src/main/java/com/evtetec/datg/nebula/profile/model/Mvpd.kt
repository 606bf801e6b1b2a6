/*
 * Holds a single user token and carries it either across processes as a Parcelable or into a JSON
 * object under the "userToken" key. Equality and hash depend only on the token, so two instances
 * with the same token act as the same map key.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class Mvpd : Parcelable {

    /**
     * This is never null when built from a string, but it can be null after reading from a parcel,
     * because Parcel.readString may return null.
     */
    var userToken: String?
        private set

    constructor(userToken: String) {
        this.userToken = userToken
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Mvpd

        if (userToken != other.userToken) return false

        return true
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()

        try {
            // If this throws, the error is logged and an empty object is returned rather than an
            // exception. With org.json, putting a null token removes the key, so a null token also
            // yields an empty object.
            jsonObject.put(KEY_USER_TOKEN, userToken)
        } catch (e: JSONException) {
            Groot.error("Error creating json from Mvpd: ${e.message}")
        }

        return jsonObject
    }

    override fun hashCode(): Int {
        return userToken?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Mvpd(userToken=$userToken)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // A null parcel is skipped and nothing is written. The single string written here is the
        // only value the private parcel constructor reads back.
        parcel?.writeString(userToken)
    }

    private constructor(parcel: Parcel) {
        userToken = parcel.readString()
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Mvpd> {
            override fun createFromParcel(parcel: Parcel): Mvpd {
                return Mvpd(parcel)
            }

            override fun newArray(size: Int): Array<Mvpd?> {
                return arrayOfNulls(size)
            }
        }

        private const val KEY_USER_TOKEN = "userToken"
    }
}
