/*
 * Builds a layout module that carries an optional description and an image bundle, either from a
 * JSON object or from a Parcel. Each constructor first lets the LayoutModule base read its own
 * fields, then fills description and images. writeToParcel writes base fields first, then
 * description, then images. The Parcel constructor must read them back in that same order, because
 * a Parcel is read sequentially. equals and hashCode combine the base result with both fields, so
 * instances that are equal by value also hash alike.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.ImageBundle

import java.lang.reflect.InvocationTargetException

import org.json.JSONException
import org.json.JSONObject

class About : LayoutModule {
    var description: String? = null
        private set
    var images: ImageBundle? = null
        private set

    @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class,
            InvocationTargetException::class)
    constructor(json: JSONObject) : super(json) {
        // A JSONException is logged rather than rethrown, so the object is still built; any field
        // not assigned before the failure stays null.
        try {
            description = JsonUtils.jsonString(json, KEY_DESCRIPTION)
            // images is set only when jsonArray returns a non-null array; otherwise it keeps its
            // null default.
            JsonUtils.jsonArray(json, KEY_IMAGES)?.let { images = ImageBundle(it) }
        } catch (ex: JSONException) {
            Groot.error("Error parsing About: ${ex.message}")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as About

        if (description != other.description) return false
        if (images != other.images) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(description)
        ParcelUtils.writeParcelParcelable(dest, images, flags)
    }

    constructor(source: Parcel) : super(source) {
        description = source.readString()
        // A byte of 1 means a bundle follows and any other value restores null; this must mirror
        // the flag that ParcelUtils.writeParcelParcelable writes.
        images = if (source.readByte() == 1.toByte())
            source.readParcelable(ImageBundle::class.java.classLoader) else null
    }

    override fun describeContents() = 0

    override fun toString(): String {
        return "About(description=$description, images=$images)"
    }

    companion object {
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_IMAGES = "images"

        @JvmField
        val CREATOR: Parcelable.Creator<About> = object : Parcelable.Creator<About> {
            override fun createFromParcel(source: Parcel): About {
                return About(source)
            }

            override fun newArray(size: Int): Array<About?> {
                return arrayOfNulls(size)
            }
        }
    }
}
