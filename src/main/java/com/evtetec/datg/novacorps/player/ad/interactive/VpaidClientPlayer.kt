/*
 * Drives a VPAID ad creative inside an Android WebView. loadPage builds a small HTML page that
 * loads the ad script from assetUrl, and when that page finishes it stores the VPAID object as
 * vpaid, defines the env and creativeData globals and subscribes ad events to the native callback
 * exposed under javascriptInterface. After that, control calls such as initAd, startAd and pauseAd
 * are sent as JavaScript strings, and the property getters evaluate a script and parse the string
 * it returns. All WebView access goes through runOnUi so it happens on the main thread, and the
 * protected initialized flag keeps the page setup from running more than once.
 */
package com.evtetec.datg.novacorps.player.ad.interactive

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evtetec.datg.groot.Groot
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

/**
 * JavaScript is enabled and an interface is added in loadPage; javascriptInterface is both the
 * name the callback is exposed under in the page and the object prefix used by subscribe and
 * handshakeVersion.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
open class VpaidClientPlayer(private val webView: WebView, private val javascriptInterface: String) : VpaidClient {

    /**
     * Set after the first matching page finish has run the setup scripts; while it is true,
     * onPageFinished skips the setup, and subclasses can read it.
     */
    protected var initialized = false

    /**
     * On the main thread the function runs at once; from any other thread it is posted, so the
     * caller returns before it runs. Posted functions run in the order they were posted.
     */
    private fun runOnUi(function: () -> Unit) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            function()
        } else {
            Handler(Looper.getMainLooper()).post { function() }
        }
    }

    override fun collapseAd() {
        Groot.debug(TAG, "CollapseAd")
        executeJavascript(COLLAPSE_AD_JS)
    }

    override fun expandAd() {
        Groot.debug(TAG, "ExpandAd")
        executeJavascript(EXPAND_AD_JS)
    }

    /**
     * The callback, when given, receives the script's result serialized by the WebView as a JSON
     * value string, so a JavaScript null arrives as "null".
     */
    protected fun executeJavascript(script: String, callback: ValueCallback<String?>? = null) {
        runOnUi { webView.evaluateJavascript(script, callback) }
    }

    /**
     * Reads never return the initial Single.just value: each read builds a fresh Single that runs
     * the script when subscribed, and toSingle supplies the default when the script yields "null".
     */
    override var adCompanions: Single<String> = Single.just("")
        get() = executeJavascriptMaybe(GET_COMPANIONS).toSingle("")
    /**
     * The number is parsed as a double and truncated, so "12.7" becomes 12; text that does not
     * parse becomes 0.
     */
    override var adDuration: Single<Int> = Single.just(0)
        get() = executeJavascriptMaybe(GET_DURATION_JS)
            .map { it.toDoubleOrNull()?.toInt() ?: 0 }
            .toSingle(0)

    /**
     * Only the text "true", in any case, maps to true; "1" or a quoted string maps to false.
     */
    override var adExpanded: Single<Boolean> = Single.just(false)
        get() = executeJavascriptMaybe(GET_EXPANDED_JS)
            .map { it.toLowerCase().toBoolean() }
            .toSingle(false)

    /**
     * "480.5" reads as 480.5; text that does not parse reads as 0.0.
     */
    override var adHeight: Single<Double> = Single.just(0.0)
        get() = executeJavascriptMaybe(GET_HEIGHT_JS)
            .map { it.toDoubleOrNull() ?: 0.0 }
            .toSingle(0.0)

    override var adIcons: Single<Boolean> = Single.just(false)
        get() = executeJavascriptMaybe(GET_ICONS)
            .map { it.toLowerCase().toBoolean() }
            .toSingle(false)

    override var adLinear: Single<Boolean> = Single.just(false)
        get() = executeJavascriptMaybe(GET_LINEAR_JS)
            .map { it.toLowerCase().toBoolean() }
            .toSingle(false)

    /**
     * Truncated like adDuration, so 3.9 seconds remaining reads as 3.
     */
    override var adRemainingTime: Single<Int> = Single.just(0)
        get() = executeJavascriptMaybe(GET_REMAINING_TIME_JS)
            .map { it.toDoubleOrNull()?.toInt() ?: 0 }
            .toSingle(0)

    override var adSkippableState: Single<Boolean> = Single.just(false)
        get() = executeJavascriptMaybe(GET_SKIPPABLE_STATE_JS)
            .map { it.toLowerCase().toBoolean() }
            .toSingle(false)

    override var adVolume: Single<Double> = Single.just(0.0)
        get() = executeJavascriptMaybe(GET_VOLUME_JS)
            .map { it.toDoubleOrNull() ?: 0.0 }
            .toSingle(0.0)

    override var adWidth: Single<Double> = Single.just(0.0)
        get() = executeJavascriptMaybe(GET_WIDTH_JS)
            .map { it.toDoubleOrNull() ?: 0.0 }
            .toSingle(0.0)

    override fun handshakeVersion(playerVpaidVersion: String?) {
        Groot.debug(TAG, "HandshakeVersion")
        // The version is placed inside double quotes, so a null argument reaches the script as the
        // string "null"; the handshake result is passed straight to onHandshake on the native
        // interface.
        executeJavascript("$javascriptInterface.onHandshake(vpaid.handshakeVersion(\"$playerVpaidVersion\"));")
    }

    override fun initAd(
        width: String?,
        height: String?,
        viewMode: String?,
        desiredBitrate: String?,
        creativeData: String?,
        environmentVars: String?
    ) {
        Groot.debug(TAG, "InitAd")
        // Width and height are inserted unquoted and sorted, so width "480" with height "640"
        // calls initAd(640, 480, ...). creativeData and environmentVars are inserted as raw
        // JavaScript, so they can name the creativeData and env globals that loadPage defines, and
        // a null becomes the JavaScript null.
        executeJavascript("vpaid.initAd(Math.max($width, $height), Math.min($width, $height), \"$viewMode\", $desiredBitrate, $creativeData, $environmentVars);")
    }

    override fun loadPage(
        domain: String?,
        assetUrl: String?,
        parameters: String?,
        callback: VpaidCallback?
    ): Observable<Unit> {
        // Nothing happens until the returned Observable is subscribed; the setup runs in
        // doOnSubscribe and the subject emits Unit once the page has finished and the setup
        // scripts are sent. Nothing shown completes it.
        val subject = PublishSubject.create<Unit>()
        val pageUrl = fullDomain(domain.orEmpty())

        return subject.doOnSubscribe {
            runOnUi {
                webView.settings?.javaScriptEnabled = true
                webView.settings?.domStorageEnabled = true
                if (callback != null) {
                    // The interface is added before the page is loaded, since a WebView exposes a
                    // newly added interface only to pages loaded afterwards.
                    webView.addJavascriptInterface(callback, javascriptInterface)
                }
                // Lets the ad video start without a tap, matching videoSlotCanAutoPlay in ENV_JS.
                webView.settings.mediaPlaybackRequiresUserGesture = false
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        Groot.debug(TAG, "Page finished loading $url")
                        // onPageFinished runs on the main thread, so these scripts run immediately
                        // and in order: vpaid must exist before registerCallbacks calls
                        // vpaid.subscribe, and initialized is set before subscribers are told the
                        // page is ready.
                        if (url == pageUrl && !initialized) {
                            executeJavascript(GET_VPAID)
                            executeJavascript(ENV_JS)
                            executeJavascript(creativeDataJavascript(parameters.orEmpty()))

                            registerCallbacks()

                            initialized = true
                            subject.onNext(Unit)
                        }
                    }

                    // Only the ad page itself may load inside the web view
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        Groot.debug(TAG, "Should override url $url")
                        // Returning true cancels the navigation; for pageUrl the base class lets
                        // the WebView proceed.
                        if (url != pageUrl) {
                            return true
                        }

                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
                // The generated HTML is loaded with pageUrl as its base URL, so relative URLs and
                // the page's origin resolve against that address.
                webView.loadDataWithBaseURL(pageUrl, html(assetUrl.orEmpty()), "text/html", "utf8", null)
            }
        }
    }

    override fun pauseAd() {
        Groot.debug(TAG, "PauseAd")
        executeJavascript(PAUSE_AD_JS)
    }

    /**
     * Each call maps a VPAID event (second argument) to a method on the native interface (first
     * argument); subclasses can override this to change the set. For example, the adLog line sends
     * vpaid.subscribe(function(message) {<interface>.adLog(message); }, "AdLog");.
     */
    protected open fun registerCallbacks() {
        executeJavascript(subscribe("adLoaded", "AdLoaded"))
        executeJavascript(subscribe("adStarted", "AdStarted"))
        executeJavascript(subscribe("adStopped", "AdStopped"))
        executeJavascript(subscribe("adSkipped", "AdSkipped"))
        executeJavascript(subscribe("adSkippableStateChange", "AdSkippableStateChange"))
        executeJavascript(subscribe("adSizeChange", "AdSizeChange"))
        executeJavascript(subscribe("adLinearChange", "AdLinearChange"))
        executeJavascript(subscribe("adDurationChange", "AdDurationChange"))
        executeJavascript(subscribe("adExpandedChange", "AdExpandedChange"))
        executeJavascript(subscribe("adVolumeChange", "AdVolumeChange"))
        executeJavascript(subscribe("adImpression", "AdImpression"))
        executeJavascript(subscribe("adVideoStart", "AdVideoStart"))
        executeJavascript(subscribe("adVideoFirstQuartile", "AdVideoFirstQuartile"))
        executeJavascript(subscribe("adVideoMidpoint", "AdVideoMidpoint"))
        executeJavascript(subscribe("adVideoThirdQuartile", "AdVideoThirdQuartile"))
        executeJavascript(subscribe("adVideoComplete", "AdVideoComplete"))
        // The three listed values are forwarded to the native method in this order.
        executeJavascript(subscribe("adClickThru", "AdClickThru", "url, id, playerHandles"))
        executeJavascript(subscribe("adInteraction", "AdInteraction", "interaction"))
        executeJavascript(subscribe("adUserAcceptInvitation", "AdUserAcceptInvitation"))
        executeJavascript(subscribe("adUserMinimize", "AdUserMinimize"))
        executeJavascript(subscribe("adUserClose", "AdUserClose"))
        executeJavascript(subscribe("adPaused", "AdPaused"))
        executeJavascript(subscribe("adPlaying", "AdPlaying"))
        executeJavascript(subscribe("adLog", "AdLog", "message"))
        executeJavascript(subscribe("adError", "AdError", "message"))
    }

    override fun resizeAd(width: String?, height: String?, viewMode: String?) {
        Groot.debug(TAG, "ResizeAd with width $width height $height and viewMode $viewMode")
        // Unlike initAd, width and height are quoted as strings and not sorted, so they reach the
        // creative in the order given.
        executeJavascript("vpaid.resizeAd(\"$width\",\"$height\",\"$viewMode\");")
    }

    override fun resumeAd() {
        Groot.debug(TAG, "ResumeAd")
        executeJavascript(RESUME_AD_JS)
    }

    override fun skipAd() {
        Groot.debug(TAG, "SkipAd")
        executeJavascript(SKIP_AD_JS)
    }

    override fun startAd() {
        Groot.debug(TAG, "StartAd")

        // Visibility is set and the start script sent in one main-thread block, so the view is
        // visible before the creative starts.
        runOnUi {
            webView.visibility = View.VISIBLE
            executeJavascript(START_AD_JS)
        }
    }

    override fun stopAd() {
        Groot.debug(TAG, "StopAd")
        executeJavascript(STOP_AD_JS)
    }

    /**
     * eventArgument serves as both the handler's parameter list and the native call's argument
     * list; the empty default gives a handler with no arguments.
     */
    protected fun subscribe(nativeFunction: String, javascriptFunction: String, eventArgument: String = ""): String {
        return "vpaid.subscribe(function($eventArgument) {$javascriptInterface.$nativeFunction($eventArgument); }," +
                " \"$javascriptFunction\");"
    }

    // A script result of "null" completes the Maybe without a value
    private fun executeJavascriptMaybe(script: String): Maybe<String> {
        // The script runs once per subscription, and the result comes back later on the main
        // thread; the Maybe either succeeds with the raw result or completes empty, and no error
        // is emitted here.
        return Maybe.create { emitter ->
            executeJavascript(script, ValueCallback { anyReturned ->
                if (anyReturned != "null") {
                    emitter.onSuccess(anyReturned)
                } else {
                    emitter.onComplete()
                }
            })
        }
    }

    companion object {
        private const val TAG = "VpaidClientPlayer"

        /**
         * Stores the creative's VPAID object as window.vpaid, the name every other script uses.
         */
        private const val GET_VPAID = "window.vpaid = window.getVPAIDAd();"
        /**
         * The element ids must match those written by html(): the container div is the ad slot and
         * the video element is the video slot.
         */
        private const val ENV_JS = "var env = {\"slot\": document.getElementById(\"container\")," +
                "\"videoSlot\": document.getElementById(\"video\")," +
                "\"videoSlotCanAutoPlay\": true}\n"

        private const val START_AD_JS = "vpaid.startAd();"
        private const val STOP_AD_JS = "vpaid.stopAd();"
        private const val SKIP_AD_JS = "vpaid.skipAd();"
        private const val PAUSE_AD_JS = "vpaid.pauseAd();"
        private const val RESUME_AD_JS = "vpaid.resumeAd();"
        private const val COLLAPSE_AD_JS = "vpaid.collapseAd();"
        private const val EXPAND_AD_JS = "vpaid.expandAd();"
        private const val GET_REMAINING_TIME_JS = "vpaid.getAdRemainingTime();"

        private const val GET_DURATION_JS = "vpaid.getAdDuration();"
        private const val GET_WIDTH_JS = "vpaid.getAdWidth();"
        private const val GET_HEIGHT_JS = "vpaid.getAdHeight();"
        private const val GET_EXPANDED_JS = "vpaid.getAdExpanded();"

        private const val GET_LINEAR_JS = "vpaid.getAdLinear();"
        private const val GET_SKIPPABLE_STATE_JS = "vpaid.getAdSkippableState();"

        private const val GET_VOLUME_JS = "vpaid.getAdVolume();"
        private const val GET_COMPANIONS = "vpaid.getAdCompanions();"

        private const val GET_ICONS = "vpaid.getAdIcons();"

        /**
         * Backslashes are doubled first so that the backslashes added by the later replacements
         * are not doubled again; a"b becomes a\"b.
         */
        private fun escapeJsonChars(string: String): String {
            // Line breaks and tabs are escaped, since a JavaScript string literal cannot hold them
            // raw; spaces inside values are kept.
            return string.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        }

        internal fun creativeDataJavascript(params: String): String {
            // An empty parameter string gives AdParameters: null; the text {"id":1} gives var
            // creativeData = { AdParameters: "{\"id\":1}"}.
            val value = if (params.isEmpty()) "null" else "\"${escapeJsonChars(params)}\""
            val creativeData = "{ AdParameters: $value}"
            return "var creativeData = $creativeData"
        }

        internal fun fullDomain(domain: String) = "http://www.$domain/"

        private fun escapeHtmlAttribute(value: String): String {
            // The ampersand is replaced first so the entities added afterwards are not escaped
            // again; a&b"c becomes a&amp;b&quot;c.
            return value.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
        }

        /**
         * The page holds only the ad script, a div with id container and a video element with id
         * video that ENV_JS looks up; the style hides the video while it has no src and no
         * children.
         */
        internal fun html(assetUrl: String) =
                "<!DOCTYPE html>" +
                        "<html>" +
                        " <head>" +
                        " <style> video:not([src]):empty { display: none; } </style>" +
                        "<script type=\"text/javascript\"" +
                        "src=\"${escapeHtmlAttribute(assetUrl)}\">" +
                        " </script>" +
                        "</head>" +
                        "<body style=\"margin: 0;\" bgcolor=\"black\">" +
                        "<div id=\"container\">" +
                        "<video id=\"video\"></video>" +
                        "</div></body></html>"
    }

    /**
     * Loading about:blank ends the ad page and the view is hidden; the temporary client replaces
     * the one set in loadPage, so that client's setup and URL filter no longer run, and it clears
     * itself once the blank page finishes.
     */
    override fun forceStopPage() {

        runOnUi {
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    webView.webViewClient = null
                }
            }
            webView.loadUrl("about:blank")
            webView.visibility = View.GONE
        }
    }
}
