/*
 * Attaches telemetry reporting to Rx streams and the media player without changing what they emit
 * or fail with. Each helper calls a VideoEvent or ErrorEvent method as a side effect and passes
 * values and errors on. A null VideoEvent turns the video-event hooks into no-ops.
 * videoEventFromMedia builds the VideoEvent that the other helpers take.
 */
package com.evtetec.datg.novacorps.player.event

import com.evtetec.datg.groot.telemetry.ErrorEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.config.model.AccessLevel
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.novacorps.player.creation.PlayerCreationException
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.walkman.WalkmanException
import com.evtetec.datg.walkman.model.StallingEvent
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.Single

fun <T> Single<T>.trackBlocked(videoEvent: VideoEvent?, position: Int): Single<T> {
    // Only entitlement failures from player creation are reported as blocked, and the original
    // error is re-emitted in every case so downstream handlers still see it.
    return this.onErrorResumeNext {
        if ((it is PlayerCreationException) && it.type == PlayerCreationException.Type.ENTITLEMENT_ERROR) {
            videoEvent?.blocked(position)
        }
        Single.error(it)
    }
}

fun <T> Observable<T>.trackCompleted(videoEvent: VideoEvent?, func: () -> Int): Observable<T> {
    // func is invoked on each emission, not once, and integer division by 1000 drops the
    // remainder, so 45999 is reported as 45.
    return this.doOnNext { videoEvent?.contentComplete(func() / 1000) }
}

fun Observable<WalkmanException>.trackError(videoId: String? = null): Observable<WalkmanException> {
    return doOnNext {
        // A new ErrorEvent is built for each emitted exception, and a null message is sent as an
        // empty string.
        ErrorEvent().videoError(it.instrumentationCode(), it.message ?: "", it, videoId)
    }
}

/**
 * Emits once the playback position reaches 98% of the duration.
 */
fun MediaPlayer.trackPlaybackCompleted(videoEvent: VideoEvent?): Single<Int> {
    // The threshold is truncated to Int, so a duration of 1000 gives 980.
    val durationForContentCompleted = (duration * 0.98).toInt()
    return positionUpdatedObservable().filter {
        it >= durationForContentCompleted
    }.firstOrError().doOnSuccess {
        // The reported value is read from the player in seconds at that moment, not taken from the
        // emitted position.
        videoEvent?.playbackComplete(getCurrentPosition(TimeUnit.SECONDS))
    }
}

fun <T> Single<T>.trackPlayerLoaded(videoEvent: VideoEvent?): Single<T> {
    return this.doOnSuccess {
        videoEvent?.loaded()
    }
}

/**
 * Events other than STARTED and ENDED pass through without being reported.
 */
fun Observable<StallingEvent>.trackVideoStalling(
    videoEvent: VideoEvent?, currentPosition: () -> Int
): Observable<StallingEvent> = doOnNext { stallingEvent ->
    // The position is read at each event, not when the tracking is set up.
    when (stallingEvent) {
        StallingEvent.STARTED ->
            videoEvent?.stallingStart(currentPosition())
        StallingEvent.ENDED ->
            videoEvent?.stallingEnd(currentPosition())
        else -> {
        }
    }
}

/**
 * With null media the event gets an empty id, the unauthenticated access level and a non-channel
 * flag.
 */
fun videoEventFromMedia(media: Media?): VideoEvent {
    return VideoEvent(
        media?.id ?: "",
        VideoEvent.AccessLevel.fromString(media?.accessLevel?.level ?: AccessLevel.UNAUTHENTICATED.level),
        media?.contentType == Media.ContentType.CHANNEL
    )
}
