package com.evtetec.datg.drax

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

private const val TRUE_BYTE = 1.toByte()
private const val FALSE_BYTE = 0.toByte()

/**
 * Reads in the parcelable boolean associated with [TRUE_BYTE] = true and [FALSE_BYTE] = false and optionally null if the marker byte was not written.
 */
fun Parcel.readBoolean(): Boolean? = when (readByte()) {
    // The value byte is read only after a TRUE_BYTE marker, matching writeBoolean. Any other
    // marker returns null and reads nothing more.
    TRUE_BYTE -> readByte() != FALSE_BYTE
    else -> null
}

/**
 * Reads in the parcelable date value associated with the marking long never being 0

 */
fun Parcel.readDate(): Date? = when (val iDate = readLong()) {
    // A date written at exactly epoch 0 also reads back as null, because writeDate uses 0 as its
    // null placeholder.
    0L -> null
    else -> Date(iDate)
}


/**
 * Reads in the parcelable enum value associated with the ordinal value of the written enum value
 */
private inline fun <reified T : Enum<*>> Parcel.readParcelEnum(): T? {
    val iOrd = readInt()
    // The ordinal indexes the enum's declaration order, so reordering or inserting constants
    // changes what is read back. An ordinal beyond the last constant throws.
    return if (iOrd < 0) null else T::class.java.enumConstants[iOrd]
}

/**
 * Reads in the parcelable list associated iff it has been previously marked with [TRUE_BYTE]
 */
private inline fun <reified T : Any> Parcel.readParcelList(): List<T>? {
    if (readByte() == TRUE_BYTE) {
        // Elements are loaded with the class loader of T, so T must match the type that was
        // written.
        return mutableListOf<T>().apply { readList(this, T::class.java.classLoader) }
    }
    return null
}

/**
 * Reads in the parcelable map associated iff it has been previously marked with [TRUE_BYTE]
 */
private inline fun <K, reified V : Any> Parcel.readParcelMap(): Map<K, V>? {
    if (readByte() == TRUE_BYTE) {
        return mutableMapOf<K, V>().apply { readMap(this, V::class.java.classLoader) }
    }
    return null
}

/**
 * Reads in the parcelable associated iff it has been previously marked with [TRUE_BYTE]
 */
private inline fun <reified T : Parcelable> Parcel.readParcelParcelable(): T? {
    if (readByte() == TRUE_BYTE) {
        return readParcelable(T::class.java.classLoader)
    }
    return null
}

/**
 * Reads in the parcelable list associated iff it has been previously marked with [TRUE_BYTE]
 */
fun <T : Parcelable> Parcel.readParcelTypedList(creator: Parcelable.Creator<T>): List<T>? {
    if (readByte() == TRUE_BYTE) {
        return mutableListOf<T>().apply { readTypedList(this, creator) }
    }
    return null
}

/**
 * Writes the nullable boolean as a marker byte followed by its value:
 * [FALSE_BYTE] alone for null,
 * [TRUE_BYTE] then [TRUE_BYTE] for true,
 * [TRUE_BYTE] then [FALSE_BYTE] for false.
 */
fun Parcel.writeBoolean(boolean: Boolean?) {
    when (boolean) {
        null -> writeByte(FALSE_BYTE)
        else -> {
            writeByte(TRUE_BYTE)
            writeByte(if (boolean) TRUE_BYTE else FALSE_BYTE)
        }
    }
}

/**
 * Writes a date using the milliseconds with a null placeholder of 0
 */
fun Parcel.writeDate(date: Date?) {
    when (date) {
        // Epoch 0 and null write the same long, so readDate cannot tell them apart.
        null -> writeLong(0L)
        else -> writeLong(date.time)
    }
}

/**
 * Writes the parcelable enum value associated with integer which is it's corresponding enum ordinal() value or -1 if null
 */
fun Parcel.writeParcelEnum(enum: Enum<*>?) {
    // Any negative value reads back as null, so -1 can never clash with a real ordinal.
    writeInt(enum?.ordinal ?: -1)
}

/**
 * Writes the parcelable list associated mark written byte either [TRUE_BYTE] or [FALSE_BYTE]
 */
fun <T> Parcel.writeParcelList(list: List<T>?) {
    when (list) {
        null -> writeByte(FALSE_BYTE)
        else -> {
            // The marker must come before the list so the matching read knows whether a list
            // follows. Reads must happen in the same order as writes.
            writeByte(TRUE_BYTE)
            writeList(list)
        }
    }
}

/**
 * Writes the parcelable map associated mark written byte either [TRUE_BYTE] or [FALSE_BYTE]
 */
fun <K, V> Parcel.writeParcelMap(map: Map<K, V>?) {
    when (map) {
        null -> writeByte(FALSE_BYTE)
        else -> {
            writeByte(TRUE_BYTE)
            writeMap(map)
        }
    }
}

/**
 * Writes the parcelable associated mark written byte either [TRUE_BYTE] or [FALSE_BYTE]
 */
fun Parcel.writeParcelParcelable(parcelable: Parcelable?, flags: Int) {
    when (parcelable) {
        null -> writeByte(FALSE_BYTE)
        else -> {
            writeByte(TRUE_BYTE)
            writeParcelable(parcelable, flags)
        }
    }
}

/**
 * Writes the parcelable list associated mark written byte either [TRUE_BYTE] or [FALSE_BYTE]
 */
fun <T : Parcelable> Parcel.writeParcelTypedList(list: List<T>?) {
    when (list) {
        null -> writeByte(FALSE_BYTE)
        else -> {
            writeByte(TRUE_BYTE)
            writeTypedList(list)
        }
    }
}

/**
 * Reads in the parcelable associated iff it has been previously marked with [TRUE_BYTE]
 */
fun <T : Parcelable> Parcel.readParcelParcelable(clazz: Class<T>): T? {
    if (readByte() == TRUE_BYTE) {
        return readParcelable(clazz.classLoader)
    }
    return null
}

/**
 * Reads in the parcelable enum value associated with the ordinal value of the written enum value
 */
fun <T : Enum<*>> Parcel.readParcelEnum(clazz: Class<T>): T? {
    val iOrd = readInt()
    // An ordinal beyond clazz's constants throws. Writer and reader must use the same enum
    // version.
    return if (iOrd < 0) null else clazz.enumConstants[iOrd]
}

/**
 * Reads in the parcelable list associated iff it has been previously marked with [TRUE_BYTE]
 */
fun <T> Parcel.readParcelList(clazz: Class<T>): List<T>? {
    if (readByte() == TRUE_BYTE) {
        return mutableListOf<T>().apply { readList(this, clazz.classLoader) }
    }
    return null
}

/**
 * Reads in the parcelable map associated iff it has been previously marked with [TRUE_BYTE]
 */
fun <K, V> Parcel.readParcelMap(clazz: Class<V>): Map<K, V>? {
    if (readByte() == TRUE_BYTE) {
        // Keys are not given a class loader here. Only V's loader is passed to readMap.
        return mutableMapOf<K, V>().apply { readMap(this, clazz.classLoader) }
    }
    return null
}
