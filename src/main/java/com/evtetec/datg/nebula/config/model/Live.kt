/*
 * Holds the live configuration section: a timeout plus an optional nested NrfUserAccessMessaging,
 * built from a JSON object or restored from a Parcel. The JSON constructor reads the timeout first
 * and builds the nested object only when its key yields a JSON object. The Parcel constructor must
 * read in exactly the order writeToParcel writes, with a presence byte before the nested value.
 * equals and hashCode cover both fields and rely on the nested type's own equality.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Live : Parcelable {

    var timeout = 0L
        private set
    var nrfUserAccessMessaging: NrfUserAccessMessaging? = null
        private set

    companion object {

        private const val KEY_TIMEOUT = "timeout"
        private const val KEY_NRF_USER_ACCESS_MESSAGING = "nrfUserAccessMessaging"

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Live> = object : Parcelable.Creator<Live> {
            override fun createFromParcel(source: Parcel): Live = Live(source)
            override fun newArray(size: Int): Array<Live?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) {
        // A JSONException is logged, not rethrown, so a partly parsed object survives. A failure
        // after the timeout is read leaves nrfUserAccessMessaging null.
        try {
            timeout = JsonUtils.jsonLong(json, KEY_TIMEOUT)

            val nrfUserAccessMessagingJson = JsonUtils.jsonObject(json, KEY_NRF_USER_ACCESS_MESSAGING)
            nrfUserAccessMessagingJson?.let {
                nrfUserAccessMessaging = NrfUserAccessMessaging(nrfUserAccessMessagingJson)
            }
        } catch (e: JSONException) {
            Groot.error("Live", "Error parsing Live: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }

        other as Live

        if (timeout != other.timeout) {
            return false
        }
        if (nrfUserAccessMessaging != other.nrfUserAccessMessaging) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Example: timeout 5000 with no nested object gives 5000 * 31 + 0 = 155000.
        var result = timeout.hashCode()
        result = 31 * result + (nrfUserAccessMessaging?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timeout)
        ParcelUtils.writeParcelParcelable(dest, nrfUserAccessMessaging, flags)
    }

    constructor(source: Parcel) {
        timeout = source.readLong()
        // This flag byte has to match what ParcelUtils.writeParcelParcelable writes before the
        // nested object. A value of exactly 1 reads the object; anything else leaves the field
        // null.
        if (source.readByte().toInt() == 1) {
            nrfUserAccessMessaging =
                source.readParcelable<NrfUserAccessMessaging>(NrfUserAccessMessaging::class.java.classLoader)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Live(timeout=$timeout, nrfUserAccessMessaging=$nrfUserAccessMessaging)"
    }
}
