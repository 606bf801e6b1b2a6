/*
 * Declares the contract for a media player whose asynchronous results are exposed through RxJava
 * types. Callers configure a data source, captions and a display, and prepare returns a Single of
 * the player. start, pause, stop and seeks drive playback, while reset and release end its use.
 * Completion, buffering, errors, seeks, stalls and track changes each arrive on a separate
 * Observable. Many later members have default bodies that throw NotImplementedError, so an
 * implementation compiles without them but fails when one of them is called.
 */
package com.evtetec.datg.walkman

import android.view.SurfaceHolder
import android.view.View
import com.evtetec.datg.walkman.model.AudioTrack
import com.evtetec.datg.walkman.model.BufferedInfo
import com.evtetec.datg.walkman.model.CaptionStyle
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.PlaybackStatus
import com.evtetec.datg.walkman.model.PrivFrameInfo
import com.evtetec.datg.walkman.model.StallingEvent
import com.evtetec.datg.walkman.model.TextTrack
import com.evtetec.datg.walkman.util.BitrateUnit
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.Single

interface Walkman {

    /**
     * The companion's preset maps have this same Any-to-Any type, so they can be passed here
     * directly.
     */
    fun setDataSource(url: String, properties: Map<Any, Any>? = null)

    fun setCaptionLayout(view: View)
    fun setCaptionsEnabled(enabled: Boolean)
    fun hasCaptions(): Boolean
    fun setCaptionStyle(style: CaptionStyle)
    fun setCaptionPreviewText(color: Int, alpha: Int, text: String)

    fun setVideoScalingMode(mode: Int)
    fun setVolume(leftVolume: Float, rightVolume: Float)
    fun setDisplay(holder: SurfaceHolder)
    /**
     * The default body does nothing, so implementations that have no use for display toggling need
     * not override it.
     */
    fun toggleDisplayUsage(enabled: Boolean) {}
    fun setScreenOnWhilePlaying(screenOn: Boolean)
    fun setLooping(looping: Boolean)
    fun isLooping(): Boolean

    /**
     * All three arguments default to null, so prepare() may be called with none of them.
     */
    fun prepare(mediaType: String? = null, sourceProvider: String? = null, drmType: String? = null): Single<Walkman>
    fun start()
    fun stop()
    fun pause()

    fun reset()
    fun release()

    fun getVideoWidth(): Int
    fun getVideoHeight(): Int
    fun isPlaying(): Boolean
    /**
     * Only this getter takes a TimeUnit, defaulting to milliseconds. getDuration takes none, so
     * its unit is left to the implementation.
     */
    fun getCurrentPosition(unit: TimeUnit = TimeUnit.MILLISECONDS): Int
    fun getDuration(): Int

    /**
     * accurate defaults to false. seekToSingle takes no such flag and returns a Single of the
     * player, while this call returns Unit.
     */
    fun seekTo(position: Int, accurate: Boolean = false)
    fun seekToSingle(position: Int): Single<Walkman>

    fun completionObservable(): Observable<Walkman>
    fun bufferingUpdateObservable(): Observable<Int>
    fun metadataObservable(): Observable<Metadata>
    fun privFrameInfoObservable(): Observable<PrivFrameInfo>
    fun seekObservable(): Observable<Walkman>
    fun videoSizeChangedObservable(): Observable<Pair<Int, Int>>
    fun errorObservable(): Observable<WalkmanException>
    fun infoObservable(): Observable<Pair<String, String>>
    fun stallingObservable(): Observable<StallingEvent>
    /**
     * These are expression-bodied defaults: calling one on an implementation that does not
     * override it throws NotImplementedError at runtime, not at compile time.
     */
    fun textTrackChangedObservable(): Observable<Int> = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun audioTrackChangedObservable(): Observable<Int> = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun availableTextTracksChangedObservable(): Observable<List<TextTrack>> = throw NotImplementedError("Method added to Walkman in v2.8.0 not implemented.")
    fun availableAudioTracksChangedObservable(): Observable<List<AudioTrack>> = throw NotImplementedError("Method added to Walkman in v2.8.0 not implemented.")
    fun playbackStatusObservable(): Observable<PlaybackStatus> = throw NotImplementedError("Method added to Walkman in v2.8.3 not implemented.")

    /**
     * Text and audio track queries, selectors and their Single variants share that throwing
     * default, so an implementation must override them together to offer track selection.
     */
    fun getTextTracks(): List<TextTrack> = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun getCurrentTextTrackPosition(): Int = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun selectTextTrack(index: Int): Unit = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun selectTextTrackSingle(index: Int): Single<Int> = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")

    fun getAudioTracks(): List<AudioTrack> = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun getCurrentAudioTrackPosition(): Int = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun selectAudioTrack(index: Int): Unit = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")
    fun selectAudioTrackSingle(index: Int) : Single<Int> = throw NotImplementedError("Method added to Walkman in v2.6.0 not implemented.")

    fun createDataSource(dataSourceInfo: DataSourceInfo): Unit = throw NotImplementedError("Method added to Walkman in v2.8.1 not implemented.")

    fun streamQualityObservable(unit: BitrateUnit): Observable<Long> = throw NotImplementedError("Method added to Walkman in v2.8.2 not implemented.")
    /**
     * Unlike streamQualityObservable, these two have no default body, so every implementation must
     * provide them.
     */
    fun getStreamQuality(): Int
    fun setStreamQuality(bitsPerSecond: Int)

    fun getBufferedInfo() : BufferedInfo = throw NotImplementedError("Method added to Walkman in v2.10.0 not implemented.")

    companion object {
        const val KEY_MEDIA_TYPE = "MediaType"
        const val KEY_SOURCE_PROVIDER = "SourceProvider"
        const val KEY_DRM_TYPE = "DrmType"
        const val KEY_DRM_LICENSE_URL = "DrmLicenseURL"
        const val DASH = "dash"
        const val HLS = "hls"
        const val WIDEVINE = "widevine"
        const val UPLYNK = "uplynk"
        const val MEDIA_ERROR_IO = -1004
        const val MEDIA_ERROR_UNSUPPORTED = -1010
        const val MEDIA_ERROR_TIMEOUT = -110
        const val DEFAULT_LICENSE_URL = "https://content.uplynk.com/wv"
        const val BITRATE_UNKNOWN = -1

        // These are MutableMap instances held once in the companion, unlike the const values
        // above. Every caller therefore shares the same map, and a put or remove by any caller
        // changes it for all later users.
        val UPLYNK_HLS: MutableMap<Any, Any> = mutableMapOf(
                KEY_MEDIA_TYPE to HLS,
                KEY_SOURCE_PROVIDER to UPLYNK
        )

        // Adds the DRM type and license URL keys to the media type and source provider keys, four
        // entries in all.
        val UPLYNK_WIDEVINE_DASH: MutableMap<Any, Any> = mutableMapOf(
                KEY_MEDIA_TYPE to DASH,
                KEY_SOURCE_PROVIDER to UPLYNK,
                KEY_DRM_TYPE to WIDEVINE,
                KEY_DRM_LICENSE_URL to DEFAULT_LICENSE_URL
        )
    }

}
