/*
 * Keeps the list of search strings from a module's "searchterms" JSON array. It carries that list
 * through a Parcel as a string list after the LayoutModule fields.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class SearchTerms : LayoutModule {

    var terms: List<String>? = null
        private set

    companion object {
        private const val KEY_SEARCH_TERMS = "searchterms"

        @JvmField
        val CREATOR: Parcelable.Creator<SearchTerms> = object : Parcelable.Creator<SearchTerms> {
            override fun createFromParcel(source: Parcel): SearchTerms = SearchTerms(source)
            override fun newArray(size: Int): Array<SearchTerms?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) : super(json) {
        try {
            val array = JsonUtils.jsonArray(json, KEY_SEARCH_TERMS)
            // A missing array leaves terms null rather than empty.
            if (array != null) {
                terms = mutableListOf()
                (0 until array.length()).map { array.getString(it) }.forEach { (terms as MutableList<String>).add(it) }
            }
        } catch (e: JSONException) {
            Groot.error("SearchTerms", "Error parsing SearchTerms: $e")
        }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Exact class check, so two SearchTerms match only with equal parent state and equal terms
        // in the same order.
        if (o?.javaClass != SearchTerms::class.java) return false
        if (!super.equals(o)) return false
        val that = o as SearchTerms

        return terms == that.terms
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (terms?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "SearchTerms(terms=$terms)"

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // writeStringList writes a length of -1 for null, and createStringArrayList turns that
        // back into null, so a null list survives the round trip.
        dest.writeStringList(terms)
    }

    constructor(source: Parcel) : super(source) {
        terms = source.createStringArrayList()
    }
}
