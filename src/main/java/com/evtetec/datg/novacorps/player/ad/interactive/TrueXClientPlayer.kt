/*
 * Adds one more subscribe script to the inherited callback registrations, pairing onAdFreePod with
 * AdFreePod, after the base ones run.
 */
package com.evtetec.datg.novacorps.player.ad.interactive

import android.webkit.WebView

internal class TrueXClientPlayer(webView: WebView, javascriptInterface: String) : VpaidClientPlayer(webView, javascriptInterface) {

    override fun registerCallbacks() {
        super.registerCallbacks()

        executeJavascript(
                subscribe("onAdFreePod", "AdFreePod")
        )
    }
}
