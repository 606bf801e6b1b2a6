/*
 * Holds three onboarding flags (signIn, oneID and successModal), parsed from JSON or restored from
 * a Parcel. The JSON keys are the constants below, including the lowercase "signin" for signIn.
 * writeToParcel and the Parcel constructor pass the three flags through ParcelUtils in the same
 * order. equals and hashCode cover all three flags.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

class Onboarding : Parcelable {

    var signIn = false
        private set
    var oneID = false
        private set
    var successModal = false
        private set

    companion object {

        private const val KEY_SIGN_IN = "signin"
        private const val KEY_ONEID = "oneID"
        private const val KEY_SUCCESS_MODAL = "successModal"

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Onboarding> = object : Parcelable.Creator<Onboarding> {
            override fun createFromParcel(source: Parcel): Onboarding = Onboarding(source)
            override fun newArray(size: Int): Array<Onboarding?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) {
        // A JSONException stops parsing at the failing key and is only logged, so the later flags
        // stay false.
        try {
            signIn = JsonUtils.jsonBoolean(json, KEY_SIGN_IN)
            oneID = JsonUtils.jsonBoolean(json, KEY_ONEID)
            successModal = JsonUtils.jsonBoolean(json, KEY_SUCCESS_MODAL)
        } catch (e: JSONException) {
            Groot.error("Onboarding", "Error parsing Onboarding: $e")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other?.javaClass != javaClass) return false

        other as Onboarding

        if (signIn != other.signIn) return false
        if (oneID != other.oneID) return false
        return successModal == other.successModal
    }

    override fun hashCode(): Int {
        // Example: signIn true and the others false give (1231 * 31 + 1237) * 31 + 1237 = 1222575.
        var result = signIn.hashCode()
        result = 31 * result + oneID.hashCode()
        result = 31 * result + successModal.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelUtils.writeBoolean(dest, signIn)
        ParcelUtils.writeBoolean(dest, oneID)
        ParcelUtils.writeBoolean(dest, successModal)
    }

    constructor(source: Parcel) {
        // A null from readBoolean becomes false. The three reads must stay in the order
        // writeToParcel writes them.
        signIn = ParcelUtils.readBoolean(source) ?: false
        oneID = ParcelUtils.readBoolean(source) ?: false
        successModal = ParcelUtils.readBoolean(source) ?: false
    }

    override fun toString(): String {
        return "Onboarding(signIn=$signIn, oneID=$oneID, successModal=$successModal)"
    }
}
