/*
 * Holds a transaction id and an optional ad group, built either from JSON or from a Parcel. The
 * JSON constructor logs a JSONException instead of throwing it, so a failure can leave
 * transactionId set while adGroup stays null. equals and hashCode compare both fields.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class AdList : Parcelable {

    var transactionId: String? = null
        private set
    var adGroup: AdGroup? = null
        private set

    constructor(json: JSONObject) {
        try {
            transactionId = JsonUtils.jsonString(json, KEY_TRANSACTION)

            // The group is built only when the ads object comes back non-null; otherwise adGroup
            // stays null.
            JsonUtils.jsonObject(json, KEY_ADS)?.let {
                adGroup = AdGroup(it)
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing AdList: ${e.message}")
        }
    }

    constructor(source: Parcel) {
        transactionId = source.readString()
        // A byte of 1 means a group follows, and any other byte yields null. The bytes written by
        // writeToParcel must therefore match this presence marker.
        adGroup = if (source.readByte() == 1.toByte()) {
            source.readParcelable<AdGroup>(AdGroup::class.java.classLoader)
        } else {
            null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as AdList

        if (transactionId != other.transactionId) return false
        if (adGroup != other.adGroup) return false

        return true
    }

    /**
     * Combines both fields with the usual 31 multiplier and counts null as 0, which keeps the hash
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = transactionId?.hashCode() ?: 0
        result = 31 * result + (adGroup?.hashCode() ?: 0)
        return result
    }

    /**
     * The order must stay transactionId first and then the group, to match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transactionId)
        ParcelUtils.writeParcelParcelable(dest, adGroup, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private const val KEY_ADS = "ads"
        private const val KEY_TRANSACTION = "transaction"

        @JvmField
        val CREATOR: Parcelable.Creator<AdList> = object : Parcelable.Creator<AdList> {
            override fun createFromParcel(source: Parcel): AdList {
                return AdList(source)
            }

            override fun newArray(size: Int): Array<AdList?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun toString(): String {
        return "AdList(transactionId=$transactionId, adGroup=$adGroup)"
    }

}
