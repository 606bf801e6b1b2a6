/*
 * Ignores its integer input and always returns the ad info captured at construction, turning a
 * position emission into that ad.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.functions.Function

/**
 * Constant Ad Info function
 */
internal class ConstantAdInfoFunction(val adInfo: AdInfo) : Function<Int, AdInfo> {
    override fun apply(it: Int): AdInfo {
        return adInfo
    }
}
