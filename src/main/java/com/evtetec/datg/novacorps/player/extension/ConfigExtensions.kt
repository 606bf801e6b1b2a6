/*
 * Reads player and analytics settings from the Guardians config, with fallbacks.
 */
package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.nebula.config.Guardians

internal val Guardians.historyInterval: Int
    get() {
        // A missing or non-positive interval defaults to 30000 ms, which is 30 seconds.
        return msToSeconds(videoPlayer?.historyInterval.orDefaultSize(30000L))
    }

internal val Guardians.nielsenAppId: String?
    get() {
        return analytics?.get("nielsen")?.id
    }

internal val Guardians.nielsenEnabled: Boolean
    get() {
        // A missing "nielsen" entry or flag means disabled.
        return analytics?.get("nielsen")?.enabled ?: false
    }
