/*
 * Accepts a beacon response and does nothing with it.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.rocket.Response
import io.reactivex.functions.Consumer

/**
 * VAST Error Beacon Response consumer
 */
internal object VastErrorBeaconResponseConsumer : Consumer<Response> {
    override fun accept(result: Response) {}
}
