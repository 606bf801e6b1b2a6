/*
 * Holds a single enabled flag, parsed from JSON or restored from a Parcel, with equality and
 * hashing based on that flag alone.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Quiz : Parcelable {

    var enabled = false
        private set

    companion object {

        private const val KEY_ENABLED = "enabled"

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Quiz> = object : Parcelable.Creator<Quiz> {
            override fun createFromParcel(source: Parcel): Quiz = Quiz(source)
            override fun newArray(size: Int): Array<Quiz?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) {
        // If a JSONException is thrown for the key, the error is logged and enabled stays false.
        try {
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
        } catch (e: JSONException) {
            Groot.error("Quiz", "Error parsing Quiz: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Quiz

        return enabled == other.enabled
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as a full int, unlike Notification's single byte; the Parcel constructor reads
        // any nonzero value back as true.
        dest.writeInt(if (enabled) 1 else 0)
    }

    constructor(source: Parcel) {
        enabled = source.readInt() != 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun hashCode(): Int {
        return enabled.hashCode()
    }

    override fun toString(): String {
        return "Quiz(enabled=$enabled)"
    }
}
