/*
 * True when an ad info's index equals its break size, e.g. index 3 in a break of 3.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.functions.Predicate

/**
 * Linear ad break completed predicate
 */
internal object LinearAdBreakCompletedPredicate : Predicate<AdInfo> {
    override fun test(it: AdInfo): Boolean = it.index == it.adBreakSize
}
