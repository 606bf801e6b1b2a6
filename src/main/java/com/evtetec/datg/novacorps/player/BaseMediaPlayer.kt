/*
 * Adapts a Walkman to the MediaPlayer interface, mostly by forwarding calls and properties
 * straight to it. Each Walkman event stream is shared once at construction, and streams whose
 * payload callers don't need are mapped to emit this wrapper instead. When a LanguageRepository is
 * given, prepare starts a subscription that picks default audio and text tracks, and the
 * track-selection methods write the user's picks back into the repository so the next prepare
 * reuses them. release disposes that subscription before releasing the Walkman.
 */
package com.evtetec.datg.novacorps.player

import android.view.SurfaceHolder
import android.view.View
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.novacorps.player.extension.plusAssign
import com.evtetec.datg.novacorps.player.model.Restriction
import com.evtetec.datg.novacorps.player.multilanguage.LanguageRepository
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.WalkmanException
import com.evtetec.datg.walkman.model.AudioTrack
import com.evtetec.datg.walkman.model.CaptionStyle
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.PlaybackStatus
import com.evtetec.datg.walkman.model.StallingEvent
import com.evtetec.datg.walkman.model.TextTrack
import com.evtetec.datg.walkman.util.BitrateUnit
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

abstract class BaseMediaPlayer constructor(
    private val player: Walkman,
    private val languageRepository: LanguageRepository? = null) : MediaPlayer {

    /**
     * share() multicasts: every getter returns this same instance, so all subscribers ride on one
     * upstream subscription while at least one of them is subscribed.
     */
    private val bufferingObservable = player.bufferingUpdateObservable().share()
    private val stallingObservable = player.stallingObservable().share()
    private val errorObservable = player.errorObservable().share()
    private val infoObservable = player.infoObservable().share()
    private val seekObservable = player.seekObservable().share()
    private val videoSizeObservable = player.videoSizeChangedObservable().share()
    private val completionObservable = player.completionObservable().share()
    private val metadataObservable = player.metadataObservable().share()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Polls the position every POSITION_UPDATE_FREQUENCY ms and emits only when it changes, so a
     * paused player produces no emissions. Because of share(), the timer starts on the first
     * subscription, stops when the last one disposes, and restarts on the next subscription.
     */
    private val positionObservable =
            Observable.interval(POSITION_UPDATE_FREQUENCY, TimeUnit.MILLISECONDS)
                    .map { getCurrentPosition() }.distinctUntilChanged().share()

    /**
     * Always an empty list; nothing here adds to it.
     */
    override val restrictions: List<Restriction> = listOf<Restriction>()

    override val videoWidth: Int
        get() = player.videoWidth

    override val videoHeight: Int
        get() = player.videoHeight

    override val currentAudioTrackPosition: Int
        get() = player.currentAudioTrackPosition

    override val currentTextTrackPosition: Int
        get() = player.currentTextTrackPosition

    override val textTracks: List<TextTrack>
        get() = player.textTracks

    override val isLooping: Boolean
        get() = player.isLooping

    override val isPlaying: Boolean
        get() = player.isPlaying

    /**
     * Replaces each Walkman seek event with this wrapper.
     */
    override fun seekObservable(): Observable<MediaPlayer> {
        return seekObservable.map { this }
    }

    override fun positionUpdatedObservable(): Observable<Int> {
        return positionObservable
    }

    override fun getCurrentPosition(timeUnit: TimeUnit): Int {
        return player.getCurrentPosition(timeUnit)
    }

    // Emits positions lying within one update interval of any of the given boundaries
    override fun positionBoundaryCrossedObservable(positions: IntArray): Observable<Int> {
        // A boundary matches when the polled position is at most 200 away. For example, with
        // boundary 5000, positions 4800 and 5200 pass but 5201 does not. Because polling is
        // coarse, one or two nearby ticks may pass for the same boundary. Every match is delayed
        // by 400 ms, and the result is shared.
        return positionUpdatedObservable()
                .filter { currentPosition ->
                    positions.any { Math.abs(currentPosition - it) <= POSITION_UPDATE_FREQUENCY }
                }
                .delay(POSITION_UPDATE_FREQUENCY * 2, TimeUnit.MILLISECONDS)
                .share()
    }

    override fun seekTo(msec: Int) {
        player.seekTo(msec)
    }

    override fun audioTrackChangedObservable(): Observable<Int> {
        return player.audioTrackChangedObservable()
    }

    override fun textTrackChangedObservable(): Observable<Int> {
        return player.textTrackChangedObservable()
    }

    override fun metadataObservable(): Observable<Metadata> {
        return metadataObservable
    }

    /**
     * The Single succeeds with this wrapper once the Walkman seek completes.
     */
    override fun seekToSingle(millis: Int): Single<MediaPlayer> {
        return player.seekToSingle(millis).map { this }
    }

    override fun prepare(): Single<MediaPlayer> {
        // With no repository there are no stored preferences, so the Walkman prepares with its own
        // defaults.
        if (languageRepository == null) {
            return player.prepare().map { this }
        } else {
            with(languageRepository) {
                // The auto-select subscription is made before prepare is called. Each prepare adds
                // another subscription to compositeDisposable, and only release clears them.
                initPlayerSubscribers(player)
                // Passes the selections saved by earlier selectAudioTrackSingle or
                // selectTextTrackSingle calls as preferences for this preparation.
                return player.prepare(userSelectedAudio, userSelectedSubtitle, userSelectedMimeType).map { this@BaseMediaPlayer }
            }
        }
    }

    override fun streamQualityObservable(bitrateUnit: BitrateUnit): Observable<Long> {
        return player.streamQualityObservable(bitrateUnit)
    }

    override fun selectAudioTrackSingle(position: Int): Single<Int> {
        // Runs only after the Walkman reports the selected index. A negative index leaves the
        // repository untouched, and so does a null repository.
        return player.selectAudioTrackSingle(position).doOnSuccess {
            if (languageRepository != null && it >= 0) {
                val selectedAudioTrack = player.audioTracks.get(it)

                languageRepository.userSelectedAudio = selectedAudioTrack.language
                languageRepository.userSelectedAudioName = selectedAudioTrack.name

                // Also records the current subtitle so the repository holds the pair as it now
                // plays. When no text track is selected (-1), the stored subtitle preference is
                // kept.
                val currentTextTrackPosition = player.currentTextTrackPosition
                if (currentTextTrackPosition >= 0) {
                    val currentTextTrack = player.textTracks.get(currentTextTrackPosition)
                    languageRepository.userSelectedSubtitle = currentTextTrack.language
                    languageRepository.userSelectedMimeType = currentTextTrack.mimeType
                }
            }
        }
    }

    override fun selectTextTrackSingle(position: Int): Single<Int> {
        // Mirrors selectAudioTrackSingle: saves the chosen subtitle, then snapshots the current
        // audio track if one is selected.
        return player.selectTextTrackSingle(position).doOnSuccess {
            if (languageRepository != null && it >= 0) {
                val selectedTextTrack = player.textTracks.get(it)

                languageRepository.userSelectedSubtitle = selectedTextTrack.language
                languageRepository.userSelectedMimeType = selectedTextTrack.mimeType

                val currentAudioTrackPosition = player.currentAudioTrackPosition
                if (currentAudioTrackPosition >= 0) {
                    val currentAudioTrack = player.audioTracks.get(currentAudioTrackPosition)
                    languageRepository.userSelectedAudio = currentAudioTrack.language
                    languageRepository.userSelectedAudioName = currentAudioTrack.name
                }
            }
        }
    }

    override fun setCaptionsEnabled(enabled: Boolean) {
        player.setCaptionsEnabled(enabled)
    }

    override fun setCaptionLayout(captionSubtitlesLayout: View?) {
        player.setCaptionLayout(captionSubtitlesLayout)
    }

    override fun setCaptionStyle(style: CaptionStyle) {
        player.setCaptionStyle(style)
    }

    override fun setCaptionPreviewText(displayWidth: Int, displayHeight: Int, captionPreviewText: String?) {
        player.setCaptionPreviewText(displayWidth, displayHeight, captionPreviewText)
    }

    override fun getStreamQuality(): Int {
        return player.getStreamQuality()
    }

    override fun setStreamQuality(preset: Int) {
        player.setStreamQuality(preset)
    }

    /**
     * Returns the shared instance created at construction, so repeated calls don't add upstream
     * subscriptions.
     */
    override fun bufferingUpdateObservable(): Observable<Int> {
        return bufferingObservable
    }

    override fun stallingObservable(): Observable<StallingEvent> {
        return stallingObservable
    }

    override fun videoSizeChangedObservable(): Observable<Pair<Int, Int>> {
        return videoSizeObservable
    }

    override fun errorObservable(): Observable<WalkmanException> {
        return errorObservable
    }

    override fun infoObservable(): Observable<Pair<String, String>> {
        return infoObservable
    }

    override fun setDisplay(surfaceHolder: SurfaceHolder?) {
        player.setDisplay(surfaceHolder)
    }

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        player.setScreenOnWhilePlaying(screenOn)
    }

    override fun start() {
        player.start()
    }

    override fun pause() {
        player.pause()
    }

    override fun stop() {
        player.stop()
    }

    /**
     * Replaces each completion event with this wrapper.
     */
    override fun completionObservable(): Observable<MediaPlayer> {
        return completionObservable.map { this }
    }

    override fun getDuration(): Int {
        return player.duration
    }

    override fun playbackStatusObservable(): Observable<PlaybackStatus> {
        return player.playbackStatusObservable()
    }

    override fun reset() {
        player.reset()
    }

    override fun setLooping(looping: Boolean) {
        player.setLooping(looping)
    }

    override fun setVolume(left: Float, right: Float) {
        player.setVolume(left, right)
    }

    override fun setVideoScalingMode(videoScalingMode: Int) {
        player.setVideoScalingMode(videoScalingMode)
    }

    override fun release() {
        // Disposes the auto-select subscription first, so a late track-list change cannot call
        // selectAudioTrack or selectTextTrack on a released player. clear() leaves the container
        // reusable.
        compositeDisposable.clear()
        player.release()
    }

    override fun getAudioTracks(): List<AudioTrack> {
        return player.audioTracks
    }

    // Applies the repository's default audio and text tracks whenever the available tracks change
    private fun initPlayerSubscribers(walkman: Walkman) {
        // combineLatest waits until both track lists have emitted once, then emits the latest pair
        // whenever either list changes. For example, if audio emits A1 and then text emits T1, the
        // pair is (A1, T1); if audio later emits A2, the pair is (A2, T1). The repository may
        // return null for either position, which skips that selection.
        languageRepository?.let { repository ->
            compositeDisposable += Observable.combineLatest(walkman.availableAudioTracksChangedObservable(),
                    walkman.availableTextTracksChangedObservable(),
                    BiFunction<List<AudioTrack>, List<TextTrack>, Pair<List<AudioTrack>, List<TextTrack>>> { availableAudioTracks, availableTextTracks -> Pair(availableAudioTracks, availableTextTracks) })
                    .subscribe({ tracksPair: Pair<List<AudioTrack>, List<TextTrack>> ->
                        val (audioPosition, textPosition) = repository.getDefaultAudioAndTextPosition(tracksPair.first, tracksPair.second)
                        if (audioPosition != null) {
                            walkman.selectAudioTrack(audioPosition)
                        }
                        if (textPosition != null) {
                            walkman.selectTextTrack(textPosition)
                        }
                    }, {
                        // After an error, combineLatest terminates, so no more automatic selection
                        // happens until another prepare subscribes again.
                        Groot.error(TAG, "Error observing to audio and text availability: $it")
                    })
        }
    }

    companion object {
        private const val TAG = "BaseMediaPlayer"

        /**
         * Milliseconds between position polls. It also sets the match tolerance and half the delay
         * in positionBoundaryCrossedObservable.
         */
        const val POSITION_UPDATE_FREQUENCY = 200L
    }
}
