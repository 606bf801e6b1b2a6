package com.evtetec.datg.novacorps.player.ad.extension

import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.ads.model.AdGroup

/**
 * AdBreak durations include the durations of interactive (VPAID) ads. Each interactive ad
 * contributes its asset duration minus its actual duration, and that amount is subtracted
 * out of the break's duration and end time here.
 */
fun AdBreak.durationMinusInteractiveAds(): Int {
    return duration - interactiveAdsDuration(adGroups)
}

fun AdBreak.endMinusInteractiveAds(): Int {
    return end - interactiveAdsDuration(adGroups)
}

/**
 * Null group or ad lists add nothing, so a break without groups yields 0.
 */
private fun interactiveAdsDuration(adGroups: List<AdGroup>?): Int {
    var interactiveAdsDuration = 0

    adGroups?.forEach { adGroup ->
        adGroup.ads?.forEach { ad ->
            if(ad.isInteractive) {
                interactiveAdsDuration += ad.assetDurationMinusActualDuration()
            }
        }
    }
    return interactiveAdsDuration
}

/**
 * Counts ads across all groups; a null group list or ad list counts as zero.
 */
fun AdBreak.adCount(): Int {
    return adGroups?.sumBy { adGroup ->
        adGroup.ads?.count() ?: 0
    } ?: 0
}
