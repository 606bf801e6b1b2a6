/*
 * Layout module that adds a single points count, read from the "points" JSON key or from a parcel
 * after the superclass's own data.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable

import com.evtetec.datg.drax.JsonUtils

import org.json.JSONException
import org.json.JSONObject

class UserPoints : LayoutModule {
    var points: Long = 0
        private set

    /**
     * There is no catch here, so any JSONException raised while reading the superclass or the
     * points value reaches the caller.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : super(json) {
        points = JsonUtils.jsonLong(json, KEY_POINTS)
    }

    private constructor(parcel: Parcel) : super(parcel) {
        points = parcel.readLong()
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (javaClass != o?.javaClass) return false
        if (!super.equals(o)) return false

        val that = o as UserPoints

        return points == that.points
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Long.hashCode folds the high and low 32 bits together with XOR, so points of 1
        // contribute 1 before the sum.
        result = 31 * result + java.lang.Long.hashCode(points)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Superclass data goes first and points last, matching the read order of the private Parcel
     * constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        dest.writeLong(points)
    }

    override fun toString(): String {
        return "UserPoints(points=$points)"
    }

    companion object {
        private val KEY_POINTS = "points"

        @JvmField
        val CREATOR: Parcelable.Creator<UserPoints> = object : Parcelable.Creator<UserPoints> {
            override fun createFromParcel(parcel: Parcel): UserPoints? {
                return UserPoints(parcel)
            }

            override fun newArray(size: Int): Array<UserPoints?> {
                return arrayOfNulls(size)
            }
        }
    }
}
