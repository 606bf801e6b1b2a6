package com.evtetec.datg.drax

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import io.reactivex.Maybe
import io.reactivex.MaybeOnSubscribe

@SuppressLint("SetJavaScriptEnabled")
fun WebView.configureJavascript() {
    settings.javaScriptEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    // This is a static switch, so it enables debugging for every WebView in the process, not just
    // this one.
    WebView.setWebContentsDebuggingEnabled(true)
}

fun WebView.executeJavascript(script: String, callback: ValueCallback<String>? = null) {
    runOnUi { evaluateJavascript(script, callback) }
}

fun WebView.executeJavascriptMaybe(script: String): Maybe<String> = Maybe.create(MaybeOnSubscribe<String> { emitter ->
    executeJavascript(script, object : ValueCallback<String> {
        override fun onReceiveValue(result: String?) {
            // A script that yields nothing returns the text "null", or no result at all. Either
            // completes the emitter empty instead of emitting a value.
            if (result != null && result != "null") emitter.onSuccess(result) else emitter.onComplete()
        }
    })
})

private fun runOnUi(function: () -> Unit) {
    // WebView calls must run on the main thread. When already there, the call runs immediately
    // instead of being posted.
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
        function.invoke()
    } else Handler(Looper.getMainLooper()).post {
        function()
    }
}
