package com.evtetec.datg.novacorps.player

import android.content.Context

import com.evtetec.datg.kyln.KylnInternalStorage
import com.evtetec.datg.novacorps.player.ad.fcap.DefaultFrequencyCappingIdProvider

/**
 * This class is the central location to retrieve the frequency capping id.
 */
object FrequencyCappingManager {

    /**
     * The same file name is used whatever userId is passed in.
     */
    private const val FREQUENCY_CAPPING_ID_FILE_NAME = ".frequencyCappingId"

    /**
     * This method is responsible for creating and providing the frequency capping id.
     *  @param context used to create KylnInternalStorage which is the storage mechanism for the frequency capping ID
     *  @param userId the user the frequency capping id is provided for
     *  @return the frequency capping id from DefaultFrequencyCappingIdProvider
     */
    fun getFrequencyCappingId(context: Context, userId: String): String {
        // A new storage and provider are built on every call, and this object holds no state
        // between calls.
        val storage = KylnInternalStorage(FREQUENCY_CAPPING_ID_FILE_NAME, context)
        return DefaultFrequencyCappingIdProvider(storage).getFrequencyCappingId(userId)
    }
}
