/*
 * Keeps a device id in internal storage under one shared file name, and on each read first moves
 * an id from older files into it. Each file is read with the current key first, then the legacy
 * key. Functions that build the requestor-based file name can throw Oops when the config has no
 * requestor id.
 */
package com.evtetec.datg.novacorps.auth.util

import android.content.Context
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.kyln.KylnInternalStorage

object DeviceUtil {

    private const val KEY_DEVICE_ID = "device_id"

    private const val KEY_LEGACY_DEVICE_ID = "adobeDeviceId"
    private const val ABC_DEPRECATED = "abc"
    private const val FILE_NAME = "adobeDeviceid"

    @Throws(Oops::class)
    fun clearDeviceStorage(context: Context) {
        KylnInternalStorage(getDeviceIdFileName(), context).clear()
        KylnInternalStorage(getNewDeviceIdFileName(), context).clear()
    }

    @Throws(Oops::class)
    fun getDeviceId(context: Context): String? {
        evaluateMigration(context)
        return evaluateDeviceId(getNewDeviceIdFileName(), context)
    }

    fun storeDeviceId(context: Context, deviceId: String) {
        KylnInternalStorage(getNewDeviceIdFileName(), context).put(KEY_DEVICE_ID, deviceId)
    }

    private fun getDeviceIdFileName(): String {
        // For requestor id "Foo" this gives "fooadobeDeviceid".
        return "${AuthUtil.getRequestorId().toLowerCase()}$FILE_NAME"
    }

    private fun getNewDeviceIdFileName(): String {
        return FILE_NAME
    }

    private fun evaluateDeviceId(fileName: String,
            context: Context): String? {
        return KylnInternalStorage(fileName, context).get<String>(KEY_DEVICE_ID, String::class.java)
            ?: KylnInternalStorage(fileName, context).get<String>(KEY_LEGACY_DEVICE_ID, String::class.java)
    }

    private fun doMigration(context: Context,
            existingDeviceId: String,
            migrationFileName: String) {
        // The id is written to the shared file before the old file is cleared, so at no point is
        // it held by neither file.
        storeDeviceId(context, existingDeviceId)
        KylnInternalStorage(migrationFileName, context).clear()
    }

    // Moves a device id from the requestor-specific or deprecated storage into the shared file
    private fun evaluateMigration(context: Context) {
        if (evaluateDeviceId(getNewDeviceIdFileName(), context) == null) {
            // The requestor file is tried first. A completed migration returns Unit, not null, so
            // the "abc" file is read only when the requestor file had no id.
            evaluateDeviceId(getDeviceIdFileName(), context)
                ?.let { doMigration(context, it, getDeviceIdFileName()) }
                ?: evaluateDeviceId("$ABC_DEPRECATED$FILE_NAME", context)
                    ?.let { doMigration(context, it, "$ABC_DEPRECATED$FILE_NAME")}
        }
    }
}
