package com.evtetec.datg.drax

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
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
    // This is a static switch for every WebView in the process, so it is on only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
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
