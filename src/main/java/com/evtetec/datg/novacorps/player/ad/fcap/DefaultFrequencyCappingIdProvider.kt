/*
 * Hands out a random UUID as a frequency-capping id, kept in memory and saved to KylnStorage with
 * its creation time and owning user id. The first call loads a stored id, or generates one if none
 * is stored. After that, a cached or loaded id is replaced once it is more than 30 days old or the
 * caller's userId differs from the saved one. Each new id writes all three values back to storage.
 */
package com.evtetec.datg.novacorps.player.ad.fcap

import com.evtetec.datg.kyln.KylnStorage

import java.util.UUID
import java.util.concurrent.TimeUnit

class DefaultFrequencyCappingIdProvider(private val fcapStorage: KylnStorage) : FrequencyCappingIdProvider {

    private var frequencyCappingId: String? = null
    private var fcapTimestamp: Long = 0
    private var savedUserId: String? = null

    private fun generateNewFrequencyCappingId(savedUserId: String) {
        frequencyCappingId = UUID.randomUUID().toString()
        fcapTimestamp = System.currentTimeMillis()
        this.savedUserId = savedUserId
        frequencyCappingId?.let {
            fcapStorage.put(FREQUENCY_CAPPING_ID, it)
        }
        fcapStorage.put(FREQUENCY_CAPPING_ID_TIMESTAMP, fcapTimestamp)
        fcapStorage.put(USER_ID, savedUserId)
    }

    private fun generateNewIdIfNeeded(userId: String) {
        // Converts the 30-day TTL to 2,592,000,000 ms; an id stamped 31 days ago, or requested for
        // another user, is replaced.
        val ttlMillis = TimeUnit.MILLISECONDS.convert(FREQUENCY_CAPPING_ID_TTL, TimeUnit.DAYS)
        if ((System.currentTimeMillis() - fcapTimestamp) > ttlMillis || hasNewAuthentication(userId)) {
            generateNewFrequencyCappingId(userId)
        }
    }

    override fun getFrequencyCappingId(userId: String): String {
        if (frequencyCappingId == null) {
            frequencyCappingId = fcapStorage.get(FREQUENCY_CAPPING_ID, String::class.java)
            if (frequencyCappingId != null) {
                // A missing timestamp becomes 0, which puts the id's age far past the TTL and
                // forces a new id below.
                fcapTimestamp = fcapStorage.get(FREQUENCY_CAPPING_ID_TIMESTAMP, Long::class.java) ?: 0
                // If no user id is stored, savedUserId stays null, so any userId counts as a new
                // login and the id is regenerated.
                fcapStorage.get(USER_ID, String::class.java)?.let { savedUserId = it }
                generateNewIdIfNeeded(userId)
            } else {
                generateNewFrequencyCappingId(userId)
            }
        } else {
            generateNewIdIfNeeded(userId)
        }
        return frequencyCappingId ?: ""
    }

    private fun hasNewAuthentication(userId: String) = savedUserId != userId

    companion object {
        const val FREQUENCY_CAPPING_ID = "frequencyCappingId"
        const val FREQUENCY_CAPPING_ID_TIMESTAMP = "frequencyCappingIdTimestamp"
        const val USER_ID = "userId"
        const val FREQUENCY_CAPPING_ID_TTL = 30L
    }
}
