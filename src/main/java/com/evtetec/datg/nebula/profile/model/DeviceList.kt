/*
 * Parses a page of devices from a JSON response into a limit and a list of Device objects, and
 * passes them between components as a Parcelable. The JSON constructor picks the wrapping object
 * and hands it to getDevices, which fills both fields. The parcel constructor and writeToParcel
 * both keep limit first, then the list.
 */
package com.evtetec.datg.nebula.profile.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class DeviceList : Parcelable
{

    var limit: Int = 0

    var devices: List<Device>? = null
        private set

    /**
     * JSONObject instantiation
     */
    constructor(json: JSONObject) {

        try {
            // "data" is used when present and non-null; otherwise "devicesData" is used if
            // present. A null value there makes getJSONObject throw, which the catch below logs.
            // With neither key, limit stays 0 and devices stays null.
            val deviceJson: JSONObject? = when {
                json.has(KEY_DATA) && !json.isNull(KEY_DATA) -> json.getJSONObject(KEY_DATA)
                json.has(KEY_DEVICES_DATA) -> json.getJSONObject(KEY_DEVICES_DATA)
                else -> null
            }
            deviceJson?.run {
                getDevices(this)
            }
        } catch (e: JSONException) {
            Groot.error("DeviceList", "Error parsing DeviceList: $e")
        }
    }

    /**
     * Parcelable Implementation
     */
    constructor(parcel : Parcel) {
        this.limit = parcel.readInt()
        this.devices = ParcelUtils.readParcelTypedList(parcel, Device.CREATOR)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(limit)
        ParcelUtils.writeParcelTypedList(dest, devices)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceList

        if (limit != other.limit) return false
        // List equality compares the Device elements in order, using Device.equals.
        if (devices != other.devices) return false

        return true
    }

    override fun hashCode(): Int {
        var result = limit.hashCode()
        result = 31 * result + (devices?.hashCode() ?: 0)
        return result
    }

    /**
     * get the Device list from the json
     */
    private fun getDevices(json: JSONObject) {
        // limit is set before the array is read, so a failing element leaves limit filled but
        // devices null, because the list is assigned only after every element parses.
        limit = JsonUtils.jsonInt(json, KEY_LIMIT)
        // A missing or null "devices" key leaves devices null rather than an empty list.
        if (json.has(KEY_DEVICES) && !json.isNull(KEY_DEVICES)) {
            val deviceJsonArray = json.getJSONArray(KEY_DEVICES)
            val deviceCount = deviceJsonArray.length()
            val deviceList = ArrayList<Device>(deviceCount)

            for (i in 0 until deviceJsonArray.length()) {
                val deviceJson = deviceJsonArray.getJSONObject(i)
                deviceList.add(Device(deviceJson))
            }
            devices = deviceList
        }
    }

    override fun toString(): String{
        return "DeviceList(limit=$limit, devices=$devices)"
    }

    companion object {
        private const val KEY_LIMIT = "limit"
        private const val KEY_DEVICES = "devices"
        private const val KEY_DATA = "data"
        private const val KEY_DEVICES_DATA = "devicesData"

        @JvmField
        val CREATOR: Parcelable.Creator<DeviceList> = object : Parcelable.Creator<DeviceList> {
            override fun createFromParcel(source: Parcel): DeviceList {
                return DeviceList(source)
            }

            override fun newArray(size: Int): Array<DeviceList?> {
                return arrayOfNulls(size)
            }
        }
    }
}
