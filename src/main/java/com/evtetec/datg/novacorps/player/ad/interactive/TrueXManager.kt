/*
 * Turns a TrueX interactive ad's interaction strings, skip and ad-free-pod callbacks into
 * TrueXEvent emissions and a final AdResult. The result starts as TRUE_X_SKIPPED, becomes
 * TRUE_X_COMPLETED when the ad-free pod is redeemed, and goes back to TRUE_X_SKIPPED on a skip.
 * isChoiceCard is set by the card-loaded interactions and gates the opt-out, credit and generic
 * interaction events. isFullStream decides which reward a credit earns.
 */
package com.evtetec.datg.novacorps.player.ad.interactive

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.player.ad.model.AdResult

import io.reactivex.subjects.PublishSubject

import io.reactivex.functions.Consumer

/**
 * Every STREAM_ID_PLACEHOLDER in parameters is replaced with streamId before the string reaches
 * VpaidManager.
 */
internal class TrueXManager(domain: String,
                            assetUrl: String,
                            parameters: String,
                            trueXCallback: TrueXCallback,
                            vpaidClient: VpaidClient,
                            tagUrl: String?,
                            streamId: String,
                            private val isFullStream: Boolean) : VpaidManager(domain, assetUrl, parameters.replace(STREAM_ID_PLACEHOLDER, streamId), trueXCallback, vpaidClient, tagUrl) {

    override var adCompletedResult: AdResult = AdResult.TRUE_X_SKIPPED
    /**
     * True only while the last card interaction was a choice card; skip-card and no-ad loads clear
     * it.
     */
    private var isChoiceCard = false

    /**
     * A PublishSubject, so subscribers receive only events emitted after they subscribe.
     */
    internal val trueXAdEventObservable = PublishSubject.create<TrueXEvent>()

    init {
        // Held in the inherited compositeDisposable alongside the manager's other subscriptions.
        compositeDisposable.add(trueXCallback.onAdFreePodObservable
                .subscribe(Consumer<Unit> {
                    adCompletedResult = AdResult.TRUE_X_COMPLETED
                    trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_FREE_POD_REDEEMED)
                })
        )
    }

    override val adSkippedSubscription: () -> Unit = {
        adCompletedResult = AdResult.TRUE_X_SKIPPED
        if (isChoiceCard) {
            trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_OPT_OUT)
        }
    }

    /**
     * Does nothing here; this manager reports its impression event on the opt-in interaction
     * instead.
     */
    override val adImpressionSubscription: () -> Unit = { }

    override val adInteractionSubscription: (String) -> Unit = { interaction: String ->
        Groot.debug(TAG, "Ad Interaction Callback for TrueX $interaction")
        when (interaction) {
            INTERACTION_OPT_IN -> trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_IMPRESSION)
            INTERACTION_SKIP_CARD_LOADED -> {
                isChoiceCard = false
            }

            INTERACTION_CHOICE_CARD_LOADED -> {
                isChoiceCard = true
            }

            // Example: TrueXChoiceCardLoaded then TrueXCredit with isFullStream false emits
            // INTERACTIVE_AD_FREE_POD_EARNED; after a skip card the credit emits nothing.
            INTERACTION_CREDIT -> {
                if (isChoiceCard) {
                    if (isFullStream) {
                        trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_FREE_STREAM_EARNED)
                    } else {
                        trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_FREE_POD_EARNED)
                    }
                }
            }

            INTERACTION_NO_AD_LOADED -> {
                isChoiceCard = false
            }

            INTERACTION_TIME_OUT -> {
                trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_TIMED_OUT)
            }

            INTERACTION_OPT_OUT,
            INTERACTION_CLOSED_BEFORE_CREDIT,
            INTERACTION_CLOSED_AFTER_CREDIT -> {
                // no-op
            }

            else -> {
                // Any interaction string not listed above counts as a generic interaction,
                // reported only while a choice card is showing.
                if (isChoiceCard) {
                    trueXAdEventObservable.onNext(TrueXEvent.INTERACTIVE_AD_INTERACTION)
                }
            }
        }
    }

    companion object {
        private const val TAG = "TrueXManager"

        private const val INTERACTION_OPT_IN = "TrueXUserOptIn"
        private const val INTERACTION_OPT_OUT = "TrueXUserOptOut"
        private const val INTERACTION_CREDIT = "TrueXCredit"
        private const val INTERACTION_NO_AD_LOADED = "TrueXNoAdLoaded"
        private const val INTERACTION_CHOICE_CARD_LOADED = "TrueXChoiceCardLoaded"
        private const val INTERACTION_SKIP_CARD_LOADED = "TrueXSkipCardLoaded"
        private const val INTERACTION_TIME_OUT = "TrueXUserTimeOut"
        private const val INTERACTION_CLOSED_BEFORE_CREDIT = "TrueXClosedBeforeCredit"
        private const val INTERACTION_CLOSED_AFTER_CREDIT = "TrueXClosedAfterCredit"

        /**
         * Token in the constructor's parameters string that is swapped for streamId.
         */
        private const val STREAM_ID_PLACEHOLDER = "TRUEX_SS_ID"
    }
}
