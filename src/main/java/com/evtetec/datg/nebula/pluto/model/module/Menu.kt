/*
 * Builds a menu layout module that adds a list of MenuItem entries after the base LayoutModule
 * fields, from JSON or a Parcel. The Parcel constructor reads the base fields through super and
 * then items, matching writeToParcel. equals and hashCode extend the base results with items.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.MenuItem
import org.json.JSONException
import org.json.JSONObject

class Menu : LayoutModule {
    var items: List<MenuItem>? = null
        private set

    constructor(json: JSONObject) : super(json) {
        try {
            // A JSONException here is logged and leaves items null, while the base fields parsed
            // by super keep their values.
            items = JsonUtils.getTypedListFromJsonObject(json, KEY_ITEMS, MenuItem::class.java)
        } catch (e: JSONException) {
            Groot.error("Error parsing Help: ${e.message}")
        }
    }

    constructor(parcel: Parcel) : super(parcel) {
        items = ParcelUtils.readParcelTypedList(parcel, MenuItem.CREATOR)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as Menu

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (items?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        ParcelUtils.writeParcelTypedList(parcel, items)
    }

    override fun toString() = "Menu(items=$items)"

    companion object {
        private const val KEY_ITEMS = "items"

        /**
         * Redeclared so that unparceling yields a Menu, which reads the items list after the base
         * fields; describeContents is inherited and returns 0.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Menu> = object : Parcelable.Creator<Menu> {
            override fun createFromParcel(source: Parcel): Menu {
                return Menu(source)
            }

            override fun newArray(size: Int): Array<Menu?> {
                return arrayOfNulls(size)
            }
        }
    }
}
