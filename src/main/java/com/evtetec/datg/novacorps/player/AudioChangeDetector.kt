/*
 * Turns Android audio events into Rx streams: output becoming noisy, headset plug state and audio
 * focus changes. The two broadcast streams come from a receiver helper, each filtered to the one
 * action it registers. audioFocusObservable requests media focus on subscribe, abandons it when
 * disposed, and emits each later focus change code.
 */
package com.evtetec.datg.novacorps.player

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.evtetec.datg.drax.ContextUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposables

internal class AudioChangeDetector(private val context: Context) {
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun audioChangeObservable(): Observable<Intent> {
        // The filter re-checks the action, so only noisy-output intents pass.
        return ContextUtils.createBroadcastReceiver(context, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                .filter { it.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY }
    }

    fun headsetConnectObservable(): Observable<Boolean> {
        return ContextUtils.createBroadcastReceiver(context, IntentFilter(Intent.ACTION_HEADSET_PLUG))
                .filter { it.action == Intent.ACTION_HEADSET_PLUG }
                .map { intent -> intent.getIntExtra("state", 0) > 0 }
    }

    fun audioFocusObservable(): Observable<Int> = Observable.create { emitter ->
        val listener = AudioManager.OnAudioFocusChangeListener {
            // Emits the raw focus change constant, such as a loss or gain code, to the subscriber.
            emitter.onNext(it)
        }

        // Before Android O, focus is requested through the stream-based API. From O on, an
        // AudioFocusRequest is used.
        val focus = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            val focus = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            // Registering the abandon action right after the request means disposal always
            // releases the focus that was asked for.
            emitter.setDisposable(Disposables.fromAction { audioManager.abandonAudioFocus(listener) })
            focus
        } else {
            val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(listener)
                    .build()
            val focus = audioManager.requestAudioFocus(focusRequest)
            emitter.setDisposable(Disposables.fromAction { audioManager.abandonAudioFocusRequest(focusRequest) })
            focus
        }

        // Only an outright failure errors the stream. The initial grant itself is never emitted.
        if (focus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            emitter.onError(IllegalStateException("Error when acquiring audio focus"))
        }
    }
}
