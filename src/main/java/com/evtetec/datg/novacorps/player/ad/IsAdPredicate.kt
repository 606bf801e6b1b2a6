/*
 * Identity predicate that lets only true values through a boolean stream.
 */
package com.evtetec.datg.novacorps.player.ad

import io.reactivex.functions.Predicate

/**
 * is ad boolean predicate
 */
internal object IsAdPredicate : Predicate<Boolean> {
    override fun test(isAd: Boolean): Boolean = isAd
}
