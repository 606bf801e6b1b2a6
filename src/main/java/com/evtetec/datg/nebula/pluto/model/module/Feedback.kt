/*
 * Describes a feedback form module: prompt text, a submit label and a list of input fields, each
 * either a DropdownField or a plain TextField. It is built from JSON or a Parcel, with the
 * LayoutModule base handled first. writeToParcel then writes text, submitText and fields in the
 * order the Parcel constructor reads them.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.iterateJsonObjects
import com.evtetec.datg.drax.jsonArray
import com.evtetec.datg.drax.jsonString
import com.evtetec.datg.drax.writeParcelList
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.DropdownField
import com.evtetec.datg.nebula.pluto.model.TextField
import org.json.JSONException
import org.json.JSONObject

class Feedback : LayoutModule {

    var text: String? = null
        private set
    var submitText: String? = null
        private set
    var fields: List<TextField>? = null
        private set

    /**
     * text and submitText keep whatever jsonString returns, with no empty-string fallback. A
     * JSONException is logged and leaves later fields null.
     */
    constructor(json: JSONObject) : super(json) {
        try {
            text = jsonString(json, KEY_TEXT)
            submitText = jsonString(json, KEY_SUBMIT_TEXT)
            // fields is parsed only when the key exists and is not JSON null; otherwise it stays
            // null rather than becoming an empty list.
            if (json.has(KEY_FIELDS) && !json.isNull(KEY_FIELDS)) {
                // Fields carrying options are dropdowns, the rest plain text fields
                fields = jsonArray(json, KEY_FIELDS)
                        ?.iterateJsonObjects()
                        ?.map { if (it.has(KEY_OPTIONS)) DropdownField(it) else TextField(it) }
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing Feedback: ${e.message}")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != Feedback::class.java) return false
        if (!super.equals(other)) return false

        other as Feedback

        if (text != other.text) return false
        if (submitText != other.submitText) return false
        if (fields != other.fields) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (submitText?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return ("Feedback(" +
                "text=$text, " +
                "submitText=$submitText, " +
                "fields=$fields" +
                ")")
    }

    /**
     * fields goes last, after the two strings, matching the reads in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(text)
        dest.writeString(submitText)
        dest.writeParcelList(fields)
    }

    constructor(source: Parcel) : super(source) {
        text = source.readString()
        submitText = source.readString()
        // A byte of 1 means a list follows; any other byte leaves fields null.
        fields = if (source.readByte() == (1).toByte()) {
            arrayListOf<TextField>().also {
                source.readList(it, TextField::class.java.classLoader)
            }
        } else null
    }

    companion object {

        private const val KEY_TEXT = "text"
        private const val KEY_SUBMIT_TEXT = "submitText"
        private const val KEY_FIELDS = "fields"
        private const val KEY_OPTIONS = "options"

        @JvmField
        val CREATOR: Parcelable.Creator<Feedback> = object : Parcelable.Creator<Feedback> {

            override fun createFromParcel(source: Parcel): Feedback {
                return Feedback(source)
            }

            override fun newArray(size: Int): Array<Feedback?> {
                return arrayOfNulls(size)
            }
        }

    }

}
