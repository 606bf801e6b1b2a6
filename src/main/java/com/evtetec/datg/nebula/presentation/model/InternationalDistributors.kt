/*
 * Holds international distributor data: a list of distributors, a list of countries and a map from
 * code to a list of strings, filled from one JSON response or from an Android Parcel. Properties
 * have private setters, so only the two constructors populate them, and any section missing from
 * the source stays null. writeToParcel and the Parcel constructor must keep the same three-section
 * order, and each section is preceded by a presence byte read as 1.
 */
package com.evtetec.datg.nebula.presentation.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.toList
import com.evtetec.datg.nebula.config.toStringList
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

class InternationalDistributors : Parcelable {

    companion object {

        private const val KEY_DISTRIBUTORS = "distributors"
        private const val KEY_LOCALIZATIONS = "localizations"
        private const val KEY_MAPPING = "mapping"

        @JvmField
        val CREATOR: Parcelable.Creator<InternationalDistributors> =
            object : Parcelable.Creator<InternationalDistributors> {
                override fun createFromParcel(parcel: Parcel) = InternationalDistributors(parcel)

                override fun newArray(size: Int): Array<InternationalDistributors?> {
                    return arrayOfNulls(size)
                }
            }
    }

    var distributors: List<Distributor>? = null
        private set

    var countries: List<Country>? = null
        private set

    var countryMapping: MutableMap<String, List<String>?>? = null
        private set

    /**
     * Sections are parsed in order, and a JSONException or ParseException is only logged, so a
     * failure leaves earlier sections set and later ones null.
     */
    constructor(json: JSONObject) {
        try {
            JsonUtils.jsonObject(json, KEY_DISTRIBUTORS)?.let {
                val list = ArrayList<Distributor>()
                // The distributors object is keyed by arbitrary names whose values are distributor
                // objects; the keys are dropped and only the values are kept, in the object's key
                // iteration order.
                it.keys().forEach { key ->
                    list.add(Distributor(JsonUtils.jsonObject(it, key)))
                }
                distributors = list
            }
            JsonUtils.jsonArray(json, KEY_LOCALIZATIONS)?.let {
                countries = it.toList { json -> Country(json) }
            }
            JsonUtils.jsonObject(json, KEY_MAPPING)?.let {
                val map = HashMap<String, List<String>?>()
                // For example {"FR":["a","b"]} maps FR to [a, b]; when jsonArray gives null, that
                // code is stored with a null value rather than skipped.
                it.keys().forEach { code ->
                    map[code] = JsonUtils.jsonArray(it, code)?.toStringList()
                }
                countryMapping = map
            }
        } catch (exception: JSONException) {
            Groot.error("InternationalDistributors", "Error parsing InternationalDistributors distributors $exception")
        } catch (exception: ParseException) {
            Groot.error("InternationalDistributors", "Error parsing InternationalDistributors distributors $exception")
        }
    }

    constructor(parcel: Parcel) {
        // Each flag must be read in the same sequence in which writeToParcel writes distributors,
        // countries and countryMapping, or later sections would be read from the wrong bytes.
        if (parcel.readByte().toInt() == 1) {
            val list = ArrayList<Distributor>()
            parcel.readList(list, Distributor::class.java.classLoader)
            distributors = list
        }
        if (parcel.readByte().toInt() == 1) {
            val list = ArrayList<Country>()
            parcel.readList(list, Country::class.java.classLoader)
            countries = list
        }
        if (parcel.readByte().toInt() == 1) {
            val map = LinkedHashMap<String, List<String>?>()
            parcel.readMap(map, List::class.java.classLoader)
            countryMapping = map
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InternationalDistributors

        if (distributors != other.distributors) return false
        if (countries != other.countries) return false
        if (countryMapping != other.countryMapping) return false

        return true
    }

    override fun hashCode(): Int {
        var result = distributors?.hashCode() ?: 0
        result = 31 * result + (countries?.hashCode() ?: 0)
        result = 31 * result + (countryMapping?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        ParcelUtils.writeParcelList(parcel, distributors)
        ParcelUtils.writeParcelList(parcel, countries)
        ParcelUtils.writeParcelMap(parcel, countryMapping)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // The labels use the JSON key names localizations and mapping rather than the property
        // names.
        return "InternationalDistributors(distributors=$distributors, localizations=$countries, mapping=$countryMapping)"
    }
}
