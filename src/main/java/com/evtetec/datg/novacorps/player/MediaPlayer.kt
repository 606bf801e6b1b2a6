/*
 * Declares the contract of a player: control calls, property reads and RxJava streams for
 * position, tracks, captions, ads and errors. A few members come with bodies that throw
 * NotImplementedError. An implementer may leave those out and still compile, but the call fails at
 * run time. All other members must be implemented. getCurrentPosition and getThumbnailUrlForTime
 * supply default arguments, and callers through any implementation, including a decorator, inherit
 * them.
 */
package com.evtetec.datg.novacorps.player

import android.view.SurfaceHolder
import android.view.View

import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.groot.telemetry.VideoEvent
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.Restriction
import com.evtetec.datg.walkman.WalkmanException
import com.evtetec.datg.walkman.model.AudioTrack
import com.evtetec.datg.walkman.model.CaptionStyle
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.PlaybackStatus
import com.evtetec.datg.walkman.model.StallingEvent
import com.evtetec.datg.walkman.model.TextTrack
import com.evtetec.datg.walkman.util.BitrateUnit

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.Single

/**
 * Implemented by DecoratorMediaPlayer, which forwards to a wrapped instance. Its streams that emit
 * MediaPlayer let subscribers act on the emitting player.
 */
interface MediaPlayer {
    /**
     * The default body throws instead of returning an empty stream. A caller subscribing to a
     * player that does not override this gets NotImplementedError at the call, before any
     * Observable exists.
     */
    fun audioTrackChangedObservable(): Observable<Int> {
        throw NotImplementedError("Method added to Novacorp in v2.6.0 not implemented.")
    }

    fun authorizationUpdatedObservable(): Observable<PlayManifest>
    fun bufferingUpdateObservable(): Observable<Int>

    fun canPause(): Boolean
    fun completionObservable(): Observable<MediaPlayer>
    fun contentChangedObservable(): Observable<Metadata>
    fun errorObservable(): Observable<WalkmanException>

    val adEvent: AdEvent
    val ads: Ads

    /**
     * The default getter throws on every read, so even a plain property access is unsafe on a
     * player that does not override it.
     */
    val audioTracks: List<AudioTrack>
        get() = throw NotImplementedError("Method added to Novacorp Player in v2.14.0 not implemented.")

    val concurrencyMonitoringData: ConcurrencyMonitoringData

    val currentAudioTrackPosition: Int
        get() = throw NotImplementedError("Method added to Novacorp in v2.6.0 not implemented.")

    /**
     * Without an argument the position is in milliseconds; for example, a player at 90 seconds
     * would report 90 with TimeUnit.SECONDS under the same contract.
     */
    fun getCurrentPosition(timeUnit: TimeUnit = TimeUnit.MILLISECONDS): Int

    val currentTextTrackPosition: Int
        get() = throw NotImplementedError("Method added to Novacorp in v2.6.0 not implemented.")

    val duration: Int
    val restrictions: List<Restriction>
    val streamQuality: Int

    val textTracks: List<TextTrack>
        get() = throw NotImplementedError("Method added to Novacorp Player in v2.14.0 not implemented.")

    /**
     * Metadata is optional; a call with only time passes null.
     */
    fun getThumbnailUrlForTime(time: Int, metadata: Metadata? = null): String
    val videoEvent: VideoEvent
    val videoHeight: Int
    val videoWidth: Int

    fun infoObservable(): Observable<Pair<String, String>>
    val isInAd: Boolean
    val isLooping: Boolean
    val isPlaying: Boolean

    fun mediaChangedObservable(): Observable<Media>
    fun mediaStartedSingle(): Single<Media>
    fun metadataObservable(): Observable<Metadata>

    fun pause()

    /**
     * This has a throwing default like the track streams, so callers should expect
     * NotImplementedError from players that do not provide it.
     */
    fun playbackStatusObservable(): Observable<PlaybackStatus> {
        throw NotImplementedError("Method added to Novacorps Player in v2.20.0 not implemented.")
    }

    /**
     * Takes a set of positions to watch and emits Int values. The unit and ordering rules are left
     * to the implementation.
     */
    fun positionBoundaryCrossedObservable(positions: IntArray): Observable<Int>
    fun positionUpdatedObservable(): Observable<Int>

    /**
     * Returns the player in a Single, so a decorator can substitute itself as the prepared
     * instance.
     */
    fun prepare(): Single<MediaPlayer>
    fun release()
    fun reset()

    fun seekObservable(): Observable<MediaPlayer>
    fun seekTo(millis: Int)
    fun seekToSingle(millis: Int): Single<MediaPlayer>

    /**
     * Both track selectors take an index and throw by default. Implementers decide how
     * out-of-range indices are handled.
     */
    fun selectAudioTrackSingle(index: Int): Single<Int> {
        throw NotImplementedError("Method added to Novacorp Player in v2.14.0 not implemented.")
    }

    fun selectTextTrackSingle(index: Int): Single<Int> {
        throw NotImplementedError("Method added to Novacorp Player in v2.14.0 not implemented.")
    }

    fun setCaptionLayout(view: View?)
    fun setCaptionPreviewText(start: Int, end: Int, text: String?)

    fun setCaptionStyle(style: CaptionStyle)
    fun setCaptionsEnabled(enabled: Boolean)
    fun setDisplay(holder: SurfaceHolder?)
    fun setLooping(looping: Boolean)
    fun setScreenOnWhilePlaying(screenOn: Boolean)
    fun setStreamQuality(quality: Int)
    fun setVideoScalingMode(mode: Int)
    fun setVolume(left: Float, right: Float)

    fun stallingObservable(): Observable<StallingEvent>
    fun start()

    fun startAt(position: Int, autoPlay: Boolean)
    fun stop()

    fun streamQualityObservable(bitrateUnit: BitrateUnit): Observable<Long>
    /**
     * Same throwing default as audioTrackChangedObservable, so track-change listeners must be
     * guarded together.
     */
    fun textTrackChangedObservable(): Observable<Int> {
        throw NotImplementedError("Method added to Novacorp in v2.6.0 not implemented.")
    }

    fun videoSizeChangedObservable(): Observable<Pair<Int, Int>>
}
