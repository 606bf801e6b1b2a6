/*
 * Holds birthdate prompt settings, read from a JSONObject or restored from a Parcel, with
 * properties that only this class can set. The Parcel constructor and writeToParcel handle the
 * four fields in one fixed order, and CREATOR links the Parcel constructor to Android's
 * unparceling.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

/**
 * Birthdate configuration holder for the Nebula platform
 */
class Birthdate : Parcelable {

    var enabled: Boolean = false
        private set
    var promptInterval: Long = 0
        private set
    var promptCount: Int = 0
        private set
    var yearSpan: Int = 0
        private set

    /**
     * Construct a [Birthdate] config holder from a [JSONObject]
     *
     * @param json The [JSONObject]
     */
    constructor(json: JSONObject) {
        // A JSONException stops parsing at the failing key, so that field and the ones after it
        // keep their zero or false defaults. The error is only logged.
        try {
            this.enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            this.promptInterval = JsonUtils.jsonLong(json, KEY_PROMPT_INTERVAL)
            this.promptCount = JsonUtils.jsonInt(json, KEY_PROMPT_COUNT)
            this.yearSpan = JsonUtils.jsonInt(json, KEY_YEAR_SPAN)
        } catch (e: JSONException) {
            Groot.error("Birthdate", "Error parsing Birthdate: $e")
        }
    }

    /**
     * The read order must match writeToParcel: enabled, promptInterval, promptCount, then
     * yearSpan. A null boolean read becomes false.
     */
    constructor(source: Parcel) {
        enabled = ParcelUtils.readBoolean(source) ?: false
        promptInterval = source.readLong()
        promptCount = source.readInt()
        yearSpan = source.readInt()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means only another Birthdate can be equal.
        if (javaClass != other?.javaClass) return false

        other as Birthdate

        if (enabled != other.enabled) return false
        if (promptInterval != other.promptInterval) return false
        if (promptCount != other.promptCount) return false
        return yearSpan == other.yearSpan
    }

    override fun hashCode(): Int {
        var result = promptCount
        result = 31 * result + enabled.hashCode()
        // Only the low 32 bits of promptInterval count here; for example, 4294967297L becomes 1.
        // Values that differ only in their high bits therefore hash the same, but equals still
        // compares the full long.
        result = 31 * result + promptInterval.toInt()
        result = 31 * result + yearSpan
        return result
    }

    override fun toString(): String {
        return "Birthdate(enabled=$enabled, promptInterval=$promptInterval, promptCount=$promptCount, yearSpan=$yearSpan)"
    }

    override fun describeContents() = 0

    /**
     * The write order sets the Parcel layout that the Parcel constructor reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            ParcelUtils.writeBoolean(this, enabled)
            writeLong(promptInterval)
            writeInt(promptCount)
            writeInt(yearSpan)
        }
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, where Android looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Birthdate> = object : Parcelable.Creator<Birthdate> {
            override fun createFromParcel(source: Parcel): Birthdate = Birthdate(source)

            override fun newArray(size: Int): Array<Birthdate?> = arrayOfNulls(size)
        }

        private const val KEY_ENABLED = "enabled"
        private const val KEY_PROMPT_INTERVAL = "promptInterval"
        private const val KEY_PROMPT_COUNT = "promptCount"
        private const val KEY_YEAR_SPAN = "yearSpan"
    }
}
