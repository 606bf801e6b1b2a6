/*
 * Builds ExoPlayer media sources for HLS and DASH streams and adapts position, seek and text-track
 * handling to them. createDataSource and setDataSource pick the source type from the "MediaType"
 * property, with HLS as the fallback. Before building the source they switch the ID3 frame source
 * if the path needs a different kind, and afterwards they pass the result to setMediaSource. DASH
 * sources get a Widevine session manager. Its license errors and expired keys reach emitError, the
 * latter through KeyStatusChangeListener, which calls back into this player. release frees that
 * session manager after the base player is released.
 */
package com.evtetec.datg.walkman.exoplayer.players

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.walkman.exoplayer.ReactiveDrmEventListener
import com.evtetec.datg.walkman.exoplayer.id3frame.Id3FrameSource
import com.evtetec.datg.walkman.exoplayer.id3frame.factory.Id3FrameSourceFactory
import com.evtetec.datg.walkman.exoplayer.id3frame.factory.OverrideId3FrameSourceFactory
import com.evtetec.datg.walkman.exoplayer.model.Track
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.TextTrack
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.concurrent.TimeUnit

/**
 * When shouldCreateDefaultHlsCcTrack is false, filterTextTracks drops the flagged caption track
 * that has no language; otherwise every text track passes through.
 */
internal class AdaptiveStreamingExoPlayer(
    context: Context,
    id3FrameSource: Id3FrameSource,
    id3FrameSourceFactory: Id3FrameSourceFactory = OverrideId3FrameSourceFactory(id3FrameSource),
    private val shouldCreateDefaultHlsCcTrack: Boolean = true
) : BaseExoPlayer(context, id3FrameSource, id3FrameSourceFactory) {

    /**
     * Reused as the output buffer for getPeriod on every position update, so no Period is
     * allocated per call.
     */
    private val timelinePeriod = Timeline.Period()
    /**
     * Set only when a DASH source is built; for HLS it stays null and release has nothing to free.
     */
    private var drmSessionManager: DrmSessionManager? = null
    private var drmEventDispatcher: DrmSessionEventListener.EventDispatcher? = null

    /**
     * Creates a Widevine-protected DASH source whose licenses are fetched over HTTP from
     * licenseUrl with the default user agent. Each call replaces drmSessionManager and
     * drmEventDispatcher.
     */
    private fun createDashMediaSource(assetPath: String?, licenseUrl: String): DashMediaSource {
        val drmCallback = HttpMediaDrmCallback(
            licenseUrl, false, DefaultHttpDataSource.Factory().setUserAgent(Rocket.defaultUserAgent)
        )

        // Reports expired DRM keys as player errors
        val mediaDrmProvider = ExoMediaDrm.Provider { uuid ->
            FrameworkMediaDrm.newInstance(uuid).apply {
                setOnKeyStatusChangeListener(KeyStatusChangeListener(this@AdaptiveStreamingExoPlayer))
            }
        }
        // Uses multi-session mode and also opens DRM sessions for clear video and audio tracks.
        // Clear samples may play before their keys arrive.
        drmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, mediaDrmProvider)
            .setMultiSession(true)
            .setUseDrmSessionsForClearContent(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
            .setPlayClearSamplesWithoutKeys(true)
            .build(drmCallback)

        // Runs the base handling first, then maps the session manager error with translateError
        // and emits it as a player error.
        val drmLicenseError = object : ReactiveDrmEventListener() {
            override fun onDrmSessionManagerError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, error: Exception) {
                super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
                emitError(translateError(error))
            }
        }
        drmEventDispatcher =
            DrmSessionEventListener.EventDispatcher().apply {
                // Listener callbacks are delivered on the main looper.
                addEventListener(Handler(context.mainLooper), drmLicenseError)
            }

        val useDrmSessionForClearContent = Format.Builder().setDrmInitData(DrmInitData()).build()

        return DashMediaSource.Factory(
            DefaultDashChunkSource.Factory(dataSourceFactory),
            dataSourceFactory
        )
            .setDrmSessionManagerProvider {
                    // The provider reads the field when the factory asks for it. If the field is
                    // null, it falls back to a manager that rejects DRM content.
                    drmSessionManager ?: DrmSessionManager.DRM_UNSUPPORTED
            }
            .createMediaSource(MediaItem.fromUri(Uri.parse(assetPath))).apply {
                addEventListener(handler, adaptiveMediaSourceEventListener)
                // The source hands its DRM listeners to the sessions it acquires, so license
                // errors reach drmLicenseError.
                addDrmEventListener(Handler(context.mainLooper), drmLicenseError)
            }
    }

    /**
     * HLS sources use the shared data source factory, and no DRM session manager is set here.
     */
    private fun createHlsMediaSource(assetPath: String?): HlsMediaSource {
        return HlsMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(assetPath))).apply {
                addEventListener(handler, adaptiveMediaSourceEventListener)
            }
    }

    /**
     * Wraps an external subtitle file as a single-sample source with unknown duration, marked as
     * the default selection; a null MIME type becomes an empty string.
     */
    private fun createSubtitleDataSource(assetPath: String?, track: TextTrack):
            SingleSampleMediaSource {
        val mediaItemSubtitle = MediaItem.Subtitle(
            Uri.parse(assetPath), track.mimeType ?: "", track.language, C.SELECTION_FLAG_DEFAULT
        )
        return SingleSampleMediaSource.Factory(dataSourceFactory)
            .createMediaSource(mediaItemSubtitle, C.TIME_UNSET)
    }

    /**
     * Reads the "DrmLicenseURL" property as a string; a missing, null or blank value falls back to
     * a fixed default license URL.
     */
    private fun getDrmLicenseUrl(propertyMap: Map<Any, Any>?): String {
        val licenseUrl = propertyMap?.get("DrmLicenseURL")?.toString()

        return licenseUrl.takeIf { !it.isNullOrBlank() } ?: "https://content.uplynk.com/wv"
    }

    /**
     * Only the class of the chosen source is compared. A new instance of the same class is dropped
     * and the current subscriptions stay, while a class change sets up the disposables again for
     * the new source.
     */
    private fun selectId3FrameSource(assetPath: String) {
        val newId3FrameSource = id3FrameSourceFactory.selectId3FrameSource(assetPath)
        if (newId3FrameSource::class.java != id3FrameSource::class.java) {
            id3FrameSource = newId3FrameSource
            setUpId3FrameSourceDisposables()
        }
    }

    override fun createDataSource(dataSourceInfo: DataSourceInfo) {
        // Stored first so translateCurrentPlayerPosition can later read the "MediaType" property.
        this.dataSourceInfo = dataSourceInfo
        setDataSource(dataSourceInfo.assetPath)
        selectId3FrameSource(dataSourceInfo.assetPath)
        var mediaSource = when (dataSourceInfo.propertyMap?.get("MediaType")) {
            "hls" -> createHlsMediaSource(dataSourceInfo.assetPath)
            "dash" -> createDashMediaSource(
                dataSourceInfo.assetPath,
                getDrmLicenseUrl(dataSourceInfo.propertyMap)
            )
            else -> createHlsMediaSource(dataSourceInfo.assetPath)
        }
        // Add external subtitle only for HLS sources
        if (mediaSource is HlsMediaSource) {
            // The merged source plays the stream and the side-loaded subtitle together; DASH
            // sources ignore externalSubtitle.
            dataSourceInfo.externalSubtitle?.let { externalSubtitle ->
                val subtitleSource = createSubtitleDataSource(externalSubtitle.path, externalSubtitle.track)
                mediaSource = MergingMediaSource(mediaSource, subtitleSource)
            }
        }
        setMediaSource(mediaSource)
    }

    override fun translateCurrentPlayerPosition(position: Long) {
        // For live HLS, make the position relative to the initial playhead offset and the current window
        if (player.isCurrentWindowDynamic) {
            val mediaType = dataSourceInfo?.propertyMap?.get("MediaType")
            if ("hls" == mediaType) {
                val adjustedPosition = position - initialPlayheadOffset
                player.currentTimeline.takeIf { !it.isEmpty }?.apply {
                    val windowPositionMs = getPeriod(player.currentPeriodIndex, timelinePeriod).positionInWindowMs
                    setCurrentPlayerPosition(adjustedPosition - windowPositionMs)
                } ?: setCurrentPlayerPosition(adjustedPosition)
            } else {
                setCurrentPlayerPosition(position)
            }
        } else {
            setCurrentPlayerPosition(position)
        }
    }

    override fun filterTextTracks(tracks: List<Pair<Track, TextTrack>>): List<Pair<Track, TextTrack>> {
        return if (!shouldCreateDefaultHlsCcTrack) {
            // Skip the default HLS CC track: flag 0x2000 in its number and no language
            tracks.filter { pair ->
                val keepTrack = pair.second.nameTrack?.removePrefix("1/")?.toIntOrNull()?.and(0x2000) !=
                    0x2000 || pair.second.language != null
                keepTrack
            }
        } else {
            tracks
        }
    }

    override fun handleSeekTo(position: Int, seekDirectly: Boolean) {
        // Before playback has started, the first metadata after the seek is marked to be skipped.
        if (!isStarted) setSkipFirstMetadata(true)
        if (seekDirectly)
            player.seekTo(position.toLong())
        else {
            // Snaps to the start of the last HLS segment at or before position: segments starting
            // at 0, 6000 and 12000 ms turn a seek to 9000 into 6000. Without an HLS manifest or a
            // matching segment, it seeks to position itself.
            val seekPosition = (player.currentManifest as? HlsManifest)?.mediaPlaylist?.segments?.let { segments ->
                segments.map { TimeUnit.MICROSECONDS.toMillis(it.relativeStartTimeUs) }.lastOrNull { position >= it }
            } ?: position.toLong()
            player.seekTo(seekPosition)
        }
    }

    override fun release() {
        // The base player is released first; a failure while freeing the DRM session manager is
        // logged, not rethrown.
        super.release()
        try {
            drmSessionManager?.release()
        } catch (e: Exception) {
            Groot.error(TAG, "Error closing DRM session", e)
        }
    }

    /**
     * Makes the same type choice as createDataSource, but dataSourceInfo is not updated and no
     * external subtitle is merged.
     */
    override fun setDataSource(path: String, properties: Map<Any, Any>?) {
        setDataSource(path)
        selectId3FrameSource(path)
        val mediaSource = if (properties != null && properties.containsKey("MediaType")) {
            val mediaType = properties["MediaType"]
            if ("hls" == mediaType) {
                createHlsMediaSource(path)
            } else if ("dash" == mediaType) {
                createDashMediaSource(path, getDrmLicenseUrl(properties))
            } else {
                createHlsMediaSource(path)
            }
        } else {
            createHlsMediaSource(path)
        }
        setMediaSource(mediaSource)
    }

    companion object {
        private const val TAG = "AdaptiveStreamingExoPlayer"
        private const val MEDIA_DRM_SECURITY_LEVEL_PROPERTY_KEY = "securityLevel"
        private const val MEDIA_DRM_SECURITY_LEVEL_L3 = "L3"
        private const val MAX_PID_PLUS_ONE = 0x1FFF + 1
    }
}
