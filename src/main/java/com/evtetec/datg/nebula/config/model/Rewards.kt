/*
 * Holds the rewards settings read from a JSON object: an on/off flag, the sheet notification
 * duration and count, the token intro loop interval, and optional nested TokensGames and
 * DailySurprise sections. The JSON constructor fills the fields in order inside one try block. A
 * JSONException therefore leaves the fields read before it set and the rest at their defaults.
 * writeToParcel and the Parcel constructor must keep the same field order, with a presence byte
 * before each nested section. equals, hashCode and toString cover the same six fields.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Rewards : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Rewards> = object : Parcelable.Creator<Rewards> {
            override fun newArray(size: Int): Array<Rewards?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel): Rewards = Rewards(source)
        }

        private const val KEY_ENABLED = "enabled"
        private const val KEY_SHEET_NOTIFICATION_DISPLAY_DURATION = "sheetNotificationDisplayDuration"
        private const val KEY_SHEET_NOTIFICATION_DISPLAY_TIMES = "sheetNotificationDisplayTimes"
        // tokens
            private const val KEY_GAMES = "games"
            /**
             * Read from the same JSON level as the other keys and stored in
             * tokensIntroLoopInterval, not inside the games object.
             */
            private const val KEY_INTRO_LOOP_INTERVAL = "introLoopInterval"
        private const val KEY_DAILY_SURPRISE = "dailySurprise"

    }

    var enabled: Boolean = false
        private set
    var sheetNotificationDisplayDuration: Long = 0L
        private set
    var sheetNotificationDisplayTimes: Int = 0
        private set
    /**
     * Null when the games key yields no object, or when building TokensGames throws.
     */
    var tokensGames: TokensGames? = null
        private set
    var tokensIntroLoopInterval: Long = 0L
        private set
    var dailySurprise: DailySurprise? = null
        private set

    /**
     * The scalar fields are read before the nested objects, so a throw from a nested section
     * cannot undo them.
     */
    constructor(json: JSONObject) {
        try {
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            sheetNotificationDisplayDuration = JsonUtils.jsonLong(json, KEY_SHEET_NOTIFICATION_DISPLAY_DURATION)
            sheetNotificationDisplayTimes = JsonUtils.jsonInt(json, KEY_SHEET_NOTIFICATION_DISPLAY_TIMES)
            tokensIntroLoopInterval = JsonUtils.jsonLong(json, KEY_INTRO_LOOP_INTERVAL)
            // TokensGames declares JSONException. If it throws, the catch below logs it,
            // tokensGames stays null and dailySurprise is never read.
            JsonUtils.jsonObject(json, KEY_GAMES)?.let { tokensGames = TokensGames(it) }
            JsonUtils.jsonObject(json, KEY_DAILY_SURPRISE)?.let { dailySurprise = DailySurprise(it) }
        } catch (e: JSONException) {
            Groot.error("Rewards", "Error Parsing Rewards", e)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Rewards

        if (enabled != other.enabled) return false
        if (sheetNotificationDisplayDuration != other.sheetNotificationDisplayDuration) return false
        if (sheetNotificationDisplayTimes != other.sheetNotificationDisplayTimes) return false
        if (tokensGames != other.tokensGames) return false
        if (tokensIntroLoopInterval != other.tokensIntroLoopInterval) return false
        if (dailySurprise != other.dailySurprise) return false

        return true
    }

    /**
     * Uses the standard 31-multiplier combination. A null nested section adds 0, so two instances
     * with both sections null hash by their scalar fields alone.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + sheetNotificationDisplayDuration.hashCode()
        result = 31 * result + sheetNotificationDisplayTimes.hashCode()
        result = 31 * result + (tokensGames?.hashCode() ?: 0)
        result = 31 * result + tokensIntroLoopInterval.hashCode()
        result = 31 * result + (dailySurprise?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The interval is labelled introLoopInterval here, matching its JSON key rather than the
        // property name.
        return "Rewards(enabled=$enabled, sheetNotificationDisplayDuration=$sheetNotificationDisplayDuration" +
                ", sheetNotificationDisplayTimes=$sheetNotificationDisplayTimes, tokensGames=$tokensGames" +
                ", introLoopInterval=$tokensIntroLoopInterval, dailySurprise=$dailySurprise)"
    }

    override fun describeContents(): Int = 0

    /**
     * This order is the wire format the Parcel constructor reads back. Reordering one side without
     * the other shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeBoolean(dest, enabled)
        dest.writeLong(sheetNotificationDisplayDuration)
        dest.writeInt(sheetNotificationDisplayTimes)
        ParcelUtils.writeParcelParcelable(dest, tokensGames, flags)
        dest.writeLong(tokensIntroLoopInterval)
        ParcelUtils.writeParcelParcelable(dest, dailySurprise, flags)
    }

    // Each nullable parcelable is preceded by a byte that is 1 when a value follows
    constructor(source: Parcel) {
        // A null result from readBoolean falls back to false, the same default the field has.
        enabled = ParcelUtils.readBoolean(source) ?: false
        sheetNotificationDisplayDuration = source.readLong()
        sheetNotificationDisplayTimes = source.readInt()
        tokensGames = if(source.readByte() == 1.toByte()) source.readParcelable<TokensGames>(TokensGames::class.java.classLoader) else null
        tokensIntroLoopInterval = source.readLong()
        dailySurprise = if(source.readByte() == 1.toByte()) source.readParcelable<DailySurprise>(DailySurprise::class.java.classLoader) else null
    }
}
