/*
 * An exception that can carry an optional component, element and error code next to its message
 * and cause, and that can be passed through an Android Parcel. writeToParcel writes the message
 * and then three enum ordinals, using -1 for null. The Parcel constructor reads them back in the
 * same order. The cause is not written, so a rebuilt Oops has a null cause.
 */
package com.evtetec.datg.groot

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode

open class Oops(message: String? = null, cause: Throwable? = null,
           var component: Component? = null, var element: Element? = null,
           var errorCode: ErrorCode? = null) : Exception(message, cause), Parcelable {

    /**
     * Must read in exactly the order writeToParcel writes. Ordinals depend on declaration order,
     * so reordering or inserting enum constants changes which constant a stored number maps back
     * to.
     */
    constructor(source: Parcel) : this(source.readString()) {
        val componentOrdinal = source.readInt()
        component = if (componentOrdinal < 0) null else Component.values()[componentOrdinal]
        val elementOrdinal = source.readInt()
        element = if (elementOrdinal < 0) null else Element.values()[elementOrdinal]
        val errorCodeOrdinal = source.readInt()
        errorCode = if (errorCodeOrdinal >= 0) ErrorCode.values()[errorCodeOrdinal] else null
    }

    /**
     * The class must match exactly, so a subclass instance never equals a plain Oops. The cause is
     * not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Oops

        if (message != other.message) return false
        if (component != other.component) return false
        if (element != other.element) return false
        if (errorCode != other.errorCode) return false

        return true
    }

    /**
     * Leaves out the message. Objects that are equal also have equal tags, so their hash codes
     * still match.
     */
    override fun hashCode(): Int {
        var result = component?.hashCode() ?: 0
        result = 31 * result + (element?.hashCode() ?: 0)
        result = 31 * result + (errorCode?.hashCode() ?: 0)
        return result
    }

    /**
     * -1 stands for a null tag, because a valid ordinal is never negative.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(message)
        if (component == null) {
            writeInt(-1)
        } else {
            writeInt(component!!.ordinal)
        }
        if (element == null) {
            writeInt(-1)
        } else {
            writeInt(element!!.ordinal)
        }
        if (errorCode == null) {
            writeInt(-1)
        } else {
            writeInt(errorCode!!.ordinal)
        }
    }

    override fun describeContents() = 0

    /**
     * Null tags print as "null", so an Oops with only errorCode = NOT_FOUND gives "null - null -
     * 404".
     */
    fun instrumentationCode() = "$component - $element - $errorCode"

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Oops> = object : Parcelable.Creator<Oops> {
            override fun createFromParcel(source: Parcel): Oops = Oops(source)
            override fun newArray(size: Int): Array<Oops?> = arrayOfNulls(size)
        }
    }
}
