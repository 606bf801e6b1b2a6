package com.evtetec.id.android.tracker

import androidx.annotation.Keep

@Keep
internal data class TrackerEventKey(
        val id: String,
        var actionName: String) {
    /**
     * Runs once at construction, so equals and hashCode see keys differing only in case as equal;
     * a later assignment to actionName is not lowercased.
     */
    init {
        // actionName set to lowercase for uniform comparision
        actionName = actionName.lowercase()
    }
}
