/*
 * Carries an optional country for entitlement auth requests. The value can travel as a Parcel,
 * holding only the country string, or as a JSON object.
 */
package com.evtetec.datg.nebula.entitlement.param

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.nebula.config.model.BaseParams
import org.json.JSONObject

data class EntitlementAuthParams(val country: String? = null) : BaseParams(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * No field is required, so these params are accepted even when country is null.
     */
    override fun hasValidParams(): Boolean = true

    override fun toJson(): JSONObject {
        val json = JSONObject()
        // org.json removes the key when the value is null, so a null country yields an empty
        // object.
        json.put(KEY_COUNTRY, country)
        return json
    }

    companion object {

        private const val KEY_COUNTRY = "country"

        @JvmField
        val CREATOR: Parcelable.Creator<EntitlementAuthParams> = Creator()
    }

    class Creator : Parcelable.Creator<EntitlementAuthParams> {
        /**
         * Reads the single string written by writeToParcel; a null country round-trips as null.
         */
        override fun createFromParcel(input: Parcel): EntitlementAuthParams {
            return EntitlementAuthParams(
                    input.readString()
            )
        }

        override fun newArray(size: Int): Array<EntitlementAuthParams?> {
            return arrayOfNulls(size)
        }
    }
}
