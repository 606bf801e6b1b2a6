/*
 * Models one preauthorization entry, a nullable Brand plus an authorized flag defaulting to false,
 * built from a JSON object or a Parcel. The Parcel constructor and writeToParcel must agree on
 * field order: brand first, then the flag.
 */
package com.evtetec.datg.novacorps.auth.models

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.novacorps.auth.jsonString
import org.json.JSONException
import org.json.JSONObject

data class PreauthorizedResource(var brand: Brand? = null,
                            var authorized: Boolean = false) : Parcelable {

    constructor(json: JSONObject) : this() {
        try {
            brand = Brand.getBrandFromString(json.jsonString(KEY_ID))
            // toBoolean yields true only for "true" in any letter case, so values like "yes" or
            // "1" give false, and a missing value keeps the default false.
            authorized = json.jsonString(KEY_AUTHORIZED)?.toBoolean() ?: authorized
        } catch (e: JSONException) {
            // A JSONException is only logged, so the object is still built and keeps any field
            // assigned before the exception.
            Groot.error("Error parsing Preauthorized Resource: ${e.message}")
        }
    }

    constructor(source: Parcel) : this(
            readBrand(source),
            readAuthorized(source)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeParcelEnum(dest, brand)
        ParcelUtils.writeBoolean(dest, authorized)
    }

    override fun describeContents() = 0

    companion object {
        private const val KEY_AUTHORIZED = "authorized"
        private const val KEY_ID = "id"

        @JvmField
        val CREATOR: Parcelable.Creator<PreauthorizedResource> = object : Parcelable.Creator<PreauthorizedResource> {
            override fun createFromParcel(source: Parcel): PreauthorizedResource = PreauthorizedResource(source)
            override fun newArray(size: Int): Array<PreauthorizedResource?> = arrayOfNulls(size)
        }

        // A negative ordinal marks a null brand
        private fun readBrand(source: Parcel): Brand? =
            source.readInt().let {
                // Any non-negative int is used directly as an index into the enum constants, in
                // declaration order.
                if (it < 0) null else Brand::class.java.enumConstants[it]
            }

        /**
         * A null from readBoolean is treated as false.
         */
        private fun readAuthorized(source: Parcel): Boolean =
            ParcelUtils.readBoolean(source) ?: false
    }
}
