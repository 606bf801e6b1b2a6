/*
 * On each ad break emitted, sets the shared ad info reference back to the EMPTY_AD_INFO sentinel,
 * replacing any ad info held before; the break itself is ignored.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.ad.model.AdInfo
import kotlin.jvm.internal.Ref
import io.reactivex.functions.Consumer

/**
 * Reset ad info consumer
 */
internal class ResetAdInfoConsumer(val currentAdInfoRef: Ref.ObjectRef<AdInfo?>) : Consumer<AdBreak> {
    override fun accept(input: AdBreak) {
        currentAdInfoRef.element = AbcServerSideAds.EMPTY_AD_INFO
    }
}
