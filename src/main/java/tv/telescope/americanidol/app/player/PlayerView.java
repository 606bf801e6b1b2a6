/*
 * Hosts video playback. It inflates a layout holding a surface, a subtitle view, a control overlay
 * and ad widgets. Once setMediaPlayer is given a player, it wires captions, controls and thumbnail
 * scrubbing to that player and subscribes to its ad and video-size streams. Stream callbacks and
 * sponsor clicks are posted to one Handler, so every view change and every read or write of
 * currentAd happens in order on that handler's thread. All subscriptions share one
 * CompositeDisposable, which clearSubscriptions empties, and touches on the view toggle the
 * control overlay.
 */
package tv.telescope.americanidol.app.player;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.abcdigital.abc.americanidol.R;
import com.bumptech.glide.Glide;
import com.evtetec.datg.nebula.ads.model.Ad;
import com.evtetec.datg.nebula.ads.model.AnalyticsTracker;
import com.evtetec.datg.nebula.ads.model.Click;
import com.evtetec.datg.novacorps.player.MediaPlayer;
import com.google.android.exoplayer2.ui.SubtitleView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import playback.ExtendedPlayerControl;

import util.CaptionPreferences;

import util.PlaybackType;

public class PlayerView extends FrameLayout {

    /**
     * Called when the sponsor button is tapped, with the ad id (or an empty string when the id is
     * null) and a non-empty click-through URL.
     */
    public interface AdClickListener {
        void onAdClick(String id, String url);
    }

    private Context context;
    private SurfaceView videoSurfaceView;
    private SurfaceHolder surfaceHolder;
    private SubtitleView subtitleView;
    private PlayerControlView controllerView;
    private ConstraintLayout aspectRatioLayout;

    private TextView adBreakLabel;
    private TextView adIndexText;

    /**
     * Created in init, so it posts to the looper of the thread that built the view; every stream
     * callback and every click goes through it.
     */
    private Handler handler;
    private Button adSponsorButton;
    /**
     * The ad now playing. It is set when an ad starts and cleared when the ad completes, both on
     * the handler thread. It is null outside ads, which makes sponsor clicks do nothing.
     */
    private Ad currentAd = null;
    private AdClickListener adClickListener;

    private ImageView previewImage;
    /**
     * Carries scrubbed positions in milliseconds from the preview seek bar to the thumbnail
     * loader; it is created in initPreviewImage.
     */
    private PublishSubject<Integer> previewSubject;
    /**
     * Holds every stream subscription made here, so clearSubscriptions can drop them all together.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private MediaPlayer mediaPlayer;

    public PlayerView(final Context context,final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Mirrors ad breaks and individual ads onto the overlay widgets. Each callback only queues
     * work on handler, so the view changes run on the handler's thread whichever thread the stream
     * emits on.
     */
    private void subscribeToAdEvents(final MediaPlayer mediaPlayer) {
        subscriptions.add(mediaPlayer.getAds().adBreakStartedObservable().subscribe(adBreak -> {
            handler.post(() -> {
                if (adBreakLabel != null) {
                    adBreakLabel.setVisibility(VISIBLE);
                }
                if (adIndexText != null) {
                    adIndexText.setVisibility(VISIBLE);
                }
                if (controllerView != null) {
                    controllerView.setControlsVisible(false);
                }
            });
        }));

        subscriptions.add(mediaPlayer.getAds().adBreakCompletedObservable().subscribe(adBreak -> {
            handler.post(() -> {
                if (adBreakLabel != null) {
                    adBreakLabel.setVisibility(View.GONE);
                }
                if (adIndexText != null) {
                    adIndexText.setVisibility(View.GONE);
                }
                // After a break, the play/pause state is refreshed. A live break also returns the
                // controller to its default mode, marked as not in an ad.
                updateControls();
                if (PlaybackType.fromAdBreak(adBreak).equals(PlaybackType.LIVE)) {
                    setControllerVisible(false, false);
                }
            });
        }));

        // Formats the second value of each progress pair as minutes and seconds: 95000 ms gives
        // 01:35. Minutes are not wrapped, so 3725000 ms gives 62:05. The work happens inside map,
        // so an empty subscribe is enough to run it.
        subscriptions.add(mediaPlayer.getAds().adBreakProgressObservable().map(result -> {
            final long currentPositionMs = (long) result.getSecond();
            final String timeText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPositionMs),
                    TimeUnit.MILLISECONDS.toSeconds(currentPositionMs) % 60);

            handler.post(() -> {
                if (adBreakLabel != null) {
                    adBreakLabel.setText(timeText);
                }
            });
            return result;
        }).subscribe());

        subscriptions.add(mediaPlayer.getAds().adStartedObservable().subscribe(adInfo -> {
            // Index and size are shown as the stream gives them; index 2 of a 3-ad break reads Ad
            // 2 of 3.
            final String text = String.format("Ad %d of %d", adInfo.getIndex(), adInfo.getAdBreakSize());
            handler.post(() -> {
                // Set on the handler thread, after any queued clear of the previous ad, and before
                // the sponsor button is shown, because the click handler reads currentAd to build
                // the click-through.
                currentAd = adInfo.getAd();
                if (adIndexText != null) {
                    handler.post(() -> adIndexText.setText(text));
                }
                adSponsorButton.setVisibility(View.VISIBLE);
            });
        }));

        // Because currentAd is cleared here, a tap queued after the ad ends finds null and is
        // ignored.
        subscriptions.add(mediaPlayer.getAds().adCompletedObservable().subscribe(adInfo -> {
            handler.post(() -> {
                currentAd = null;
                adSponsorButton.setVisibility(View.GONE);
            });
        }));
    }

    private void hideController() {
        if (controllerView != null) {
            controllerView.hide();
        }
    }

    /**
     * The layout must be inflated before any findViewById. The sponsor button must be found,
     * because it is used without a null check.
     */
    private void init(final Context context) {
        this.context = context;
        videoSurfaceView = null; 
        controllerView = null; 
        currentAd = null;
        handler = new Handler();

        setBackgroundColor(0xFF000000);

        LayoutInflater.from(context).inflate(R.layout.player_view, this);

        // Focus lands on this container only when none of its children want it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        aspectRatioLayout = findViewById(R.id.aspectRatioLayout);
        videoSurfaceView = aspectRatioLayout.findViewById(R.id.videoPlayerSurfaceView);
        surfaceHolder = videoSurfaceView.getHolder();
        // Subtitles follow the device's caption style and text size through ExoPlayer's
        // user-default settings.
        subtitleView = ((SubtitleView) findViewById(R.id.subtitle_view));

        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }

        controllerView = findViewById(R.id.controller_view);
        adBreakLabel = findViewById(R.id.ad_break);
        adIndexText = findViewById(R.id.ad_index);
        adSponsorButton = findViewById(R.id.ad_sponsor);
        adSponsorButton.setOnClickListener(new OnClickListener() {
            // Reads currentAd on the handler thread, so it sees the latest queued ad start or end.
            // Only the first analytics tracker is searched. Its first click whose type equals
            // clickthrough, ignoring case, supplies the URL; with no such click, the listener is
            // not called.
            private void handleClick() {
                if (adClickListener != null && currentAd != null) {
                    String clickUrl = null;
                    String id = currentAd.getId();
                    // Use the first click-through URL of the ad's first analytics tracker
                    if (currentAd.getAnalyticsTrackers() != null && currentAd.getAnalyticsTrackers().size() > 0) {
                        final AnalyticsTracker tracker = currentAd.getAnalyticsTrackers().get(0);
                        final List<Click> clicks = tracker.getClicks();
                        if (clicks != null) {
                            for (final Click click : clicks) {
                                if (click.getType() != null && click.getType().toLowerCase().equals("clickthrough")) {
                                    clickUrl = click.getValue();
                                    break;
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(clickUrl)) {
                        adClickListener.onAdClick(id == null ? "" : id, clickUrl);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // Posting puts the click behind any ad start or completion already queued, so
                // currentAd matches the ad shown.
                handler.post(() -> handleClick());
            }
        });

        // The sponsor button stays hidden until an ad starts.
        adSponsorButton.setVisibility(View.GONE);
        previewImage = findViewById(R.id.preview_img);
    }

    /**
     * Must run after mediaPlayer is set, because the thumbnail lookup and the position math read
     * it. Without a preview image view, nothing is wired.
     */
    private void initPreviewImage() {

        if (previewImage == null) {
            return;
        }

        previewSubject = PublishSubject.create();

        // Load the thumbnail for the scrubbed position while the preview is visible
        subscriptions.add(previewSubject.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) throws Exception {
                return previewImage.getVisibility() == View.VISIBLE;
            }
        })
                .distinctUntilChanged()
                .map(position -> mediaPlayer.getThumbnailUrlForTime(position, null))
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        return !TextUtils.isEmpty(s);
                    }
                })
                .subscribe(s -> Glide.with(context).load(s).into(previewImage)));

        controllerView.setPreviewSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Scales the bar's progress to a playback position in float and rounds it:
                // duration 600000 with progress 250 of max 1000 gives 150000.
                int position = Math.round((float) mediaPlayer.getDuration() * i / seekBar.getMax());
                previewSubject.onNext(position);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This visibility gates the first filter, so thumbnails load only between touch
                // start and touch stop.
                previewImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewImage.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * isVisible picks the header mode, otherwise the default mode; isInAd is passed through to the
     * controller in both cases.
     */
    private void setControllerVisible(final boolean isVisible, final boolean isInAd) {
        if (controllerView != null) {
            if (isVisible) {
                controllerView.showHeader(0, isInAd);
            } else {
                controllerView.showDefault(isInAd);
            }
        }
    }

    public void updateControls() {
        if (controllerView == null) return;
        controllerView.updatePlayPauseButton();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if ((controllerView == null) || (mediaPlayer == null)) {
            return false;
        }
        // Only a press is handled. It either shows the default controls, flagged with the player's
        // ad state, or hides them and moves focus back to this view. Every other event returns
        // false.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!controllerView.isShowing()) {
                setControllerVisible(false, mediaPlayer.isInAd());
            } else {
                hideController();
                requestFocus();
            }
            return true;
        }
        return false;
    }


    public void setMediaPlayer(final MediaPlayer mediaPlayer) {
        // Passing the same player again is ignored, so repeated calls add no duplicate
        // subscriptions.
        if (this.mediaPlayer == mediaPlayer) return;
        this.mediaPlayer = mediaPlayer;

        // The caption preference is read once here and applied to both the player and the
        // controls.
        final Boolean captionsEnabled = CaptionPreferences.isCaptionsEnabled(getContext());

        this.mediaPlayer.setCaptionLayout(subtitleView);
        this.mediaPlayer.setCaptionsEnabled(captionsEnabled);

        controllerView.setMediaPlayer(new ExtendedPlayerControl(mediaPlayer));
        controllerView.setCaptionsEnabled(captionsEnabled);

        initPreviewImage();

        // Starts the controller in ad mode when the first ad break is live. With no ad breaks, it
        // starts out of ad mode.
        if (this.mediaPlayer.getAds().getAdBreaks() != null && this.mediaPlayer.getAds().getAdBreaks().size() > 0
                && PlaybackType.fromAdBreak(this.mediaPlayer.getAds().getAdBreaks().get(0)).equals(PlaybackType.LIVE)) {
            setControllerVisible(false, true);
        } else {
            setControllerVisible(false, false);
        }

        // The ratio is width over height: 1920 by 1080 gives 1.7777778, applied on the handler
        // thread.
        subscriptions.add(mediaPlayer.videoSizeChangedObservable().subscribe(p -> handler.post(() -> setAspectRatioToConstraintLayout(p.getFirst() / (float) p.getSecond()))));

        subscribeToAdEvents(this.mediaPlayer);
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps the surface view's visibility in step with this container's.
        super.setVisibility(visibility);
        if (videoSurfaceView != null) {
            videoSurfaceView.setVisibility(visibility);
        }
    }

    public void addCustomButton(final OnClickListener listener, final String imageUrl,
                                final String description) {
        if (controllerView == null) return;
        controllerView.setHeaderContent(listener, imageUrl, description);
    }

    public void setOnAdClickEventListener(final AdClickListener listener) {
        this.adClickListener = listener;
    }


    /**
     * The cast relies on the surface having been found inside aspectRatioLayout. The ratio string
     * reads width to height, for example 1.7777778:1.
     */
    private void setAspectRatioToConstraintLayout(final float aspectRatio) {
        ViewGroup.LayoutParams params = videoSurfaceView.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params).dimensionRatio = String.valueOf(aspectRatio) + ":1";
        videoSurfaceView.setLayoutParams(params);
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * Disposes every subscription but keeps the container usable. Because setMediaPlayer ignores
     * the same player, passing that player again does not re-subscribe.
     */
    public void clearSubscriptions() {
        subscriptions.clear();
    }
}
