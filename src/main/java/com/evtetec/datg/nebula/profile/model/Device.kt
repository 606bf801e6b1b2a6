/*
 * Describes one device of a profile, built from a server JSON object, from the running Android
 * device via createDevice, or from a parcel. toJson writes the same keys that the JSON constructor
 * reads. writeToParcel and the parcel constructor share one field order. equals and hashCode cover
 * all eight fields, so two instances are equal only when every field matches.
 */
package com.evtetec.datg.nebula.profile.model

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.getDeviceId
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class Device
constructor(var id: String? = null,
            var name: String? = null,
            var type: String? = null,
            var manufacturer: String? = null,
            var model: String? = null,
            var os: String? = null,
            var osVersion: String? = null,
            var createdDate: String? = null) : Parcelable {

    /**
     * JSONObject instantiation
     */
    constructor(json: JSONObject) : this(null, null, null, null, null, null, null, null) {

        // All fields start null through the primary constructor. A JSONException or ParseException
        // escaping any read stops the remaining reads and is only logged, so the fields after it
        // stay null.
        try {
            id = JsonUtils.jsonString(json, KEY_ID)
            name = JsonUtils.jsonString(json, KEY_NAME)
            type = JsonUtils.jsonString(json, KEY_TYPE)
            manufacturer = JsonUtils.jsonString(json, KEY_MANUFACTURER)
            model = JsonUtils.jsonString(json, KEY_MODEL)
            os = JsonUtils.jsonString(json, KEY_OS)
            osVersion = JsonUtils.jsonString(json, KEY_OS_VERSION)
            createdDate = JsonUtils.jsonString(json, KEY_CREATED_DATE)
        } catch (e: JSONException) {
            Groot.error("Device", "Error parsing Device: $e")
        } catch (e: ParseException) {
            Groot.error("Device", "Error parsing Device: $e")
        }
    }

    /**
     * Parcelable implementation
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()){
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order id, name, type, manufacturer, model, os, osVersion, createdDate must match the
        // eight readString calls in the parcel constructor, because a parcel carries no field
        // names.
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(type)
        dest.writeString(manufacturer)
        dest.writeString(model)
        dest.writeString(os)
        dest.writeString(osVersion)
        dest.writeString(createdDate)
    }

    /**
     * Creates a JSONObject from a Device
     *
     * @return the JSONObject
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            // Putting a null value removes the key in org.json, so only fields that are set appear
            // in the output.
            json.put(KEY_ID, id)
            json.put(KEY_NAME, name)
            json.put(KEY_TYPE, type)
            json.put(KEY_MANUFACTURER, manufacturer)
            json.put(KEY_MODEL, model)
            json.put(KEY_OS, os)
            json.put(KEY_OS_VERSION, osVersion)
            json.put(KEY_CREATED_DATE, createdDate)
        } catch (e: JSONException) {
            Groot.error("Error creating json from Device: " + e.message)
        }

        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Device

        if (id != other.id) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (os != other.os) return false
        if (osVersion != other.osVersion) return false
        if (createdDate != other.createdDate) return false

        return true
    }

    override fun hashCode(): Int {
        // Fields are combined with the multiplier 31 in declaration order, and a null field
        // contributes 0; this matches equals, which compares the same eight fields.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (manufacturer?.hashCode() ?: 0)
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + (createdDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Device(id=$id, name=$name, type=$type, manufacturer=$manufacturer, model=$model, os=$os, " +
                "osVersion=$osVersion, createdDate=$createdDate)"
    }

    companion object {
        /**
         * These JSON keys are shared by the JSON constructor and toJson.
         */
        private const val KEY_ID = "deviceId"
        private const val KEY_NAME = "deviceName"
        private const val KEY_TYPE = "deviceType"
        /**
         * createDevice picks one of these two device types from the current UI mode.
         */
        private const val DEVICE_TYPE_TV = "SET-TOP BOX"
        private const val DEVICE_TYPE_MOBILE = "HANDHELD"
        private const val KEY_MANUFACTURER = "manufacturer"
        private const val KEY_MODEL = "model"
        private const val KEY_OS = "os"
        private const val KEY_OS_VERSION = "osVersion"
        private const val KEY_CREATED_DATE = "createdDate"

        private const val OS = "ANDROID"

        @JvmField
        val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
            override fun createFromParcel(source: Parcel): Device {
                return Device(source)
            }

            override fun newArray(size: Int): Array<Device?> {
                return arrayOfNulls(size)
            }
        }

        fun createDevice(context: Context): Device {
            // The creation time is formatted in local time, and the Z pattern appends a numeric
            // zone offset such as +0000.
            val createdDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Date())
            val name = context.getDeviceId()
            // The brand is used as given; only when it is null or empty does the code fall back to
            // the manufacturer, upper-cased.
            val manufacturer = if (Build.BRAND.isNullOrEmpty()) Build.MANUFACTURER.toUpperCase() else Build.BRAND
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // The television UI mode marks the device as a set-top box; every other mode counts as
            // handheld.
            val deviceType =
                    if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                        DEVICE_TYPE_TV
                    else
                        DEVICE_TYPE_MOBILE
            // Arguments are positional: the value from getDeviceId fills id and Build.DEVICE fills
            // name. The model is upper-cased and the OS version lower-cased.
            return Device(
                    name,
                    Build.DEVICE,
                    deviceType,
                    manufacturer,
                    Build.MODEL.toUpperCase(),
                    OS,
                    Build.VERSION.RELEASE.toLowerCase(),
                    createdDate
            )
        }
    }
}
