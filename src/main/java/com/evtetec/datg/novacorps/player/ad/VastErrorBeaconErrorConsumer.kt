/*
 * Logs a debug message when firing an ad beacon fails; the error is swallowed and its details are
 * not logged.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.groot.Groot
import io.reactivex.functions.Consumer

/**
 * VAST Error Beacon error consumer
 */
internal object VastErrorBeaconErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Groot.debug("Failed to fire ad beacon")
    }
}
