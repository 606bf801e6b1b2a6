/*
 * Parses account metadata from the object under a "data" key of a JSON response, including an
 * optional nested maxRating object and two string arrays, and moves it across an Android Parcel.
 * The JSON constructor starts from the primary defaults and overwrites only what it finds, so
 * absent fields keep null, empty lists, false or true. writeToParcel and the Parcel constructor
 * share one fixed field order that must be kept in sync.
 */
package com.evtetec.datg.novacorps.auth.models

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.auth.jsonArray
import com.evtetec.datg.novacorps.auth.jsonObject
import com.evtetec.datg.novacorps.auth.jsonString
import org.json.JSONException
import org.json.JSONObject

data class Metadata(
    var userId: String? = null,
    var mvpd: String? = null,
    var householdId: String? = null,
    var zip: ArrayList<String> = ArrayList(),
    var channelId: ArrayList<String> = ArrayList(),
    var mpaaRating: String? = null,
    var vchipRating: String? = null,
    var ratingUrl: String? = null,
    var hbaStatus: Boolean = false,
    var allowMirroring: Boolean = true,
    var upstreamUserId: String? = null,
    var contractType: String? = null
) : Parcelable {

    constructor(json: JSONObject) : this() {
        try {
            // Without a "data" object the instance keeps every default, including allowMirroring =
            // true and empty zip and channelId lists.
            val data = jsonObject(json, KEY_DATA) ?: return

            userId = jsonString(data, KEY_USER_ID)
            mvpd = jsonString(data, KEY_MVPD)
            householdId = jsonString(data, KEY_HOUSEHOLD_ID)
            // Guarded by has() so that only a present key can change the default of true.
            if (data.has(KEY_ALLOW_MIRRORING)) {
                allowMirroring = JsonUtils.jsonBoolean(data, KEY_ALLOW_MIRRORING)
            }
            upstreamUserId = jsonString(data, KEY_UPSTREAM_USER_ID)
            contractType = jsonString(data, KEY_CONTRACT_TYPE)

            // The rating fields come only from the nested maxRating object. If that object is
            // absent, all three stay null.
            jsonObject(data, KEY_MAX_RATING)?.let {
                mpaaRating = jsonString(it, KEY_MPAA)
                vchipRating = jsonString(it, KEY_VCHIP)
                ratingUrl = jsonString(it, KEY_RATING_URL)
            }

            // Appends each element in array order to the list created by the primary defaults, so
            // "channelID": ["a", "b"] gives [a, b].
            jsonArray(data, KEY_CHANNEL_ID)?.let {
                for (i in 0 until it.length()) {
                    channelId.add(it.optString(i))
                }
            }

            jsonArray(data, KEY_ZIP)?.let {
                for (i in 0 until it.length()) {
                    zip.add(it.optString(i))
                }
            }

        } catch (e: JSONException) {
            // A JSONException stops parsing midway. Fields and list items added before it are
            // kept, and later ones keep their defaults.
            Groot.error("Error parsing Metadata: " + e.message)
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes. The two Booleans are boxed through
     * readValue and cast back to non-null Boolean, so reordering fields on only one side breaks
     * the round trip.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.createStringArrayList(),
        source.createStringArrayList(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readString(),
        source.readString()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(userId)
            writeString(mvpd)
            writeString(householdId)
            writeStringList(zip)
            writeStringList(channelId)
            writeString(mpaaRating)
            writeString(vchipRating)
            writeString(ratingUrl)
            writeValue(hbaStatus)
            writeValue(allowMirroring)
            writeString(upstreamUserId)
            writeString(contractType)
        }
    }

    companion object {
        /**
         * JSON key names differ from property names in case, for example userID and householdID,
         * and must match the response keys exactly.
         */
        private const val KEY_USER_ID = "userID"
        private const val KEY_MVPD = "mvpd"
        private const val KEY_HOUSEHOLD_ID = "householdID"
        private const val KEY_ALLOW_MIRRORING = "allowMirroring"
        private const val KEY_UPSTREAM_USER_ID = "upstreamUserID"
        private const val KEY_CONTRACT_TYPE = "contractType"
        private const val KEY_MAX_RATING = "maxRating"
        private const val KEY_MPAA = "MPAA"
        private const val KEY_VCHIP = "VCHIP"
        private const val KEY_RATING_URL = "URL"
        private const val KEY_CHANNEL_ID = "channelID"
        private const val KEY_ZIP = "zip"
        private const val KEY_DATA = "data"

        @JvmField
        val CREATOR: Parcelable.Creator<Metadata> = object : Parcelable.Creator<Metadata> {
            override fun createFromParcel(source: Parcel): Metadata = Metadata(source)
            override fun newArray(size: Int): Array<Metadata?> = arrayOfNulls(size)
        }
    }
}
