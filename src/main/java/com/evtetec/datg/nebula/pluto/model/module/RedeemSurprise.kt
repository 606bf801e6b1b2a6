/*
 * Extends the reward module with a claimed-token count and a redeem flag, parsed from JSON after
 * the parent's message and buttons. Its Parcel layout is the parent's fields followed by the long
 * and then the boolean. The Parcel constructor reads them back in that same order, calling
 * super(source) first.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import org.json.JSONObject

class RedeemSurprise : RedeemReward {

    var tokensClaimed: Long = 0
        private set

    var canRedeem: Boolean = false
        private set

    companion object {
        private const val KEY_TOKENS_CLAIMED = "tokensClaimed"
        private const val KEY_CAN_REDEEM = "canRedeem"

        @JvmField
        val CREATOR: Parcelable.Creator<RedeemSurprise> = object : Parcelable.Creator<RedeemSurprise> {
            override fun createFromParcel(source: Parcel): RedeemSurprise = RedeemSurprise(source)
            override fun newArray(size: Int): Array<RedeemSurprise?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) : super(json) {
        tokensClaimed = JsonUtils.jsonLong(json, KEY_TOKENS_CLAIMED)
        canRedeem = JsonUtils.jsonBoolean(json, KEY_CAN_REDEEM)
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Compares against RedeemSurprise itself, so a subclass or the parent type is never equal
        // to it.
        if (RedeemSurprise::class.java != o?.javaClass) return false
        if (!super.equals(o)) return false
        val that = o as RedeemSurprise

        if (tokensClaimed != that.tokensClaimed) return false
        return canRedeem == that.canRedeem
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + tokensClaimed.hashCode()
        result = 31 * result + canRedeem.hashCode()
        return result
    }

    override fun toString(): String {
        // Lists only the two fields of this class; message and buttons are not included.
        return "RedeemSurprise(tokensClaimed=$tokensClaimed, canRedeem=$canRedeem)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(tokensClaimed)
        ParcelUtils.writeBoolean(dest, canRedeem)
    }

    constructor(source: Parcel) : super(source) {
        tokensClaimed = source.readLong()
        // A null from readBoolean falls back to false, matching the field's default.
        canRedeem = ParcelUtils.readBoolean(source) ?: false
    }
}
