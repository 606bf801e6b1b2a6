/*
 * Callback for an interactive ad that, beyond VpaidCallback, receives onAdFreePod from the ad's
 * JavaScript and exposes those calls as an Observable of Unit.
 */
package com.evtetec.datg.novacorps.player.ad.interactive;

import android.webkit.JavascriptInterface;

import kotlin.Unit;

import io.reactivex.Observable;

public interface TrueXCallback extends VpaidCallback {
    String AD_FREE_POD = "onAdFreePod";

    /**
     * Points to the single Companion instance, which repeats the AD_FREE_POD string for callers
     * that go through Companion.
     */
    Companion Companion = com.evtetec.datg.novacorps.player.ad.interactive.TrueXCallback.Companion.INSTANCE;

    /**
     * Called from the ad's JavaScript.
     */
    @JavascriptInterface
    void onAdFreePod();

    Observable<Unit> getOnAdFreePodObservable();

    public static final class Companion {
        public static final String AD_FREE_POD = "onAdFreePod";

        static final TrueXCallback.Companion INSTANCE = new TrueXCallback.Companion();

        private Companion() {
        }
    }

}
