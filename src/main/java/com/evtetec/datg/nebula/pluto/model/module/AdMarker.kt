/*
 * Describes an ad placement inside a layout: five string settings plus an optional list of
 * CustomTarget name/value pairs, built from JSON or restored from a Parcel. The JSON constructor
 * reads the strings by key, then turns each object of the customTargets array into a CustomTarget.
 * writeToParcel emits base fields, then the five strings, then the list. The private Parcel
 * constructor, reached through CREATOR, reads them back in that same order. equals and hashCode
 * compare base state and all six fields, so markers whose target lists are equal element by
 * element are equal.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot

import org.json.JSONException
import org.json.JSONObject

class AdMarker : LayoutModule {
    var unit: String? = null
        private set
    var provider: String? = null
        private set
    /**
     * Filled from the JSON key resource, not adResource.
     */
    var adResource: String? = null
        private set
    var params: String? = null
        private set
    var adUnitId: String? = null
        private set
    var customTargets: MutableList<CustomTarget>? = null
        private set

    constructor(json: JSONObject) : super(json) {
        try {
            unit = JsonUtils.jsonString(json, KEY_UNIT)
            provider = JsonUtils.jsonString(json, KEY_PROVIDER)
            adResource = JsonUtils.jsonString(json, KEY_AD_RESOURCE)
            params = JsonUtils.jsonString(json, KEY_PARAMS)
            adUnitId = JsonUtils.jsonString(json, KEY_AD_UNIT_ID)
            // customTargets stays null when the key is absent or JSON null; when the key holds a
            // value it becomes a list, which may be empty.
            if (json.has(KEY_CUSTOM_TARGETS) && !json.isNull(KEY_CUSTOM_TARGETS)) {
                val array = JsonUtils.jsonArray(json, KEY_CUSTOM_TARGETS)
                val jsonObjects = ArrayList<JSONObject>()
                // A null array counts as length zero, so the loop is skipped and an empty list
                // results; entries whose lookup gives null are left out.
                for (i in 0 until (array?.length() ?: 0)) {
                    val jsonObject = array?.getJSONObject(i)
                    if (jsonObject != null) {
                        jsonObjects.add(jsonObject)
                    }
                }
                // Each collected object becomes one CustomTarget in array order; for an array of
                // two objects the list has two targets.
                customTargets = jsonObjects.map {
                    CustomTarget(it)
                }.toMutableList()
            }
        } catch (e: JSONException) {
            // Logged under the tag AdMarker; any field after the failing key keeps its null
            // default.
            Groot.error("AdMarker", "Error parsing AdMarker: " + e)
        }
    }

    private constructor(parcel: Parcel) : super(parcel) {
        unit = parcel.readString()
        provider = parcel.readString()
        adResource = parcel.readString()
        params = parcel.readString()
        this.adUnitId = parcel.readString()
        // A leading byte of 1 marks a written list, whose elements are read into a fresh ArrayList
        // using CustomTarget's class loader; any other byte restores null. This must mirror what
        // ParcelUtils.writeParcelList writes.
        customTargets =
            if (parcel.readByte() == 1.toByte()) ArrayList<CustomTarget>().apply { parcel.readList(this, CustomTarget::class.java.classLoader) } else null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as AdMarker

        if (unit != other.unit) return false
        if (provider != other.provider) return false
        if (adResource != other.adResource) return false
        if (params != other.params) return false
        if (adUnitId != other.adUnitId) return false
        if (customTargets != other.customTargets) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (unit?.hashCode() ?: 0)
        result = 31 * result + (provider?.hashCode() ?: 0)
        result = 31 * result + (adResource?.hashCode() ?: 0)
        result = 31 * result + (params?.hashCode() ?: 0)
        result = 31 * result + (adUnitId?.hashCode() ?: 0)
        result = 31 * result + (customTargets?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(unit)
        parcel.writeString(provider)
        parcel.writeString(adResource)
        parcel.writeString(params)
        parcel.writeString(this.adUnitId)
        ParcelUtils.writeParcelList(parcel, customTargets)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "AdMarker(unit=$unit, provider=$provider, adResource=$adResource, params=$params, adUnitId=$adUnitId, customTargets=$customTargets)"
    }

    companion object {
        private const val KEY_UNIT = "unit"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_AD_RESOURCE = "resource"
        private const val KEY_PARAMS = "params"
        private const val KEY_CUSTOM_TARGETS = "customTargets"
        private const val KEY_AD_UNIT_ID = "adUnitId"

        @JvmField
        val CREATOR: Parcelable.Creator<AdMarker> = object : Parcelable.Creator<AdMarker> {
            override fun createFromParcel(source: Parcel): AdMarker {
                return AdMarker(source)
            }

            override fun newArray(size: Int): Array<AdMarker?> {
                return arrayOfNulls(size)
            }
        }
    }
}
