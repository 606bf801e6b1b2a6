/*
 * Models a country with a numeric id, two code strings and a map of name translations, built from
 * JSON or restored from an Android Parcel. The JSON constructor treats every key except the id and
 * the two codes as a translation. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. equals and hashCode cover all four fields.
 */
package com.evtetec.datg.nebula.presentation.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

class Country(
    var id: Int = 0,
    var alpha2Code: String? = null,
    var alpha3Code: String? = null,
    var translations: MutableMap<String, String>? = null
) :
    Parcelable {

    companion object {

        private const val KEY_ID = "id"
        private const val KEY_ALPHA_2_CODE = "alpha2Code"
        private const val KEY_ALPHA_3_CODE = "alpha3Code"

        @JvmField
        val CREATOR: Parcelable.Creator<Country> = object : Parcelable.Creator<Country> {
            override fun createFromParcel(parcel: Parcel): Country {
                return Country(parcel)
            }

            override fun newArray(size: Int): Array<Country?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Parse errors are logged, not thrown, so a partly filled Country can result; if the failure
     * comes before the map is assigned, translations stays null.
     */
    constructor(json: JSONObject) : this() {
        try {
            id = JsonUtils.jsonInt(json, KEY_ID)
            alpha2Code = JsonUtils.jsonString(json, KEY_ALPHA_2_CODE)
            alpha3Code = JsonUtils.jsonString(json, KEY_ALPHA_3_CODE)
            // Every key other than the codes is a translation of the country name
            val map = HashMap<String, String>()
            // For example
            // {"id":5,"alpha2Code":"FR","alpha3Code":"FRA","en":"France","es":"Francia"} yields
            // translations {en=France, es=Francia}.
            json.keys().forEach { key ->
                if (key !in listOf(KEY_ID, KEY_ALPHA_2_CODE, KEY_ALPHA_3_CODE)) {
                    map[key] = JsonUtils.jsonString(json, key)
                }
            }
            translations = map
        } catch (exception: JSONException) {
            Groot.error("Country", "Error parsing Country $exception")
        } catch (exception: ParseException) {
            Groot.error("Country", "Error parsing Country $exception")
        }
    }


    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        alpha2Code = parcel.readString()
        alpha3Code = parcel.readString()

        // A byte of 1 marks that a translations map follows; any other value leaves translations
        // null, so the writer must emit this flag before the map.
        if (parcel.readByte().toInt() == 1) {
            val map = LinkedHashMap<String, String>()
            parcel.readMap(map, String::class.java.classLoader)
            translations = map
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Country

        if (id != other.id) return false
        if (alpha2Code != other.alpha2Code) return false
        if (alpha3Code != other.alpha3Code) return false
        // Map equality ignores order, so a HashMap parsed from JSON equals a LinkedHashMap
        // restored from a Parcel when both hold the same entries.
        if (translations != other.translations) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (alpha2Code?.hashCode() ?: 0)
        result = 31 * result + (alpha3Code?.hashCode() ?: 0)
        result = 31 * result + (translations?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Country(id=$id, alpha2Code=$alpha2Code, alpha3Code=$alpha3Code, translations=$translations)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order here is the read order of the Parcel constructor: id, alpha2Code,
        // alpha3Code, then the flagged map.
        parcel.writeInt(id)
        parcel.writeString(alpha2Code)
        parcel.writeString(alpha3Code)
        ParcelUtils.writeParcelMap(parcel, translations)
    }

    override fun describeContents(): Int {
        return 0
    }
}
