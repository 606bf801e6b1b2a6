/*
 * Builds a redeem-action layout module that adds a points total, an optional Reward, a subtitle
 * and a claimed-token count to the base LayoutModule fields. Unlike the other module constructors,
 * the JSON one does not catch JSONException for its own fields and declares it to callers instead.
 * Parceling writes the base fields first and then these four in a fixed order that the Parcel
 * constructor reads back.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.pluto.model.Reward
import org.json.JSONException
import org.json.JSONObject

class RedeemAction : LayoutModule {
    var currentPointsTotal: Long = 0L
        private set
    var reward: Reward? = null
        private set
    var subtitle: String? = null
        private set
    var tokensClaimed: Long = 0L
        private set

    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        // Any JSONException from these reads reaches the caller; by this point super has already
        // caught and logged its own errors.
        currentPointsTotal = JsonUtils.jsonLong(json, KEY_CURRENT_POINTS_TOTAL)
        // reward stays null when the key holds no object.
        JsonUtils.jsonObject(json, KEY_REWARD)?.let {
            reward = Reward(it)
        }
        subtitle = JsonUtils.jsonString(json, KEY_SUBTITLE)
        tokensClaimed = JsonUtils.jsonLong(json, KEY_TOKENS_CLAIMED)
    }

    constructor(parcel: Parcel) : super(parcel) {
        currentPointsTotal = parcel.readLong()
        // A presence byte of 1 precedes the Reward, and any other byte means null, so this must
        // stay matched with writeParcelParcelable in writeToParcel.
        reward = if (parcel.readByte() == 1.toByte()) parcel.readParcelable<Reward>(Reward::class.java.classLoader) else null
        subtitle = parcel.readString()
        tokensClaimed = parcel.readLong()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as RedeemAction

        if (currentPointsTotal != other.currentPointsTotal) return false
        if (reward != other.reward) return false
        if (subtitle != other.subtitle) return false
        if (tokensClaimed != other.tokensClaimed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + currentPointsTotal.hashCode()
        result = 31 * result + (reward?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + tokensClaimed.hashCode()
        return result
    }

    /**
     * The four extra fields follow the base fields. Reordering them without the same change in the
     * Parcel constructor shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        with(parcel) {
            writeLong(currentPointsTotal)
            ParcelUtils.writeParcelParcelable(this, reward, flags)
            writeString(subtitle)
            writeLong(tokensClaimed)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString() = "RedeemAction(" +
            "currentPointsTotal=$currentPointsTotal, " +
            "reward=$reward, " +
            "subtitle=$subtitle, " +
            "tokensClaimed=$tokensClaimed)"

    companion object {
        private const val KEY_CURRENT_POINTS_TOTAL = "currentPointsTotal"
        private const val KEY_REWARD = "reward"
        private const val KEY_SUBTITLE = "subtitle"
        private const val KEY_TOKENS_CLAIMED = "tokensClaimed"

        @JvmField
        val CREATOR = object : Parcelable.Creator<RedeemAction> {
            override fun createFromParcel(parcel: Parcel) = RedeemAction(parcel)
            override fun newArray(size: Int) = arrayOfNulls<RedeemAction>(size)
        }
    }
}
