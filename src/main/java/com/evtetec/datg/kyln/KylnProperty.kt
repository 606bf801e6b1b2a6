package com.evtetec.datg.kyln

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A read/write property that stores its data in a KylnStorage.
 */
class KylnProperty<T : Any>(private val key: String, private val storage: KylnStorage, private val clazz: Class<T>) :
        ReadWriteProperty<Any, T?> {
    /** Caches value retrieved from storage. */
    private var field: T? = null

    /**
     * Only a non-null read is cached, so while the key is missing every read goes back to storage.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): T? = field ?: storage[key, clazz]?.also { field = it }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        // The cache is updated first, so a null write also clears it.
        field = value
        if (value == null) {
            storage.remove(key)
        } else {
            storage.put(key, value)
        }
    }
}
