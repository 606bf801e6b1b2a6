/*
 * Holds an authorization token's fields. It fills them either from a JSON object or from an
 * Android Parcel, and writes them back to a Parcel so the token can be passed between components.
 * writeToParcel and the Parcel constructor must keep the same field order. CREATOR is the entry
 * point Android uses to rebuild instances.
 */
package com.evtetec.datg.novacorps.auth.models

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.auth.SignatureGenerator
import com.evtetec.datg.novacorps.auth.jsonLong
import com.evtetec.datg.novacorps.auth.jsonString
import org.json.JSONException
import org.json.JSONObject

data class AuthorizationToken(
    var mvpd: String? = null,
    var requestor: String? = null,
    var serializedToken: String? = null,
    var resource: String? = null,
    var userId: String? = null,
    var expires: Long? = null
) : Parcelable {

    /**
     * Starts from the all-null defaults and assigns fields one at a time. If a helper throws
     * JSONException, the error is logged. Fields assigned before the failure keep their values and
     * the rest stay null.
     */
    constructor(json: JSONObject) : this() {
        try {
            mvpd = jsonString(json, KEY_MVPD)
            requestor = jsonString(json, KEY_REQUESTOR)
            resource = jsonString(json, KEY_RESOURCE)
            serializedToken = jsonString(json, KEY_SERIALIZED_TOKEN)
            userId = jsonString(json, KEY_USER_ID)
            expires = jsonLong(json, KEY_EXPIRES)

        } catch (e: JSONException) {
            Groot.error("Error parsing Authentication: " + e.message)
        }

    }

    /**
     * Reads positionally in the order writeToParcel writes. expires goes through readValue so that
     * a null expiry survives the round trip.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Long::class.java.classLoader) as Long?
    )

    /**
     * Decodes serializedToken from Base64 on every access and reads the bytes as UTF-8. It is null
     * whenever the decoder returns null.
     */
    val base64DecodedToken: String?
        get() = SignatureGenerator.base64Decode(serializedToken)?.let { String(it, Charsets.UTF_8) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(mvpd)
            writeString(requestor)
            writeString(serializedToken)
            writeString(resource)
            writeString(userId)
            writeValue(expires)
        }
    }

    companion object {
        private const val KEY_MVPD = "mvpdId"
        private const val KEY_REQUESTOR = "requestor"
        private const val KEY_SERIALIZED_TOKEN = "serializedToken"
        private const val KEY_RESOURCE = "resource"
        private const val KEY_USER_ID = "userId"
        private const val KEY_EXPIRES = "expires"

        @JvmField
        val CREATOR: Parcelable.Creator<AuthorizationToken> = object : Parcelable.Creator<AuthorizationToken> {
            override fun createFromParcel(source: Parcel): AuthorizationToken = AuthorizationToken(source)
            override fun newArray(size: Int): Array<AuthorizationToken?> = arrayOfNulls(size)
        }
    }
}
