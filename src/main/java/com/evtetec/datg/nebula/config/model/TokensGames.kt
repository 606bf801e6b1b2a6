/*
 * Holds the games token timings and count read from JSON, and passes them between components as a
 * Parcelable. The JSON constructor does not catch JSONException as the sibling models do. It
 * declares it instead, so the caller decides what a bad object means. The Parcel layout is two
 * longs and an int, in an order that differs from the JSON read order but matches between
 * writeToParcel and the Parcel constructor.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class TokensGames : Parcelable {


    companion object {
        private const val KEY_HEARTBEAT_TARGET = "heartbeatTarget"
        private const val KEY_FANFARE_DURATION = "fanfareDuration"
        private const val KEY_TOKENS_EARNED = "tokensEarned"

        @JvmField
        val CREATOR: Parcelable.Creator<TokensGames> = object : Parcelable.Creator<TokensGames> {
            override fun newArray(size: Int): Array<TokensGames?>  = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel): TokensGames  = TokensGames(source)
        }
    }

    var fanfareDuration: Long = 0L
        private set
    var heartbeatTarget: Long = 0L
        private set
    var tokensEarned: Int = 0
        private set

    /**
     * A throw on any key ends construction, so no partly filled TokensGames reaches the caller.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        heartbeatTarget = JsonUtils.jsonLong(json, KEY_HEARTBEAT_TARGET)
        fanfareDuration = JsonUtils.jsonLong(json, KEY_FANFARE_DURATION)
        tokensEarned = JsonUtils.jsonInt(json, KEY_TOKENS_EARNED)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TokensGames

        if (heartbeatTarget != other.heartbeatTarget) return false
        if (fanfareDuration != other.fanfareDuration) return false
        if (tokensEarned != other.tokensEarned) return false

        return true
    }

    override fun hashCode(): Int {
        var result = heartbeatTarget.hashCode()
        result = 31 * result + fanfareDuration.hashCode()
        result = 31 * result + tokensEarned.hashCode()
        return result
    }

    override fun toString(): String {
        return "TokensGames(heartbeatTarget=$heartbeatTarget, fanfareDuration=$fanfareDuration" +
                ", tokensEarned=$tokensEarned)"
    }

    override fun describeContents(): Int = 0

    /**
     * fanfareDuration is written before heartbeatTarget, and the Parcel constructor reads them in
     * the same order. Swapping either side alone would exchange the two values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(fanfareDuration)
        dest.writeLong(heartbeatTarget)
        dest.writeInt(tokensEarned)
    }

    constructor(source: Parcel) {
        fanfareDuration = source.readLong()
        heartbeatTarget = source.readLong()
        tokensEarned = source.readInt()
    }

}
