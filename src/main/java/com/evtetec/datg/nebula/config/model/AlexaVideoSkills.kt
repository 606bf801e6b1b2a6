/*
 * Holds two voice-video flags read from a JSON object and passes them between Android components
 * as a Parcelable, with value equality over both flags.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class AlexaVideoSkills : Parcelable {
    var enabled: Boolean = false
    private set

    var requiresAuthentication: Boolean = true
    private set

    /**
     * The fields default to enabled false and requiresAuthentication true. If JsonUtils throws
     * JSONException, the error is logged and any field not yet assigned keeps its default, so a
     * failure on enabled leaves requiresAuthentication at true.
     */
    constructor(json: JSONObject) {
        try {
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
            requiresAuthentication = JsonUtils.jsonBoolean(json, KEY_REQUIRES_AUTHENTICATION)
        } catch (je: JSONException) {
            Groot.error(TAG, "Error parsing $TAG: $je")
        }
    }

    /**
     * Reads the flags as ints in the same order writeToParcel writes them, and any nonzero value
     * means true. Changing the order on one side without the other would swap the two flags.
     */
    constructor(source: Parcel) {
        enabled = source.readInt() != 0
        requiresAuthentication = source.readInt() != 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlexaVideoSkills

        if (enabled != other.enabled) return false
        if (requiresAuthentication != other.requiresAuthentication) return false

        return true
    }

    override fun hashCode(): Int {
        var result: Int = enabled.hashCode()
        result = 31 * result + requiresAuthentication.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(if (requiresAuthentication) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }
    companion object {
        private const val TAG = "AlexaVideoSkills"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_REQUIRES_AUTHENTICATION = "requiresAuthentication"

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up to rebuild instances from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AlexaVideoSkills> = object : Parcelable.Creator<AlexaVideoSkills> {
            override fun createFromParcel(source: Parcel): AlexaVideoSkills {
                return AlexaVideoSkills(source)
            }

            override fun newArray(size: Int): Array<AlexaVideoSkills?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun toString(): String {
        return "AlexaVideoSkills(enabled=$enabled, requiresAuthentication=$requiresAuthentication)"
    }
}
