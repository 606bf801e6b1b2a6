/*
 * Carries one ad verification entry: vendor, an optional browser flag, API framework, JavaScript
 * resource and verification parameters. It is read from JSON by key or from a Parcel.
 * writeToParcel emits the fields in the same order the Parcel constructor reads them: vendor
 * first, then the boolean through ParcelUtils, then the three remaining strings. equals, hashCode
 * and toString all cover the same five fields.
 */
package com.evtetec.datg.nebula.ads.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import org.json.JSONException
import org.json.JSONObject

class AdVerification : Parcelable {
    /**
     * Nullable, with a default of false. The JSON constructor replaces it with whatever
     * JsonUtils.jsonBoolean returns for its key.
     */
    var browserOptional: Boolean? = false
        private set

    var vendor: String? = null
        private set

    var apiFramework: String? = null
        private set

    var javascriptResource: String? = null
        private set

    var verificationParameters: String? = null
        private set

    /**
     * Any JSONException from these reads propagates to the caller, unlike AdList, which catches
     * it.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        vendor = JsonUtils.jsonString(json, KEY_VENDOR)
        browserOptional = JsonUtils.jsonBoolean(json, KEY_BROWSER_OPTIONAL)
        apiFramework = JsonUtils.jsonString(json, KEY_API_FRAMEWORK)
        javascriptResource = JsonUtils.jsonString(json, KEY_JAVASCRIPT_RESOURCE)
        verificationParameters = JsonUtils.jsonString(json, KEY_VERIFICATION_PARAMETERS)
    }

    /**
     * Reads follow the writeToParcel order, which differs from the property declaration order:
     * vendor comes before browserOptional here.
     */
    private constructor(parcel: Parcel) {
        vendor = parcel.readString()
        browserOptional = ParcelUtils.readBoolean(parcel)
        apiFramework = parcel.readString()
        javascriptResource = parcel.readString()
        verificationParameters = parcel.readString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as AdVerification

        if (vendor != other.vendor) return false
        if (browserOptional != other.browserOptional) return false
        if (apiFramework != other.apiFramework) return false
        if (javascriptResource != other.javascriptResource) return false
        if (verificationParameters != other.verificationParameters) return false

        return true
    }

    /**
     * Each field adds its hash after the running total is multiplied by 31, with null counting as
     * 0, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = vendor?.hashCode() ?: 0
        result = 31 * result + (browserOptional?.hashCode() ?: 0)
        result = 31 * result + (apiFramework?.hashCode() ?: 0)
        result = 31 * result + (javascriptResource?.hashCode() ?: 0)
        result = 31 * result + (verificationParameters?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AdVerification(" +
                "vendor=$vendor" +
                ",browserOptional=$browserOptional" +
                ",apiFramework=$apiFramework" +
                ",javascriptResource=$javascriptResource" +
                ",verificationParameters=$verificationParameters" +
                ")"
    }

    /**
     * Any change to this order or to the boolean encoding needs the same change in the Parcel
     * constructor; otherwise fields are read into the wrong slots.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(vendor)
        ParcelUtils.writeBoolean(dest, browserOptional)
        dest.writeString(apiFramework)
        dest.writeString(javascriptResource)
        dest.writeString(verificationParameters)
    }

    override fun describeContents() = 0

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<AdVerification> = object : Parcelable.Creator<AdVerification> {
            override fun createFromParcel(parcel: Parcel): AdVerification {
                return AdVerification(parcel)
            }

            override fun newArray(size: Int): Array<AdVerification?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * These are the JSON key names the JSON constructor reads, so renaming one changes which
         * field is read.
         */
        private const val KEY_VENDOR = "vendor"
        private const val KEY_BROWSER_OPTIONAL = "browserOptional"
        private const val KEY_API_FRAMEWORK = "apiFramework"
        private const val KEY_JAVASCRIPT_RESOURCE = "javascriptResource"
        private const val KEY_VERIFICATION_PARAMETERS = "verificationParameters"
    }
}
