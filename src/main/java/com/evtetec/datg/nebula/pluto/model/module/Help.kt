/*
 * Holds a help module's list of issues, parsed from JSON or restored from a Parcel after the
 * superclass state, in the same order writeToParcel uses. Equality and hashing include the
 * superclass state, while toString shows only the issues.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.HelpIssue
import org.json.JSONException
import org.json.JSONObject

class Help : LayoutModule {
    val issues: List<HelpIssue>?

    constructor(json: JSONObject) : super(json) {
        // A JSONException is logged and issues becomes null, so the module is still created when
        // the issue list cannot be parsed.
        issues = try {
            JsonUtils.getTypedListFromJsonObject(json, KEY_ISSUES, HelpIssue::class.java)
        } catch (ex: JSONException) {
            Groot.error("Error parsing Help: ${ex.message}")
            null
        }
    }

    constructor(source: Parcel) : super(source) {
        issues = ParcelUtils.readParcelTypedList(source, HelpIssue.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must stay after super.writeToParcel, because the Parcel constructor reads issues only
        // after the superclass has read its part.
        ParcelUtils.writeParcelTypedList(dest, issues)
    }

    companion object {
        private const val KEY_ISSUES = "issues"

        @JvmField
        val CREATOR: Parcelable.Creator<Help> = object : Parcelable.Creator<Help> {
            override fun createFromParcel(source: Parcel): Help {
                return Help(source)
            }

            override fun newArray(size: Int): Array<Help?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as Help

        return issues == other.issues
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (issues?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Help(issues=$issues)"
    }
}
