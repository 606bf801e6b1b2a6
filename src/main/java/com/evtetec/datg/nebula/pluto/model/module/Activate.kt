/*
 * Builds a layout module holding activation text, a list of ActivateStep entries and an optional
 * image bundle, from JSON or from a Parcel. Each constructor first lets LayoutModule consume its
 * share, then fills the three fields. writeToParcel writes text, steps and images in that order,
 * and the Parcel constructor must read them back in exactly that order. Steps go through the
 * ParcelUtils typed-list helpers with ActivateStep.CREATOR, while images carry a leading presence
 * byte. equals and hashCode cover the base state plus all three fields.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.ActivateStep
import com.evtetec.datg.nebula.pluto.model.ImageBundle

import java.lang.reflect.InvocationTargetException

import org.json.JSONException
import org.json.JSONObject

class Activate : LayoutModule {
    var text: String? = null
        private set
    var steps: List<ActivateStep>? = null
        private set
    var images: ImageBundle? = null
        private set

    @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class,
            InvocationTargetException::class)
    constructor(json: JSONObject) : super(json) {
        // Fields are filled in order, so a JSONException at a later key leaves that field and the
        // ones after it null while earlier fields keep their values; the error is logged instead
        // of thrown.
        try {
            text = JsonUtils.jsonString(json, KEY_TEXT)
            steps = JsonUtils.getTypedListFromJsonObject(json, KEY_STEPS, ActivateStep::class.java)
            JsonUtils.jsonArray(json, KEY_IMAGES)?.let { images = ImageBundle(it) }
        } catch (ex: JSONException) {
            Groot.error("Error parsing Activate: ${ex.message}")
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as Activate

        if (text != other.text) return false
        if (steps != other.steps) return false
        if (images != other.images) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (steps?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(text)
        ParcelUtils.writeParcelTypedList(dest, steps)
        ParcelUtils.writeParcelParcelable(dest, images, flags)
    }

    constructor(source: Parcel) : super(source) {
        text = source.readString()
        // Must pair with writeParcelTypedList in writeToParcel; reading steps out of step would
        // misplace the presence byte read next for images.
        steps = ParcelUtils.readParcelTypedList(source, ActivateStep.CREATOR)
        // A byte of 1 means a bundle follows; any other value yields null.
        images = if (source.readByte() == 1.toByte())
            source.readParcelable(ImageBundle::class.java.classLoader) else null
    }

    override fun toString(): String {
        return "Activate(text=$text, steps=$steps, images=$images)"
    }

    companion object {
        private const val KEY_TEXT = "text"
        private const val KEY_STEPS = "steps"
        private const val KEY_IMAGES = "images"

        @JvmField
        val CREATOR: Parcelable.Creator<Activate> = object : Parcelable.Creator<Activate> {
            override fun createFromParcel(source: Parcel): Activate {
                return Activate(source)
            }

            override fun newArray(size: Int): Array<Activate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
