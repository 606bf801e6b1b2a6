/*
 * Wraps a SimpleExoPlayer behind the Walkman interface, turning player callbacks into RxJava
 * streams and exposing track, caption, surface and playback controls. prepare() first registers
 * the player listeners and the internal subscriptions, then prepares the media source built by
 * setDataSource and waits for the first READY state or an error, retrying once when only an
 * external subtitle failed to load. Those subscriptions keep shared state up to date, such as the
 * track lists, playback state, buffering flag and polled position, which the getters and select
 * methods read back. ID3 metadata arrives through a MetadataOutput, is handed to id3FrameSource,
 * and comes back from it into subjects that callers observe. release() disposes the subscriptions,
 * removes the listeners and releases the player.
 */
package com.evtetec.datg.walkman.exoplayer.players

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.View
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.rocket.Rocket
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.WalkmanException
import com.evtetec.datg.walkman.exoplayer.ReactiveAdaptiveMediaSourceEventListener
import com.evtetec.datg.walkman.exoplayer.ReactiveEventListener
import com.evtetec.datg.walkman.exoplayer.ReactiveVideoListener
import com.evtetec.datg.walkman.exoplayer.id3frame.Id3FrameSource
import com.evtetec.datg.walkman.exoplayer.id3frame.factory.Id3FrameSourceFactory
import com.evtetec.datg.walkman.exoplayer.id3frame.factory.OverrideId3FrameSourceFactory
import com.evtetec.datg.walkman.exoplayer.model.Track
import com.evtetec.datg.walkman.model.AudioTrack
import com.evtetec.datg.walkman.model.BufferedInfo
import com.evtetec.datg.walkman.model.CaptionStyle
import com.evtetec.datg.walkman.model.DataSourceInfo
import com.evtetec.datg.walkman.model.Metadata
import com.evtetec.datg.walkman.model.OffTextTrack
import com.evtetec.datg.walkman.model.PlaybackStatus
import com.evtetec.datg.walkman.model.PrivFrameInfo
import com.evtetec.datg.walkman.model.StallingEvent
import com.evtetec.datg.walkman.model.TextTrack
import com.evtetec.datg.walkman.util.BitrateUnit
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Player.STATE_BUFFERING
import com.google.android.exoplayer2.Player.STATE_ENDED
import com.google.android.exoplayer2.Player.STATE_IDLE
import com.google.android.exoplayer2.Player.STATE_READY
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.id3.Id3Decoder
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.CaptionStyleCompat
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subclasses can adjust position reporting, seeking and text-track filtering through the open
 * methods near the end, and they can read the protected player, media source and data source
 * state. The default id3FrameSourceFactory is built from the id3FrameSource that is passed in.
 */
@SuppressWarnings("TooManyFunctions")
open class BaseExoPlayer(
    protected val context: Context,
    protected var id3FrameSource: Id3FrameSource,
    protected val id3FrameSourceFactory: Id3FrameSourceFactory = OverrideId3FrameSourceFactory(id3FrameSource)
) : Walkman {

    // region constants and properties and such
    companion object {
        private const val TAG = "BaseExoPlayer"
        /**
         * Limit used by shouldRetryMediaSourcePreparation. RxJava counts retries from 1, so the
         * first failure may be retried and the second one is passed on.
         */
        private const val MAX_MEDIA_SOURCE_PREPARATION_RETRIES = 1
        /**
         * Matches index 0, where prepareTextTracks always puts the OffTextTrack entry.
         */
        const val offTrackPosition = 0

        /**
         * Maps a player or DRM exception to a WalkmanException tagged with the WALKMAN component
         * and the PLAYBACK element, keeping the original as the cause. Any ExoPlaybackException
         * type or exception class not matched here falls into the generic Media Error Unknown case
         * with ErrorCode.DEFAULT. For example, an ExoPlaybackException of TYPE_RENDERER becomes
         * Renderer error with ErrorCode.RENDERER_ERROR.
         */
        internal fun translateError(exception: Exception) = when (exception) {
            is ExoPlaybackException -> when (exception.type) {
                ExoPlaybackException.TYPE_SOURCE -> WalkmanException(
                    "Source error",
                    exception,
                    -1004,
                    -1,
                    Component.WALKMAN,
                    Element.PLAYBACK,
                    ErrorCode.IO
                )
                ExoPlaybackException.TYPE_RENDERER -> WalkmanException(
                    "Renderer error",
                    exception,
                    1,
                    -1,
                    Component.WALKMAN,
                    Element.PLAYBACK,
                    ErrorCode.RENDERER_ERROR
                )
                ExoPlaybackException.TYPE_UNEXPECTED -> WalkmanException(
                    "Unexpected error",
                    exception,
                    1,
                    -1,
                    Component.WALKMAN,
                    Element.PLAYBACK,
                    ErrorCode.DEFAULT
                )
                else -> WalkmanException(
                    "Media Error Unknown",
                    exception,
                    -1,
                    1,
                    Component.WALKMAN,
                    Element.PLAYBACK,
                    ErrorCode.DEFAULT
                )
            }
            is UnsupportedDrmException -> WalkmanException(
                "DRM Error",
                exception,
                -1,
                1,
                Component.WALKMAN,
                Element.PLAYBACK,
                ErrorCode.DRM
            )
            else -> WalkmanException(
                "Media Error Unknown",
                exception,
                -1,
                1,
                Component.WALKMAN,
                Element.PLAYBACK,
                ErrorCode.DEFAULT
            )
        }
    }

    /**
     * Last polled player position in milliseconds. translateCurrentPlayerPosition writes it on
     * each 100 ms tick where the value changed, and getCurrentPosition reads it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected var currentPlayerPosition: Long = 0L

    /**
     * Path passed to the most recent setDataSource call.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected var dataSource: String? = null
    /**
     * Player position right after preparation succeeds, recorded in prepare().
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected var initialPlayheadOffset: Long = 0L
    /**
     * Becomes true on the first start(). Until then, setDisplay only stores the surface holder and
     * does not hand it to the player.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected var isStarted = false
    /**
     * Built by setDataSource. prepare() reads it, so a data source must be set first, or the
     * lateinit access throws.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected lateinit var mediaSource: MediaSource
    /**
     * When true, the metadata forwarding skips the first value replayed from id3FrameSource. The
     * flag is read when that forwarding subscribes, which happens after playback starts.
     */
    @Suppress("MemberVisibilityCanBePrivate", "PropertyName")
    protected var skipFirstMetadata = false
    /**
     * Kept so that a failed subtitle load can rebuild the data source from a copy that has no
     * external subtitle.
     */
    protected var dataSourceInfo: DataSourceInfo? = null

    /**
     * True once the text output reports a non-null cue list, even an empty one.
     */
    private var hasCaptions = false

    /**
     * Set on BUFFERING and cleared on READY, so the READY branch knows whether a stall just ended.
     */
    private var buffering = false
    private var captionsEnabled = false

    /**
     * Local copy of the player's playWhenReady. start and pause set it, and so does every state
     * change. isPlaying and the keep-screen-on logic read it.
     */
    private var playWhenReady = false
    private var captionStyle: CaptionStyle? = null
    private var infoDisposable: Disposable? = null
    private var privFrameInfoDisposable: Disposable? = null
    private var metadataDisposable: Disposable? = null
    private var metadataConnectionDisposable: Disposable? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var preferredAudioLanguage: String? = null
    private var preferredTextLanguage: String? = null
    private var preferredTextMimeType: String? = null
    private var subtitleView: SubtitleView? = null
    /**
     * Duration in milliseconds, captured after preparation succeeds. getDuration returns it
     * without asking the player.
     */
    private var playerDuration: Int = 0

    /**
     * Receives this instance on the first READY state, and prepareMediaSource waits on it.
     */
    private val prepareSubject: PublishSubject<Walkman> = PublishSubject.create()
    private val bufferingSubject: PublishSubject<Int> = PublishSubject.create()
    private val errorSubject: PublishSubject<WalkmanException> = PublishSubject.create()
    private val seekSubject: PublishSubject<Walkman> = PublishSubject.create()
    /**
     * A BehaviorSubject, so each new subscriber gets the most recent status at once.
     */
    private val playbackStatusSubject: BehaviorSubject<PlaybackStatus> = BehaviorSubject.create()

    /**
     * hide() stops callers from casting back to the subject, and share() lets all subscribers use
     * one upstream subscription.
     */
    private val bufferingObservable: Observable<Int> =
        bufferingSubject.hide().share()
    private val errorObservable: Observable<WalkmanException> =
        errorSubject.hide().share()
    private val seekObservable: Observable<Walkman> = seekSubject
        .hide().share()

    private val textTrackSubject: PublishSubject<Int> = PublishSubject.create()
    private val audioTrackSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Because of distinctUntilChanged, repeated tracks-changed events that keep the same position
     * are emitted only once.
     */
    private val textTrackChangedObservable: Observable<Int> =
        textTrackSubject.hide().distinctUntilChanged().share()
    private val audioTrackChangedObservable: Observable<Int> =
        audioTrackSubject.hide().distinctUntilChanged().share()

    private val availableTextTrackSubject: PublishSubject<List<TextTrack>> = PublishSubject.create()
    private val availableAudioTrackSubject: PublishSubject<List<AudioTrack>> =
        PublishSubject.create()
    private val availableTextTrackObservable: Observable<List<TextTrack>> =
        availableTextTrackSubject.hide().distinctUntilChanged().share()
    private val availableAudioTrackObservable: Observable<List<AudioTrack>> =
        availableAudioTrackSubject.hide().distinctUntilChanged().share()

    /**
     * Replays the last width and height pair to each new subscriber.
     */
    private val videoSizeSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()
    private val completionSubject: PublishSubject<Walkman> = PublishSubject.create()
    private val stallingSubject: PublishSubject<StallingEvent> = PublishSubject.create()
    /**
     * Signals each start(). The metadata forwarding waits for the first signal that arrives after
     * it was set up.
     */
    private val playerStartedSubject: PublishSubject<Unit> = PublishSubject.create()
    private val bitrateInBpsSubject: PublishSubject<Long> = PublishSubject.create()

    private val videoSizeObservable: Observable<Pair<Int, Int>> =
        videoSizeSubject.hide().share()
    private val completionObservable: Observable<Walkman> =
        completionSubject.hide().share()
    private val stallingObservable: Observable<StallingEvent> =
        stallingSubject.hide().share()
    /**
     * Only actual bitrate changes reach subscribers.
     */
    private val bitrateInBpsObservable: Observable<Long> =
        bitrateInBpsSubject.hide().distinctUntilChanged().share()
    private val playbackStatusObservable: Observable<PlaybackStatus> =
        playbackStatusSubject.hide().share()

    /**
     * setUpId3FrameSourceDisposables fills it from id3FrameSource's metadata. An error or
     * completion forwarded from that source ends the subject for good, since a PublishSubject
     * accepts no values after a terminal event.
     */
    private val metadataConnectibleSubject: PublishSubject<Metadata> = PublishSubject.create()
    private val infoSubject: PublishSubject<Pair<String, String>> = PublishSubject.create()
    private val privFrameInfoSubject: PublishSubject<PrivFrameInfo> = PublishSubject.create()

    private val metadataConnectible: Observable<Metadata> =
        metadataConnectibleSubject.hide().share()
    private var infoObservable: Observable<Pair<String, String>> =
        infoSubject.hide().share()
    private var privFrameInfoObservable: Observable<PrivFrameInfo> =
        privFrameInfoSubject.hide().share()

    /**
     * Decodes the ID3 frames carried inside EventMessage entries of the metadata output.
     */
    private val id3Decoder = Id3Decoder()
    /**
     * The player, the data source factory and the stream quality methods all share this meter.
     * Bytes loaded through the factory therefore update the estimate that is reported.
     */
    private val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context)
    private val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
    /**
     * Holds the selection parameters. The select, enable and disable methods rebuild those
     * parameters, and every change goes through this selector.
     */
    private val trackSelector = DefaultTrackSelector(
        context,
        videoTrackSelectionFactory
    )
    /**
     * Last playback state seen by the state subscription. It is updated after each state is
     * handled, so the ENDED branch compares against the previous state.
     */
    private var currentPlaybackState: Int = STATE_IDLE

    /**
     * Main-thread handler on which the media source delivers its load events.
     */
    protected val handler: Handler = Handler(context.mainLooper)

    /**
     * Passed to ExtractorMediaSource.Factory in setDataSource. It uses the shared user agent and
     * bandwidth meter.
     */
    protected val dataSourceFactory: DefaultDataSourceFactory = DefaultDataSourceFactory(
        context,
        Rocket.defaultUserAgent,
        bandwidthMeter
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This block sees the
     * subjects above, including playerStartedSubject, already created, so it must stay below them.
     */
    init {
        setUpId3FrameSourceDisposables()
    }

    private var renderersFactory: DefaultRenderersFactory = DefaultRenderersFactory(context)

    /**
     * Built on the main looper with the shared bandwidth meter and track selector. The
     * wrong-thread check is turned off, so calls from other threads are not rejected with an
     * exception.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    protected var player: SimpleExoPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
        .setLooper(Looper.getMainLooper()).setBandwidthMeter(bandwidthMeter).setTrackSelector(trackSelector).build()
        .also { it.setThrowsWhenUsingWrongThread(false) }

    /**
     * Adapters that expose video and player events as observables. prepareSubscriptions subscribes
     * to them, and setupPlayerListeners registers them on the player.
     */
    private val videoListener = ReactiveVideoListener()
    private val eventListener = ReactiveEventListener()
    // Held as the listener types themselves, so that removal finds the instance that was added.
    private val metadataOutputListener = MetadataOutput { metadata ->
        metadata.run {
            // Each EventMessage entry is decoded as ID3 and only its first frame is kept; other
            // entries pass through unchanged. Anything that is not an Id3Frame is dropped, and the
            // remaining frames go to the current id3FrameSource one by one. An EventMessage whose
            // decode returns null contributes nothing.
            0.until(length())
                .map { get(it).let { if (it is EventMessage) id3Decoder.decode(it.messageData, it.messageData.size)?.get(0) else it } }
                .filterNotNull()
                .filterIsInstance<Id3Frame>()
                .forEach { id3FrameSource.handle(it) }
        }
    }
    /**
     * Cues reach the SubtitleView only while captions are enabled, but hasCaptions is tracked
     * either way.
     */
    private val textOutputListener = TextOutput { cues ->
        hasCaptions = cues != null
        if (captionsEnabled) subtitleView?.onCues(cues ?: emptyList())
    }

    /**
     * Registered on each media source in setDataSource. Its load-completed and format-changed
     * events drive the buffering and bitrate updates.
     */
    protected val adaptiveMediaSourceEventListener = ReactiveAdaptiveMediaSourceEventListener()
    /**
     * Holds the subscriptions made in prepareSubscriptions. clear() ends them but leaves the
     * container usable for the next prepare.
     */
    private val compositeSubscription = CompositeDisposable()
    /**
     * Each pair links a selector position (Track) to the public track model. A pair's index in the
     * list is the track position used by the public API.
     */
    private var audioTrackPairs = listOf<Pair<Track, AudioTrack>>()
    private var textTrackPairs = listOf<Pair<Track, TextTrack>>()
    /**
     * The screen is kept on only while this flag and playWhenReady are both true.
     */
    private var keepScreenOn = true
    /**
     * Stops prepare() from adding the player listeners or the subscriptions a second time.
     * cleanUpListeners and disposeSubscriptions reset these flags.
     */
    private val listenersAreSet: AtomicBoolean = AtomicBoolean(false)
    private val subscriptionsArePrepared: AtomicBoolean = AtomicBoolean(false)
    // endregion constants and properties and such

    // region abstract methods
    override var isLooping = false
        set(value) {
            // The player's repeat mode changes only when the value actually flips: true sets
            // REPEAT_MODE_ALL and false sets REPEAT_MODE_OFF.
            if (value) {
                if (!field) {
                    player.setRepeatMode(Player.REPEAT_MODE_ALL)
                }
            } else {
                if (field) {
                    player.setRepeatMode(Player.REPEAT_MODE_OFF)
                }
            }
            field = value
        }

    /**
     * Clears both the player's and the local playWhenReady. Once the player is READY, the state
     * subscription reports PAUSED.
     */
    override fun pause() {
        player.playWhenReady = false
        playWhenReady = false
    }

    /**
     * Listeners and subscriptions are set up before the media source is prepared, so the READY and
     * error events that prepareMediaSource waits for are already observed. On failure both are
     * torn down, so a later prepare() can set them up again. After success, the preferred audio
     * language is applied, the text track is chosen by score, and the track lists are built from
     * the now-mapped track info.
     */
    override fun prepare(
        preferredAudioLanguage: String?,
        preferredTextLanguage: String?,
        preferredTextMimeType: String?
    ): Single<Walkman> {
        this.preferredTextLanguage = preferredTextLanguage
        this.preferredTextMimeType = preferredTextMimeType
        this.preferredAudioLanguage = preferredAudioLanguage
        return Completable.fromAction {
            setupPlayerListeners()
            prepareSubscriptions()
        }
            .andThen(prepareMediaSource())
            .doOnError { cleanUpListeners(); disposeSubscriptions() }
            .map {
                selectDefaultAudioTrack(preferredAudioLanguage)
                prepareDefaultTextTrack(preferredTextLanguage, preferredTextMimeType)
                // Position the player reports right after preparing, kept as the starting offset.
                initialPlayheadOffset = player.currentPosition
                audioTrackPairs = prepareAudioTracks()
                textTrackPairs = prepareTextTracks()
                this
            }
    }

    /**
     * Order is subscriptions, then listeners, then the player itself. The surface holder reference
     * is dropped afterwards.
     */
    override fun release() {
        disposeSubscriptions()
        cleanUpListeners()
        player.release()

        surfaceHolder = null
    }

    override fun reset() {
    }

    /**
     * The seek and the seek notification both run on the main thread; from another thread they are
     * posted and run later. seekObservable therefore fires once handleSeekTo has been called, not
     * once the seek has completed.
     */
    override fun seekTo(millis: Int, shouldSeekToExactPosition: Boolean) {
        runOnUi {
            handleSeekTo(millis, shouldSeekToExactPosition)
            seekSubject.onNext(this)
        }
    }

    /**
     * Calls seekTo, then resolves on the next seekProcessed event. If that stream completes
     * without an item, Unit is used instead.
     */
    override fun seekToSingle(
        millis: Int
    ): Single<Walkman> = Single.fromCallable { seekTo(millis) }
        .flatMap {
            eventListener.seekProcessedObservable().first(Unit)
        }
        .map { this }

    /**
     * Out-of-range positions are ignored. Otherwise the track's renderer is enabled and forced to
     * the track's group and index.
     */
    override fun selectAudioTrack(audioTrackPosition: Int) {
        audioTrackPairs.getOrNull(audioTrackPosition)?.let { (track) ->
            trackSelector.parameters = createParameters(track)
        }
    }

    /**
     * Resolves with the audio position read back after the next tracks-changed event. That
     * position can differ from index when the selection did not take, and it is -1 when nothing
     * matches.
     */
    override fun selectAudioTrackSingle(
        index: Int
    ): Single<Int> = Single
        .fromCallable { selectAudioTrack(index) }
        .flatMap { eventListener.tracksChangedObservable().firstOrError() }
        .map {
            getCurrentAudioTrackPosition()
        }

    override fun selectTextTrack(textTrackPosition: Int) {
        // The chosen track's language and mime type become the new preferences. The Off entry
        // disables all text renderers instead of setting an override.
        textTrackPairs.getOrNull(textTrackPosition)?.let { (track, textTrack) ->

            preferredTextLanguage = textTrack.language
            preferredTextMimeType = textTrack.mimeType

            when (textTrack) {
                is OffTextTrack -> {
                    disableTextTracks()
                }
                else -> {
                    trackSelector.parameters = createParameters(track)
                }
            }
        }
    }

    /**
     * Resolves with the text position read back after the next tracks-changed event. A result of 0
     * means there is no text selection.
     */
    override fun selectTextTrackSingle(
        index: Int
    ): Single<Int> = Single.fromCallable { selectTextTrack(index) }
        .flatMap { eventListener.tracksChangedObservable().firstOrError() }
        .map {
            getCurrentTextTrackPosition()
        }

    /**
     * Only a SubtitleView is accepted. It is brought in line with the current captions flag and
     * the saved style, falling back to the user's default style when no style was set. Any other
     * view is logged and ignored, and the previous subtitle view stays in use.
     */
    override fun setCaptionLayout(captionLayout: View?) {
        when (captionLayout) {
            is SubtitleView -> {
                subtitleView = captionLayout
                setCaptionsEnabled(captionsEnabled)

                if (captionStyle != null) setCaptionStyle(captionStyle!!) else subtitleView?.setUserDefaultStyle()
            }
            else -> Groot.error(TAG, "Caption Layout must be a SubtitleView")
        }
    }

    /**
     * Shows the text at once as a single cue. A null text leaves the view unchanged.
     */
    override fun setCaptionPreviewText(textTrackPosition: Int, textDurationInMs: Int, text: String?) {
        if (text == null) return
        val fakeCue: Cue = Cue(text)

        subtitleView?.setCues(listOf(fakeCue))
    }

    override fun setCaptionStyle(style: CaptionStyle) {
        this.captionStyle = style
        // UNIFORM has no matching edge type here, so it renders the same as NONE.
        val edgeType = when (style.edgeType) {
            CaptionStyle.EdgeType.NONE, CaptionStyle.EdgeType.UNIFORM -> CaptionStyleCompat.EDGE_TYPE_NONE
            CaptionStyle.EdgeType.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            CaptionStyle.EdgeType.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
            CaptionStyle.EdgeType.DEPRESSED -> CaptionStyleCompat.EDGE_TYPE_DEPRESSED
        }
        // The edge color always comes from CaptionStyleCompat.DEFAULT, because CaptionStyle does
        // not supply one.
        val captionStyleCompat = CaptionStyleCompat(
            style.textColor,
            style.backgroundColor,
            style.windowColor,
            CaptionStyleCompat.DEFAULT.edgeColor,
            edgeType,
            style.typeface
        )
        subtitleView?.setStyle(captionStyleCompat)

        // Text size is a percentage of the default fractional subtitle size
        val fontSize = style.textSize / 100f * 0.0533f
        // For example, a textSize of 150 gives 1.5 × 0.0533 ≈ 0.080 as the fraction passed to the
        // view.
        subtitleView?.setFractionalTextSize(fontSize)
    }

    /**
     * Enabling picks the first real text track and disabling picks the OffTextTrack entry;
     * selectTextTrack does the rest. If no track list is built yet, nothing is selected, but the
     * flag still decides whether cues are shown.
     */
    override fun setCaptionsEnabled(enabled: Boolean) {
        this.captionsEnabled = enabled

        textTrackPairs.indexOfFirst {
            if (enabled) {
                it.second != OffTextTrack
            } else {
                it.second == OffTextTrack
            }
        }
            .takeIf { it >= 0 }
            ?.let { selectTextTrack(it) }
    }

    override fun setStreamQuality(index: Int) {
        Groot.info("setStreamQuality $index")
    }

    override fun setVideoScalingMode(mode: Int) {
        player.videoScalingMode = mode
    }

    /**
     * The player has a single volume, so the two channels are averaged: 1.0 and 0.0 give 0.5.
     */
    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        player.volume = (leftVolume + rightVolume) / 2
    }

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        keepScreenOn = screenOn
        updateSurfaceScreenOn()
    }

    /**
     * Before the first start() the holder is only stored, and start() later hands it to the
     * player. The keep-screen-on flag is reapplied to the new holder.
     */
    override fun setDisplay(surfaceHolder: SurfaceHolder?) {
        this.surfaceHolder = surfaceHolder
        if (isStarted) {
            player.setVideoSurfaceHolder(surfaceHolder)
        }
        updateSurfaceScreenOn()
    }

    override fun stop() {
        player.stop()
    }

    override fun createDataSource(dataSourceInfo: DataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo
        setDataSource(dataSourceInfo.assetPath, dataSourceInfo.propertyMap)
    }

    // endregion abstract methods

    // region base methods
    override fun getDuration() = playerDuration

    override fun getBufferedInfo() = BufferedInfo(
        player.bufferedPosition,
        player.totalBufferedDuration,
        player.bufferedPercentage
    )

    /**
     * Converts the polled millisecond position. For example, 12345 ms read in SECONDS gives 12,
     * because TimeUnit.convert truncates.
     */
    override fun getCurrentPosition(timeUnit: TimeUnit) =
        timeUnit.convert(currentPlayerPosition, TimeUnit.MILLISECONDS).toInt()
    /**
     * Returns 0 until a video format is known; the same holds for the width below.
     */
    override fun getVideoHeight() = player.videoFormat?.height ?: 0

    override fun getVideoWidth() = player.videoFormat?.width ?: 0

    /**
     * Returns -1 while the meter still reports its initial default estimate, that is, before any
     * measured transfer. Otherwise it returns the estimate converted from bps to Kbps.
     */
    override fun getStreamQuality() = bandwidthMeter.bitrateEstimate.let {
        if (it != DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATE) it else null
    }?.let {
        BitrateUnit.Bps.convert(it, BitrateUnit.Kbps).toInt()
    } ?: -1

    override fun getTextTracks(): List<TextTrack> = textTrackPairs.map { it.second }

    override fun getAudioTracks(): List<AudioTrack> = audioTrackPairs.map { it.second }

    override fun hasCaptions() = hasCaptions

    /**
     * Playing means play was requested and the player is READY or BUFFERING. IDLE and ENDED count
     * as not playing.
     */
    override val isPlaying: Boolean
        get() = playWhenReady && (currentPlaybackState == STATE_READY || currentPlaybackState == STATE_BUFFERING)

    /**
     * Bps values are returned unchanged. For other units each value is converted and repeats are
     * dropped, since two different bps values can convert to the same number.
     */
    override fun streamQualityObservable(
        bitrateUnit: BitrateUnit
    ): Observable<Long> = if (bitrateUnit == BitrateUnit.Bps) bitrateInBpsObservable
    else bitrateInBpsObservable
        .map { BitrateUnit.Bps.convert(it, bitrateUnit) }
        .distinctUntilChanged()

    /**
     * Turning the display off detaches the stored holder from the player. The holder is kept, so
     * turning the display on attaches it again.
     */
    override fun toggleDisplayUsage(display: Boolean) {
        when (display) {
            false -> {
                player.clearVideoSurfaceHolder(surfaceHolder)
                player.setVideoSurfaceHolder(null as SurfaceHolder?)
            }
            true -> player.setVideoSurfaceHolder(surfaceHolder)
        }
    }

    /**
     * The surface holder is attached only on the first start. Every call signals
     * playerStartedSubject, which the metadata forwarding waits on.
     */
    override fun start() {
        player.playWhenReady = true
        playWhenReady = true

        if (!isStarted) {
            isStarted = true
            player.setVideoSurfaceHolder(surfaceHolder)
        }

        playerStartedSubject.onNext(Unit)
    }

    /**
     * Takes the audio renderer's selection and matches its selected format's id and sample mime
     * type against the list. The last match wins, and -1 means there is no selection or no match.
     */
    override fun getCurrentAudioTrackPosition(): Int {
        val audioTrack: ExoTrackSelection? = getCurrentTrackByRenderType(C.TRACK_TYPE_AUDIO)
        return audioTrack?.run {
            audioTrackPairs.indexOfLast { (_, item) ->
                (selectedFormat.id == item.name) && (item.mimeType == selectedFormat.sampleMimeType)
            }
        } ?: -1
    }

    /**
     * Same lookup for text, except that with no text selection the result is 0, the OffTextTrack
     * position. A selection that matches no entry still gives -1.
     */
    override fun getCurrentTextTrackPosition(): Int {
        val textTrack: ExoTrackSelection? = getCurrentTrackByRenderType(C.TRACK_TYPE_TEXT)
        return textTrack?.run {
            textTrackPairs.indexOfLast { (_, item) ->
                (selectedFormat.id == item.name) && (item.mimeType == selectedFormat.sampleMimeType)
            }
        } ?: 0
    }

    override fun audioTrackChangedObservable(): Observable<Int> = audioTrackChangedObservable

    override fun availableAudioTracksChangedObservable(): Observable<List<AudioTrack>> = availableAudioTrackObservable

    override fun availableTextTracksChangedObservable(): Observable<List<TextTrack>> = availableTextTrackObservable

    override fun bufferingUpdateObservable(): Observable<Int> = bufferingObservable

    override fun completionObservable(): Observable<Walkman> = completionObservable

    override fun errorObservable(): Observable<WalkmanException> = errorObservable

    override fun infoObservable(): Observable<Pair<String, String>> = infoObservable

    override fun metadataObservable(): Observable<Metadata> = metadataConnectible

    override fun playbackStatusObservable(): Observable<PlaybackStatus> = playbackStatusObservable

    override fun privFrameInfoObservable(): Observable<PrivFrameInfo> = privFrameInfoObservable

    override fun seekObservable(): Observable<Walkman> = seekObservable

    override fun stallingObservable(): Observable<StallingEvent> = stallingObservable

    override fun textTrackChangedObservable(): Observable<Int> = textTrackChangedObservable

    override fun videoSizeChangedObservable(): Observable<Pair<Int, Int>> = videoSizeObservable

    /**
     * Disposes any earlier forwarding first. Calling it again, after id3FrameSource is replaced or
     * after disposeSubscriptions, therefore leaves one subscription per stream.
     */
    protected fun setUpId3FrameSourceDisposables() {
        infoDisposable?.dispose()
        infoDisposable = id3FrameSource.infoObservable
            .hide()
            .subscribeOn(Schedulers.io())
            .forwardToSubject(infoSubject)
        privFrameInfoDisposable?.dispose()
        privFrameInfoDisposable = id3FrameSource.privFrameInfoObservable
            .hide()
            .subscribeOn(Schedulers.io())
            .forwardToSubject(privFrameInfoSubject)
        metadataDisposable?.dispose()
        metadataConnectionDisposable?.dispose()
        // The first replay(1) is connected at once, so the latest metadata is cached even before
        // playback starts. The second replay applies skipFirstMetadata for each subscriber.
        // delaySubscription waits for a start() made after this setup, because
        // playerStartedSubject does not replay. Once it fires, the cached value and all later ones
        // are forwarded.
        metadataDisposable = id3FrameSource.metadataObservable
            .hide()
            .replay(1)
            .apply { metadataConnectionDisposable = connect() }
            .replay({ shared: Observable<Metadata> ->
                if (skipFirstMetadata) shared.skip(1) else shared
            }, 1)
            // Metadata is only forwarded once playback has been started
            .delaySubscription(playerStartedSubject)
            .share()
            .subscribeOn(Schedulers.io())
            .forwardToSubject(metadataConnectibleSubject)
    }
    // endregion base methods

    // region inner work
    private fun <T> Observable<T>.forwardToSubject(subject: PublishSubject<T>): Disposable =
        this.subscribe(
            { value -> subject.onNext(value) }, { subject.onError(it) }, { subject.onComplete() }
        )

    /**
     * Builds parameters that enable the track's renderer (groupsIndex) and override it to the
     * given group and track. If no track info is mapped yet, the override is set against an empty
     * group array.
     */
    private fun createParameters(track: Track): DefaultTrackSelector.Parameters {
        val parametersBuilder = trackSelector.buildUponParameters()
        with(track) {
            parametersBuilder
                // Only allow the selected track
                .setRendererDisabled(groupsIndex, false)
                .setSelectionOverride(groupsIndex, trackSelector.currentMappedTrackInfo?.getTrackGroups(groupsIndex)
                    ?: TrackGroupArray.EMPTY, DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex))
        }

        return parametersBuilder.build()
    }

    /**
     * Walks the renderers in order and returns the language of the first audio selection that has
     * one, or null if none does.
     */
    private fun getDefaultAudioLanguage(): String? {
        val selections = player.currentTrackSelections

        return (0 until selections.length)

            // Only a renderer of the audio type with a selected language
            .filter { index ->
                player.getRendererType(index) == C.TRACK_TYPE_AUDIO &&
                        (selections[index] as? ExoTrackSelection)?.selectedFormat?.language != null
            }

            .firstOrNull()
            ?.let {
                (selections[it] as? ExoTrackSelection)?.selectedFormat?.language
            }
    }

    /**
     * currentTrackSelections is indexed by renderer. Among the renderers of the given type, the
     * last one is used, and its selection may be null.
     */
    private fun getCurrentTrackByRenderType(renderType: Int): ExoTrackSelection? {
        return player.currentTrackSelections.all

            // Filter to a list of the selections for the current renderer type
            .filterIndexed { index, _ ->
                player.getRendererType(index) == renderType
            }

            // Get current active track
            .lastOrNull() as? ExoTrackSelection
    }

    /**
     * Flattens the mapped track info into one entry per renderer, group and track; groupsIndex
     * carries the renderer index throughout. For example, renderer 1 with two groups of 3 and 1
     * tracks yields (1,0,0), (1,0,1), (1,0,2) and (1,1,0). With no mapped info, the list is empty.
     */
    private fun iterateTracks(): List<Pair<Track, Format?>> {
        // Pair up Renderer index and the supported TrackGroupArray
        val mappingTrackInfo = (0 until (trackSelector.currentMappedTrackInfo?.rendererCount ?: 0))
            .map {
                Pair(
                    Track(it),
                    trackSelector.currentMappedTrackInfo?.getTrackGroups(it)
                )
            }

        // Pair up the previous, duplicate the Renderers and add
        // the array index of the TrackGroup in the TrackGroupArray
        val mapping1 = mappingTrackInfo.map { (track, trackGroups) ->
            val size = trackGroups?.length ?: 0
            (0 until size).map { i ->
                Pair(track.copy(groupIndex = i), trackGroups?.get(i))
            }
        }.flatten()

        // Pair up the TrackInfo and the current Supported Format
        return mapping1.map { (track, trackGroup) ->
            val size = trackGroup?.length ?: 0

            (0 until size).map { i ->
                Pair(track.copy(trackIndex = i), trackGroup?.getFormat(i))
            }
        }.flatten()
    }

    /**
     * Keeps tracks whose renderer is of the given type and that the renderer reports as
     * FORMAT_HANDLED. Nothing passes while no track info is mapped.
     */
    private fun filterTracks(renderType: Int) = iterateTracks()
        .filter { (rendererIndex, _) ->
            player.getRendererType(rendererIndex.groupsIndex) == renderType &&
                    trackSelector.currentMappedTrackInfo?.let {
                        // Is track supported
                        it.getTrackSupport(
                            rendererIndex.groupsIndex,
                            rendererIndex.groupIndex,
                            rendererIndex.trackIndex
                        ) == RendererCapabilities.FORMAT_HANDLED
                    } ?: false
        }

    /**
     * Each supported audio track is logged and paired with an AudioTrack built from its format's
     * id, language and sample mime type.
     */
    private fun prepareAudioTracks(): List<Pair<Track, AudioTrack>> = filterTracks(C.TRACK_TYPE_AUDIO)
        .map { (track, format) ->
            Groot.debug("Supported Audio Track", format.toString())
            Pair(
                track,
                AudioTrack(
                    format?.id,
                    format?.language,
                    format?.sampleMimeType
                )
            ) }

    /**
     * Text tracks go through filterTextTracks first, and only then is the Off entry inserted at
     * index 0. Subclasses therefore cannot filter it out, and it always sits at offTrackPosition.
     */
    private fun prepareTextTracks(): List<Pair<Track, TextTrack>> {
        val list = filterTracks(C.TRACK_TYPE_TEXT).map { (track, format) ->
            Pair(
                track,
                TextTrack(
                    format?.id,
                    format?.language,
                    format?.sampleMimeType
                )
            )
        }.run {
            filterTextTracks(this).toMutableList()
        }

        list.add(
            0,
            Pair(Track(), OffTextTrack)
        )

        return list
    }

    /**
     * Runs the block immediately on the main thread. From any other thread it is posted to the
     * main looper and runs later.
     */
    private fun runOnUi(function: () -> Unit) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            function()
        } else {
            Handler(Looper.getMainLooper()).post(function)
        }
    }

    /**
     * A null language leaves the selector unchanged.
     */
    private fun selectDefaultAudioTrack(language: String?) {
        language?.let {
            with(trackSelector) {
                parameters = buildUponParameters().setPreferredAudioLanguage(language).build()
            }
        }
    }

    /**
     * Scores every supported text track and overrides the text renderer with the best one. A
     * missing format counts as both default and auto-select. When no language is given, the
     * language of the current audio selection is matched instead.
     */
    private fun prepareDefaultTextTrack(language: String? = null, mimeType: String? = null) {
        var newSelection: Track? = null
        var largestScore = 0

        iterateTracks().forEach { (rendererIndex, format) ->
            val isDefaultTrack = format?.let { it.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 } ?: true
            val isAutoSelectTrack = format?.let { it.selectionFlags and C.SELECTION_FLAG_AUTOSELECT != 0 } ?: true
            val isLanguageSelected = format?.language == (language ?: getDefaultAudioLanguage())
            val isMimeTypeSelected = format?.sampleMimeType == mimeType

            val isCorrectRenderType = player.getRendererType(rendererIndex.groupsIndex) == C.TRACK_TYPE_TEXT
            val isCurrentTrackSelected = trackSelector.currentMappedTrackInfo?.let {
                // Is track supported
                it.getTrackSupport(
                    rendererIndex.groupsIndex,
                    rendererIndex.groupIndex,
                    rendererIndex.trackIndex
                ) == RendererCapabilities.FORMAT_HANDLED
            } ?: false

            if (isCorrectRenderType && isCurrentTrackSelected) {
                // Language weighs most, then mime type, then the default and auto-select flags
                var score = if (isAutoSelectTrack) 2 else 1
                if (isDefaultTrack) score += 2
                if (isMimeTypeSelected) score += 4
                if (isLanguageSelected) score += 8

                // For example, a track that matches only the language and has no flags scores 1 +
                // 8 = 9. That beats an auto-selected default track matching the mime type, which
                // scores 2 + 2 + 4 = 8. Every eligible track scores at least 1, so one is chosen
                // whenever any exists, and on a tie the first one seen is kept.
                if (score > largestScore) {
                    largestScore = score
                    newSelection = rendererIndex
                }
            }
        }

        newSelection?.let {
            trackSelector.parameters = trackSelector.buildUponParameters()
                .setSelectionOverride(
                    it.groupsIndex,
                    trackSelector.currentMappedTrackInfo?.getTrackGroups(it.groupsIndex)
                        ?: TrackGroupArray.EMPTY,
                    DefaultTrackSelector.SelectionOverride(it.groupIndex, it.trackIndex)
                ).build()
        }

        // Runs after the override, so asking for the Off entry's language ends with the text
        // renderers disabled.
        if (language == OffTextTrack.language) disableTextTracks()
    }

    /**
     * Allows a retry only for an HTTP load failure of the external subtitle's own URI. In that
     * case the data source is rebuilt without the subtitle, which replaces mediaSource before
     * prepareMediaSource resubscribes. Any other error, or a count above the limit, is passed on.
     */
    private fun shouldRetryMediaSourcePreparation(count: Int, error: Throwable): Boolean {
        if (count > MAX_MEDIA_SOURCE_PREPARATION_RETRIES) return false

        val exception: ExoPlaybackException = (error as? ExoPlaybackException) ?: return false

        val cause: HttpDataSource.HttpDataSourceException =
            (exception.cause as? HttpDataSource.HttpDataSourceException) ?: return false

        // Retry without the external subtitle when it is the source that failed to load
        dataSourceInfo?.also { dataSource ->
            dataSource.externalSubtitle?.also { subtitle ->
                val path: String? = subtitle.path

                if (path == cause.dataSpec?.uri?.toString()) {
                    createDataSource(dataSource.copy(externalSubtitle = null))
                    return true
                }
            }
        }
        return false
    }

    /**
     * Prepares the player and waits for the first READY signal, racing it against the first error.
     * An error is thrown from doOnNext, so the merged Single fails. Both are subscribed on the
     * main thread, and the prepare callable reads mediaSource again on each retry.
     */
    private fun prepareMediaSource(): Single<Any> {
        val prepare = Single.fromCallable { player.prepare(mediaSource) }
            .flatMap { prepareSubject.firstOrError() }
        val error = errorSubject
            .doOnNext { throw it }
            .singleOrError()
        return Single.merge<Any>(prepare, error)
            .firstOrError()
            .retry { retryCount, throwable -> shouldRetryMediaSourcePreparation(retryCount, throwable) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                // Duration in milliseconds, stored as an Int.
                playerDuration = player.duration.toInt()
            }
    }

    /**
     * The flag makes repeat calls no-ops until disposeSubscriptions resets it.
     */
    private fun prepareSubscriptions() {
        if (subscriptionsArePrepared.getAndSet(true)) {
            return
        }
        // disposeSubscriptions also ends the ID3 frame forwarding, so a prepare after it sets
        // that up again.
        setUpId3FrameSourceDisposables()

        compositeSubscription.add(
            videoListener.videoSizeChangedObservable().subscribe({
                videoSizeSubject.onNext(it)
            }, { Groot.error(TAG, it.toString()) })
        )

        compositeSubscription.add(
            eventListener.playerErrorObservable().subscribe({ exception ->
                emitError(translateError(exception))
            }, { Groot.error(TAG, it.toString()) })
        )

        // The track lists are rebuilt and published on every tracks change. A position is emitted
        // only when it falls inside its list, so a -1 from a failed match is never sent.
        compositeSubscription.add(
            eventListener.tracksChangedObservable().subscribe({
                textTrackPairs = prepareTextTracks()
                audioTrackPairs = prepareAudioTracks()
                availableTextTrackSubject.onNext(getTextTracks())
                availableAudioTrackSubject.onNext(getAudioTracks())
                val textPosition: Int = getCurrentTextTrackPosition()
                val audioTrackPosition: Int = getCurrentAudioTrackPosition()
                if (textPosition in textTrackPairs.indices) textTrackSubject.onNext(textPosition)
                if (audioTrackPosition in audioTrackPairs.indices) audioTrackSubject.onNext(audioTrackPosition)
            }, { Groot.error(TAG, it.toString()) })
        )

        // Only the first READY after subscribing completes preparation, because take(1) keeps
        // later READY states from emitting again.
        compositeSubscription.add(
            eventListener.playerStateChangedObservable()
                .filter { (_, playbackState) -> playbackState == STATE_READY }
                .take(1)
                .subscribe({
                    prepareSubject.onNext(this)

                    playbackStatusSubject.onNext(PlaybackStatus.READY)
                }, { Groot.error(TAG, it.toString()) })
        )

        // STARTED stalling and BUFFERING status are emitted only while playWhenReady is set. ENDED
        // stalling follows any buffering, including buffering that began while paused and emitted
        // no STARTED. Completion fires only on a change into ENDED, not on repeated ENDED reports.
        compositeSubscription.add(
            eventListener.playerStateChangedObservable()
                .subscribe({
                    val (playWhenReady, playbackState) = it
                    this.playWhenReady = playWhenReady
                    when (playbackState) {
                        STATE_BUFFERING -> {
                            buffering = true
                            if (playWhenReady) {
                                stallingSubject.onNext(StallingEvent.STARTED)
                                playbackStatusSubject.onNext(PlaybackStatus.BUFFERING)
                            }
                        }
                        STATE_IDLE ->
                            playbackStatusSubject.onNext(PlaybackStatus.UNKNOWN)
                        STATE_ENDED ->
                            if (currentPlaybackState != STATE_ENDED) {
                                completionSubject.onNext(this)
                            }
                        STATE_READY -> {
                            if (buffering) stallingSubject.onNext(StallingEvent.ENDED)
                            if (playWhenReady) {
                                playbackStatusSubject.onNext(PlaybackStatus.PLAYING)
                            } else {
                                playbackStatusSubject.onNext(PlaybackStatus.PAUSED)
                            }
                            buffering = false
                        }
                        else -> { }
                    }

                    // Screen-on is reapplied after playWhenReady may have changed. The state is
                    // stored last, so the ENDED check above compared against the previous state.
                    updateSurfaceScreenOn()
                    currentPlaybackState = playbackState
                }, { Groot.error(TAG, it.toString()) })
        )

        // Only discontinuities caused by a seek report SEEKING.
        compositeSubscription.add(
            eventListener.positionDiscontinuityObservable()
                .filter { it == Player.DISCONTINUITY_REASON_SEEK }
                .subscribe({
                    playbackStatusSubject.onNext(PlaybackStatus.SEEKING)
                }, { Groot.error(TAG, it.toString()) })
        )

        // Each completed load reports the player's current buffered percentage.
        compositeSubscription.add(
            adaptiveMediaSourceEventListener.loadCompletedObservable().subscribe({
                val bufferPercent = player.bufferedPercentage
                bufferingSubject.onNext(bufferPercent)
            }, { Groot.error(TAG, it.toString()) })
        )

        compositeSubscription.add(
            // Clear the captions whenever the metadata changes
            metadataObservable().distinctUntilChanged { previous: Metadata, current: Metadata -> previous == current }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    subtitleView?.setCues(listOf()) // clear out any currently showing captions
                }, { Groot.error(TAG, it.toString()) })
        )

        // A downstream format switch publishes the current bitrate estimate, unless it still
        // equals the initial default.
        compositeSubscription.add(
            adaptiveMediaSourceEventListener.downstreamFormatChangedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    bandwidthMeter.bitrateEstimate
                        .takeIf { it != DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATE }
                        ?.also { bitrateInBpsSubject.onNext(it) }
                }, { Groot.error(TAG, it.toString()) })
        )

        // Polls the position every 100 ms on the main thread and passes on only values that
        // changed.
        compositeSubscription.add(
            Observable.interval(
                100, TimeUnit.MILLISECONDS,
                AndroidSchedulers.mainThread()
            )
                .map { player.currentPosition }
                .distinctUntilChanged()
                .subscribe {
                    translateCurrentPlayerPosition(currentPlayerPosition = it)
                }
        )
    }

    /**
     * Replaces mediaSource with an extractor-based source for the path. The adaptive event
     * listener is registered so its events arrive on the main-thread handler.
     */
    override fun setDataSource(path: String, connectionProperties: Map<Any, Any>?) {
        this.dataSource = path
        val extractorsFactory = DefaultExtractorsFactory()
        mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).apply {
            setExtractorsFactory(extractorsFactory)
        }.createMediaSource(Uri.parse(path))

        mediaSource.addEventListener(handler, adaptiveMediaSourceEventListener)
    }

    /**
     * The flag is set before the registration runs, so a second call returns at once even if the
     * posted registration has not run yet. Registration itself runs on the main thread. A
     * NullPointerException from adding the text output is logged, and the text output is then left
     * unregistered.
     */
    private fun setupPlayerListeners() {
        if (listenersAreSet.getAndSet(true)) {
            return
        }
        runOnUi {
            player.addVideoListener(videoListener)
            player.addListener(eventListener)
            player.addMetadataOutput(metadataOutputListener)
            try {
                player.addTextOutput(textOutputListener)
            } catch (e: NullPointerException) {
                Groot.error("ExoPlayer", "Subtitles are unavailable - error: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Removal runs on the calling thread, and only when the flag says the listeners were added.
     */
    private fun cleanUpListeners() {
        if (listenersAreSet.get()) {
            player.removeVideoListener(videoListener)
            player.removeListener(eventListener)
            player.removeMetadataOutput(metadataOutputListener)
            player.removeTextOutput(textOutputListener)

            listenersAreSet.set(false)
        }
    }

    /**
     * For every supported text track, clears the overrides and disables that track's renderer. A
     * renderer with several tracks gets the same parameters more than once.
     */
    private fun disableTextTracks() = filterTracks(C.TRACK_TYPE_TEXT)
        .map { (track) ->
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .clearSelectionOverrides(
                        track.groupsIndex
                    )
                    .setRendererDisabled(track.groupsIndex, true)
                    .build()
            )
        }

    private fun updateSurfaceScreenOn() {
        surfaceHolder?.setKeepScreenOn(keepScreenOn && playWhenReady)
    }

    /**
     * Ends the internal subscriptions and the ID3 forwarding, including the replay connection, so
     * that prepareSubscriptions can run again.
     */
    private fun disposeSubscriptions() {
        compositeSubscription.clear()
        infoDisposable?.dispose()
        privFrameInfoDisposable?.dispose()
        metadataDisposable?.dispose()
        metadataConnectionDisposable?.dispose()
        subscriptionsArePrepared.set(false)
    }

    /**
     * Subclasses may adjust the position here; the base stores it unchanged.
     */
    protected open fun translateCurrentPlayerPosition(currentPlayerPosition: Long) {
        this.currentPlayerPosition = currentPlayerPosition
    }

    /**
     * The base seeks straight to positionInMs, and immediate is left for subclasses to use.
     */
    protected open fun handleSeekTo(positionInMs: Int, immediate: Boolean) {
        player.seekTo(positionInMs.toLong())
    }
    // endregion inner work

    protected fun emitError(walkmanError: WalkmanException) {
        // The error is emitted first, then FAILED. An error that arrives during preparation also
        // fails the pending prepare().
        errorSubject.onNext(walkmanError)
        playbackStatusSubject.onNext(PlaybackStatus.FAILED)
    }

    /**
     * Hook for subclasses to drop or reorder text tracks; the base keeps all of them.
     */
    internal open fun filterTextTracks(tracks: List<Pair<Track, TextTrack>>): List<Pair<Track, TextTrack>> = tracks
}
