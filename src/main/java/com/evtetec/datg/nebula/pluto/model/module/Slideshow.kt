/*
 * Holds a slideshow module's delay and its slides, read from JSON or restored from a Parcel. In
 * the Parcel, the delay int comes before the slide list, and both follow the LayoutModule fields.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.Slide
import org.json.JSONException
import org.json.JSONObject

class Slideshow : LayoutModule {

    var delay: Int = 0
        private set

    var slides: List<Slide>? = null
        private set

    companion object {
        private const val KEY_DELAY = "delay"
        private const val KEY_SLIDES = "slides"

        @JvmField
        val CREATOR: Parcelable.Creator<Slideshow> = object : Parcelable.Creator<Slideshow> {
            override fun createFromParcel(source: Parcel): Slideshow = Slideshow(source)
            override fun newArray(size: Int): Array<Slideshow?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) : super(json) {
        try {
            // delay is read before slides, so a JSONException here also leaves slides null. Either
            // failure is only logged, and the fields not yet set keep their defaults of 0 and
            // null.
            delay = JsonUtils.jsonInt(json, KEY_DELAY)
            slides = JsonUtils.getTypedListFromJsonObject(json, KEY_SLIDES, Slide::class.java)
        } catch (e: JSONException) {
            Groot.error("Error parsing Activate: ${e.message}")
        }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o?.javaClass != Slideshow::class.java) return false
        if (!super.equals(o)) return false
        val that = o as Slideshow

        if (delay != that.delay) return false
        return slides == that.slides
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // An Int's hashCode is its own value, so a delay of 5 adds 5 after the parent hash is
        // multiplied by 31.
        result = 31 * result + delay.hashCode()
        result = 31 * result + (slides?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "Slideshow(delay=$delay, slides=$slides)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(delay)
        ParcelUtils.writeParcelTypedList(dest, slides)
    }

    constructor(source: Parcel) : super(source) {
        delay = source.readInt()
        // Must mirror writeToParcel, reading the int first and then the typed list, or the slide
        // data would be read from the wrong position.
        slides = ParcelUtils.readParcelTypedList(source, Slide.CREATOR)
    }
}
