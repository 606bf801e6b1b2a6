/*
 * Holds a free-text layout module made of body text, a subtitle, buttons, an image bundle,
 * descriptor flags and lines, built either from a JSON object or from a Parcel. The JSON
 * constructor maps each key to one field. The Parcel constructor reads the fields back in exactly
 * the order writeToParcel writes them after the superclass state, so the two must change together.
 * Equality, hashing and the string form cover all six fields, and equality and hashing also defer
 * to the superclass.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.config.toList
import com.evtetec.datg.nebula.pluto.model.Button
import com.evtetec.datg.nebula.pluto.model.ImageBundle
import com.evtetec.datg.nebula.pluto.model.Line
import org.json.JSONObject

class FreeText : LayoutModule {

    enum class Descriptor(private val value: String) {
        SHOW("show"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matches on the wire string, not the enum name. Any string without a match, such as
             * "hide", yields UNKNOWN instead of failing, so an unexpected value does not stop
             * parsing here.
             */
            fun fromValue(value: String): Descriptor {
                for (descriptor in Descriptor.values()) {
                    if (descriptor.value == value) {
                        return descriptor
                    }
                }
                return UNKNOWN
            }
        }
    }

    val content: String?

    val subtitle: String?

    val buttons: List<Button>?

    val images: ImageBundle?

    val descriptors: List<Descriptor>?

    val lines: List<Line>?

    constructor(json: JSONObject): super(json) {
        content = JsonUtils.jsonString(json, KEY_CONTENT)
        subtitle = JsonUtils.jsonString(json, KEY_SUBTITLE)

        buttons = JsonUtils.jsonArray(json, KEY_BUTTONS).toList { Button(it as JSONObject) }

        images = JsonUtils.jsonArray(json, KEY_IMAGES)?.let { ImageBundle(it) }

        // Descriptors stay null when the key is absent or JSON null. They become an empty list
        // when the array is present but empty, or when no array comes back, so callers can tell
        // these cases apart. Entries keep their order and duplicates are kept, so ["show","x"]
        // becomes [SHOW, UNKNOWN].
        if (json.has(KEY_DESCRIPTORS) && !json.isNull(KEY_DESCRIPTORS)) {
            val list: MutableList<Descriptor> = mutableListOf()
            (JsonUtils.jsonArray(json, KEY_DESCRIPTORS))?.let { array ->
                for (i in 0 until array.length()) {
                    array.optString(i)?.let { value ->
                        list.add(Descriptor.fromValue(value))
                    }
                }
            }
            descriptors = list
        } else {
            descriptors = null
        }

        lines = JsonUtils.getTypedListFromJsonObject(json, KEY_LINES, Line::class.java)
    }

    constructor(source: Parcel) : super(source) {
        content = source.readString()
        subtitle = source.readString()

        // A byte comes before each optional field. Only 1 means a value follows, and any other
        // byte leaves the field null. The read order of content, subtitle, buttons, images,
        // descriptors and lines must match writeToParcel.
        if (source.readByte() == 1.toByte()) {
            buttons = mutableListOf()
            source.readList(buttons, Button::class.java.classLoader);
        } else {
            buttons = null
        }

        if (source.readByte() == 1.toByte()) {
            images = source.readParcelable(ImageBundle::class.java.classLoader)
        } else {
            images = null
        }

        if (source.readByte() == 1.toByte()) {
            descriptors = mutableListOf()
            source.readList(descriptors, Descriptor::class.java.classLoader);
        } else {
            descriptors = null
        }

        if (source.readByte() == 1.toByte()) {
            lines = mutableListOf()
            source.readList(lines, Line::class.java.classLoader);
        } else {
            lines = null
        }
    }

    companion object {
        private const val KEY_BUTTONS = "buttons"
        private const val KEY_IMAGES = "images"
        private const val KEY_DESCRIPTORS = "descriptors"
        private const val KEY_CONTENT = "content"
        private const val KEY_SUBTITLE = "subtitle"
        private const val KEY_LINES = "lines"

        @JvmField
        val CREATOR: Parcelable.Creator<FreeText> = object : Parcelable.Creator<FreeText> {
            override fun createFromParcel(source: Parcel): FreeText {
                return FreeText(source)
            }
            override fun newArray(size: Int): Array<FreeText?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Superclass state is compared first, so two modules with equal text but different base
        // properties are not equal.
        if (!super.equals(other)) return false

        other as FreeText

        if (content != other.content) return false
        if (subtitle != other.subtitle) return false
        if (buttons != other.buttons) return false
        if (images != other.images) return false
        if (descriptors != other.descriptors) return false
        if (lines != other.lines) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the superclass hash and folds in each field in the order equals checks them,
        // multiplying by 31 at each step. A null field adds 0.
        var result = super.hashCode()
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (buttons?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (descriptors?.hashCode() ?: 0)
        result = 31 * result + (lines?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Superclass state goes first because the Parcel constructor calls super(source) before it
        // reads these fields.
        super.writeToParcel(dest, flags)
        dest.writeString(content)
        dest.writeString(subtitle)
        ParcelUtils.writeParcelList(dest, buttons)
        ParcelUtils.writeParcelParcelable(dest, images, flags)
        ParcelUtils.writeParcelList(dest, descriptors)
        ParcelUtils.writeParcelList(dest, lines)
    }

    override fun toString(): String {
        return "FreeText(content=$content, subtitle=$subtitle, buttons=$buttons, images=$images" +
                ", descriptors=$descriptors, lines=$lines)"
    }
}
