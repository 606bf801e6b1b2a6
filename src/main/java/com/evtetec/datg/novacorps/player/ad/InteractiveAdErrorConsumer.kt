/*
 * On any error, marks the captured ad info as completed with error; the throwable is neither
 * inspected nor rethrown.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.functions.Consumer

/**
 * Interactive ad error consumer
 */
internal class InteractiveAdErrorConsumer(private val currentAdInfo: AdInfo) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        currentAdInfo.completedWithError = true
    }
}
