/*
 * Pairs an ad with its position in an ad break and a mutable flag for completion with an error.
 */
package com.evtetec.datg.novacorps.player.ad.model

import com.evtetec.datg.nebula.ads.model.Ad

data class AdInfo(
    val ad: Ad,
    val index: Int,
    val adBreakIndex: Int,
    val adBreakSize: Int,
    var completedWithError: Boolean = false)
