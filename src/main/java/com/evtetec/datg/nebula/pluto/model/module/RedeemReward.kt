/*
 * Holds a layout module's reward message and its buttons, built either from a JSON object or back
 * from a Parcel. Both constructors pass the message through parseMessage, so "%linebreak%" markers
 * become newlines. Parcel fields are written and read in one fixed order after the LayoutModule
 * fields: message first, then the button list. RedeemSurprise appends its own fields after these,
 * so this order must not change.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.nebula.config.toList
import com.evtetec.datg.nebula.pluto.model.Button
import org.json.JSONObject

// Used as parent class for #RedeemSurprise
open class RedeemReward : LayoutModule {

    var message: String? = null
        private set

    var buttons: List<Button>? = null
        private set

    companion object {
        private const val KEY_MESSAGE = "message"
        private const val KEY_BUTTONS = "buttons"
        private const val LINE_BREAK_PATTERN = "%linebreak%"

        @JvmField
        val CREATOR: Parcelable.Creator<RedeemReward> = object : Parcelable.Creator<RedeemReward> {
            override fun createFromParcel(source: Parcel): RedeemReward = RedeemReward(source)
            override fun newArray(size: Int): Array<RedeemReward?> = arrayOfNulls(size)
        }
    }

    constructor(json: JSONObject) : super(json) {
        parseMessage(JsonUtils.jsonString(json, KEY_MESSAGE))
        // Each element of the "buttons" array is cast to JSONObject and wrapped in a Button.
        buttons = JsonUtils.jsonArray(json, KEY_BUTTONS).toList { Button(it as JSONObject) }
    }

    private fun parseMessage(message: String?) {
        // A null message stays null; for example "Hi%linebreak%there" becomes "Hi" and "there" on
        // two lines.
        this.message = message?.replace(LINE_BREAK_PATTERN, "\n")
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Exact class check, so a RedeemSurprise never equals a plain RedeemReward with the same
        // message and buttons.
        if (javaClass != o?.javaClass) return false
        if (!super.equals(o)) return false
        val that = o as RedeemReward

        if (message != that.message) return false
        return buttons == that.buttons
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (buttons?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
            "RedeemReward(message=$message, buttons=$buttons)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(message)
        ParcelUtils.writeParcelList(dest, buttons)
    }

    constructor(source: Parcel) : super(source) {
        // Running the substitution again on text that was already converted changes nothing, since
        // no markers remain.
        parseMessage(source.readString())
        // A leading 1 byte marks a non-null list
        buttons = if (source.readByte() == 1.toByte()) {
            ArrayList<Button>().apply { source.readList(this, Button::class.java.classLoader) }
        } else {
            null
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
