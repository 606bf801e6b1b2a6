/*
 * Holds the details of an authenticated session and moves them between JSON, Android Parcels and
 * an expiry check. The JSON constructor fills only mvpd, userId, requestor and expires. The Parcel
 * constructor and writeToParcel carry all seven fields in one fixed order.
 */
package com.evtetec.datg.novacorps.auth.models

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.auth.jsonLong
import com.evtetec.datg.novacorps.auth.jsonString
import org.json.JSONException
import org.json.JSONObject

data class Authentication(
    var mvpd: String? = null,
    var userId: String? = null,
    var requestor: String? = null,
    var expires: Long? = null,
    var accessTags: List<String>? = null,
    var mvpdCountry: String? = null,
    var authLevel: String? = null
) : Parcelable {

    /**
     * A JSONException is logged and swallowed, so fields set before the failing key keep their
     * values and the rest stay null.
     */
    constructor(json: JSONObject) : this() {
        try {
            this.mvpd = json.jsonString(KEY_MVPD)
            this.userId = json.jsonString(KEY_USER_ID)
            this.requestor = json.jsonString(KEY_REQUESTOR)
            this.expires = json.jsonLong(KEY_EXPIRES)
        } catch (e: JSONException) {
            Groot.error("Error parsing Authentication: " + e.message)
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. expires goes through readValue,
     * so a null written by writeValue comes back as null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Long::class.java.classLoader) as Long?,
        source.createStringArrayList(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(mvpd)
            writeString(userId)
            writeString(requestor)
            writeValue(expires)
            writeStringList(accessTags)
            writeString(mvpdCountry)
            writeString(authLevel)
        }
    }

    override fun describeContents() = 0
    /**
     * The elvis binds tighter than the comparison, so a null expires becomes 0 and always counts
     * as expired. For example, expires 1000 reads as expired once the millisecond clock passes
     * 1000.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expires ?: 0L

    companion object {

        private const val KEY_MVPD = "mvpd"
        private const val KEY_USER_ID = "userId"
        private const val KEY_REQUESTOR = "requestor"
        private const val KEY_EXPIRES = "expires"

        @JvmField
        val CREATOR: Parcelable.Creator<Authentication> = object : Parcelable.Creator<Authentication> {
            override fun createFromParcel(source: Parcel): Authentication = Authentication(source)
            override fun newArray(size: Int): Array<Authentication?> = arrayOfNulls(size)
        }
    }
}
