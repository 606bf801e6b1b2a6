/*
 * Holds one authorization grant for a resource and converts it from JSON and to and from Android
 * Parcels. All four fields are read from JSON. writeToParcel writes them in the same order that
 * the Parcel constructor reads them back.
 */
package com.evtetec.datg.novacorps.auth.models

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.auth.jsonLong
import com.evtetec.datg.novacorps.auth.jsonString
import org.json.JSONException
import org.json.JSONObject

data class Authorization(
    var mvpd: String? = null,
    var requestor: String? = null,
    var expires: Long? = null,
    var resource: String? = null
) : Parcelable {

    /**
     * Parse errors are logged, not thrown. Fields read before the failing key keep their values
     * and later ones stay null.
     */
    constructor(json: JSONObject) : this() {
        try {
            this.mvpd = json.jsonString(KEY_MVPD)
            this.requestor = json.jsonString(KEY_REQUESTOR)
            this.expires = json.jsonLong(KEY_EXPIRES)
            this.resource = json.jsonString(KEY_RESOURCE)
        } catch (e: JSONException) {
            Groot.error("Error parsing Authorization: " + e.message)
        }
    }

    /**
     * expires uses readValue with Long's class loader, so a null written by writeValue returns as
     * null rather than zero. The order must match writeToParcel.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(mvpd)
            writeString(requestor)
            writeValue(expires)
            writeString(resource)
        }
    }

    override fun describeContents() = 0

    companion object {

        private const val KEY_MVPD = "mvpd"
        private const val KEY_REQUESTOR = "requestor"
        private const val KEY_EXPIRES = "expires"
        private const val KEY_RESOURCE = "resource"

        @JvmField
        val CREATOR: Parcelable.Creator<Authorization> = object : Parcelable.Creator<Authorization> {
            override fun createFromParcel(source: Parcel): Authorization = Authorization(source)
            override fun newArray(size: Int): Array<Authorization?> = arrayOfNulls(size)
        }
    }
}
