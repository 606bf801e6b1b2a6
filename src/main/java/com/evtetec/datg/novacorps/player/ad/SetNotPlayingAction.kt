package com.evtetec.datg.novacorps.player.ad

import io.reactivex.functions.Action

/**
 * Set to not playing and resume content
 */
internal class SetNotPlayingAction(val outer: InteractiveAdResultFunction) : Action {
    /**
     * Runs on success, error or disposal; the flag is cleared before content restarts.
     */
    override fun run() {
        // reset is playing ad
        outer.ads.isPlayingInteractiveAd = false
        outer.ads.player.start()
    }
}
