/*
 * Holds one notification's settings (an id, a title, a schedule URL and an enabled flag), built
 * from JSON or restored from a Parcel. Every field is read-only from outside. The JSON constructor
 * fills the fields in order, and the Parcel pair writes and reads the same four values in the same
 * order. equals and hashCode cover all four fields and treat two null strings as equal.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Notification : Parcelable {

    var id: String? = null
        private set
    var title: String? = null
        private set
    var scheduleUrl: String? = null
        private set
    var enabled: Boolean = false
        private set

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_TITLE = "title"
        private const val KEY_SCHEDULE_URL = "scheduleUrl"
        private const val KEY_ENABLED = "enabled"

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Notification> = object : Parcelable.Creator<Notification> {
            override fun createFromParcel(source: Parcel) = Notification(source)
            override fun newArray(size: Int): Array<Notification?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) {
        // Fields are assigned one at a time. If a JSONException is thrown partway, the earlier
        // fields keep their parsed values and the rest stay null or false; the error is only
        // logged.
        try {
            id = JsonUtils.jsonString(json, KEY_ID)
            title = JsonUtils.jsonString(json, KEY_TITLE)
            scheduleUrl = JsonUtils.jsonString(json, KEY_SCHEDULE_URL)
            enabled = JsonUtils.jsonBoolean(json, KEY_ENABLED)
        } catch (e: JSONException) {
            Groot.error("Notification", "Error parsing Notification: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Notification

        if (id != other.id) return false
        if (title != other.title) return false
        if (scheduleUrl != other.scheduleUrl) return false
        if (enabled != other.enabled) return false

        return true
    }

    override fun hashCode(): Int {
        // A null string contributes 0. Example: all strings null and enabled true gives ((0 * 31 +
        // 0) * 31 + 0) * 31 + 1231 = 1231.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (scheduleUrl?.hashCode() ?: 0)
        result = 31 * result + enabled.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(scheduleUrl)
        // Stored as a single byte; the Parcel constructor treats any nonzero byte as true.
        dest.writeByte((if (enabled) 1 else 0).toByte())
    }

    constructor(source: Parcel) {
        id = source.readString()
        title = source.readString()
        scheduleUrl = source.readString()
        enabled = source.readByte().toInt() != 0
    }

    override fun toString(): String {
        return "Notification(id='$id', title='$title', scheduleUrl='$scheduleUrl', enabled=$enabled)"
    }
}
