package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.functions.Function

/**
 * Converts position to be relative to the ad start
 */
internal class AdjustedPositionFunction(
    val outer: AdInfoPositionFunction,
    val adInfo: AdInfo
) : Function<Int, Pair<AdInfo, Int>> {
    /**
     * Makes the position relative to the ad. For example, player 65000 with adjusted start 60000
     * gives 5000. It goes negative before the start.
     */
    override fun apply(input: Int): Pair<AdInfo, Int> {
        return Pair(adInfo, input - outer.ads.getAdjustedStartPosition(adInfo.ad))
    }
}
