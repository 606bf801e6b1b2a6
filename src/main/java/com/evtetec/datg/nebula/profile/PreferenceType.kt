/*
 * Maps preference module names to enum constants by matching case-insensitively against each
 * constant's lower-case value, which toString also returns.
 */
package com.evtetec.datg.nebula.profile

import java.util.Locale

enum class PreferenceType(private val value: String) {
    NOTIFICATION("notification"),
    REWARDS("rewards");

    companion object {
        @JvmStatic
        fun getModuleType(name: String?): PreferenceType? {
            // A null name becomes an empty string, which no value matches, so the lookup returns
            // null; "Rewards" lowercases to "rewards" and yields REWARDS.
            val typeName = name?.toLowerCase(Locale.US) ?: ""
            return values().firstOrNull { it.value == typeName }
        }
    }

    override fun toString(): String {
        return value
    }
}
