/*
 * Passes only ad infos whose ad is not flagged interactive.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import io.reactivex.functions.Predicate

/**
 * Non interactive ad predicate
 */
internal object NonInteractiveAdPredicate : Predicate<AdInfo> {
    override fun test(it: AdInfo): Boolean = !it.ad.isInteractive
}
