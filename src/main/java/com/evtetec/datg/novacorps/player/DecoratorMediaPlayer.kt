/*
 * Passes each MediaPlayer member through to a wrapped player, so a subclass overrides only the
 * calls whose behaviour it changes. Property reads, setters and most streams go straight through,
 * so state and events always come live from the inner player. The four results that carry a
 * MediaPlayer (completion, prepare, seek and seekToSingle) are mapped to emit the decorator
 * itself. A subscriber that acts on the emitted player therefore stays inside the decoration. The
 * wrapped player is private, so a subclass can reach it only through super calls.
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
 * Abstract although it declares no abstract members, so it can only be used through a subclass;
 * the wrapped player is fixed at construction and shared by every forwarded call.
 */
abstract class DecoratorMediaPlayer(private val mediaPlayer: MediaPlayer): MediaPlayer {
    /**
     * This forwards to the inner player's own override when there is one. If the inner player
     * relies on the interface default, the call throws NotImplementedError here as well.
     */
    override fun audioTrackChangedObservable(): Observable<Int> = mediaPlayer.audioTrackChangedObservable()

    override fun authorizationUpdatedObservable(): Observable<PlayManifest> = mediaPlayer.authorizationUpdatedObservable()

    override fun bufferingUpdateObservable(): Observable<Int> = mediaPlayer.bufferingUpdateObservable()

    override fun canPause(): Boolean = mediaPlayer.canPause()

    /**
     * Each inner completion emission is replaced by this decorator, so listeners get the outer
     * object rather than the wrapped one.
     */
    override fun completionObservable(): Observable<MediaPlayer> = mediaPlayer.completionObservable().map { this }

    override fun contentChangedObservable(): Observable<Metadata> = mediaPlayer.contentChangedObservable()

    override fun errorObservable(): Observable<WalkmanException> = mediaPlayer.errorObservable()

    /**
     * Like every property below, this getter reads the inner value on each access and caches
     * nothing, so the result follows the inner player's current state.
     */
    override val adEvent: AdEvent
        get() = mediaPlayer.adEvent

    override val ads: Ads
        get() = mediaPlayer.ads

    override val audioTracks: List<AudioTrack>
        get() = mediaPlayer.audioTracks

    override val concurrencyMonitoringData: ConcurrencyMonitoringData
        get() = mediaPlayer.concurrencyMonitoringData

    override val currentAudioTrackPosition: Int
        get() = mediaPlayer.currentAudioTrackPosition

    /**
     * An override may not redeclare a default argument; callers that omit timeUnit still get the
     * MILLISECONDS default inherited from MediaPlayer.
     */
    override fun getCurrentPosition(timeUnit: TimeUnit): Int = mediaPlayer.getCurrentPosition(timeUnit)

    override val currentTextTrackPosition: Int
        get() = mediaPlayer.currentTextTrackPosition

    override val duration: Int
        get() = mediaPlayer.duration

    override val restrictions: List<Restriction>
        get() = mediaPlayer.restrictions

    override val streamQuality: Int
        get() = mediaPlayer.streamQuality

    override val textTracks: List<TextTrack>
        get() = mediaPlayer.textTracks

    /**
     * Callers that leave out metadata pass the inherited null default, which reaches the inner
     * player unchanged.
     */
    override fun getThumbnailUrlForTime(time: Int, metadata: Metadata?): String = mediaPlayer.getThumbnailUrlForTime(time, metadata)

    override val videoEvent: VideoEvent
        get() = mediaPlayer.videoEvent

    override val videoHeight: Int
        get() = mediaPlayer.videoHeight

    override val videoWidth: Int
        get() = mediaPlayer.videoWidth

    override fun infoObservable(): Observable<Pair<String, String>> = mediaPlayer.infoObservable()

    override val isInAd: Boolean
        get() = mediaPlayer.isInAd

    override val isLooping: Boolean
        get() = mediaPlayer.isLooping

    override val isPlaying: Boolean
        get() = mediaPlayer.isPlaying

    override fun mediaChangedObservable(): Observable<Media> = mediaPlayer.mediaChangedObservable()

    override fun mediaStartedSingle(): Single<Media> = mediaPlayer.mediaStartedSingle()

    override fun metadataObservable(): Observable<Metadata> = mediaPlayer.metadataObservable()

    override fun pause() {
        mediaPlayer.pause()
    }

    override fun playbackStatusObservable(): Observable<PlaybackStatus> = mediaPlayer.playbackStatusObservable()

    /**
     * The positions array is handed over as is; the decorator neither copies nor checks it.
     */
    override fun positionBoundaryCrossedObservable(positions: IntArray): Observable<Int> = mediaPlayer.positionBoundaryCrossedObservable(positions)

    override fun positionUpdatedObservable(): Observable<Int> = mediaPlayer.positionUpdatedObservable()

    /**
     * Mapping to this means a caller that chains calls on the prepared player keeps going through
     * the decorator's overrides.
     */
    override fun prepare(): Single<MediaPlayer> = mediaPlayer.prepare().map { this }

    /**
     * Only forwards, so any cleanup a subclass adds must happen in its own override before or
     * after calling super.
     */
    override fun release() {
        mediaPlayer.release()
    }

    override fun reset() {
        mediaPlayer.reset()
    }

    /**
     * Remapped for the same reason as completion: seek listeners receive the decorator.
     */
    override fun seekObservable(): Observable<MediaPlayer> = mediaPlayer.seekObservable().map{ this }

    override fun seekTo(millis: Int) {
        mediaPlayer.seekTo(millis)
    }

    /**
     * Only the emitted player is swapped for this. Timing and errors come from the inner Single.
     */
    override fun seekToSingle(millis: Int): Single<MediaPlayer> = mediaPlayer.seekToSingle(millis).map { this }

    /**
     * Both track selectors return the inner player's Int result unchanged; it is not mapped to the
     * decorator.
     */
    override fun selectAudioTrackSingle(index: Int): Single<Int> = mediaPlayer.selectAudioTrackSingle(index)

    override fun selectTextTrackSingle(index: Int): Single<Int> = mediaPlayer.selectTextTrackSingle(index)

    /**
     * A null view is passed through as is. The same holds for the nullable text and holder in the
     * setters below.
     */
    override fun setCaptionLayout(view: View?) {
        mediaPlayer.setCaptionLayout(view)
    }

    override fun setCaptionPreviewText(start: Int, end: Int, text: String?) {
        mediaPlayer.setCaptionPreviewText(start, end, text)
    }

    override fun setCaptionStyle(style: CaptionStyle) {
        mediaPlayer.setCaptionStyle(style)
    }

    override fun setCaptionsEnabled(enabled: Boolean) {
        mediaPlayer.setCaptionsEnabled(enabled)
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        mediaPlayer.setDisplay(holder)
    }

    override fun setLooping(looping: Boolean) {
        mediaPlayer.setLooping(looping)
    }

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn)
    }

    override fun setStreamQuality(quality: Int) {
        mediaPlayer.setStreamQuality(quality)
    }

    override fun setVideoScalingMode(mode: Int) {
        mediaPlayer.setVideoScalingMode(mode)
    }

    override fun setVolume(left: Float, right: Float) {
        mediaPlayer.setVolume(left, right)
    }

    override fun stallingObservable(): Observable<StallingEvent> = mediaPlayer.stallingObservable()

    override fun start() {
        mediaPlayer.start()
    }

    /**
     * Position and autoPlay are forwarded without range or unit checks.
     */
    override fun startAt(position: Int, autoPlay: Boolean) {
        mediaPlayer.startAt(position, autoPlay)
    }

    override fun stop() {
        mediaPlayer.stop()
    }

    override fun streamQualityObservable(bitrateUnit: BitrateUnit): Observable<Long> = mediaPlayer.streamQualityObservable(bitrateUnit)

    override fun textTrackChangedObservable(): Observable<Int> = mediaPlayer.textTrackChangedObservable()

    /**
     * Width and height come as the inner player's Pair, with no swap or scaling.
     */
    override fun videoSizeChangedObservable(): Observable<Pair<Int, Int>> = mediaPlayer.videoSizeChangedObservable()
}
