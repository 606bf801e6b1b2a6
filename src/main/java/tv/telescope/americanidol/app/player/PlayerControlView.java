/*
 * Provides a media-controller overlay that inflates player_control_view, wires play/pause, rewind,
 * fast-forward, caption, seek bar and header views, and drives the MediaPlayerControl given
 * through setMediaPlayer. A main-looper Handler runs two self-contained jobs: FADE_OUT hides the
 * overlay after a timeout, and SHOW_PROGRESS refreshes the bar and time labels once per second
 * while the overlay is visible and playing. Each button press calls show again, which re-arms the
 * fade timer. The userSeeking flag stops the progress loop while the thumb is dragged, and
 * accessibility delegates push back the fade whenever a control gains accessibility focus.
 */
package tv.telescope.americanidol.app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.abcdigital.abc.americanidol.R;
import com.evtetec.datg.novacorps.player.MediaPlayer;

import analytics.PlayerActions;

import java.util.Formatter;
import java.util.Locale;

import playback.ExtendedPlayerControl;

import util.CaptionPreferences;
import util.DeviceUtils;

public class PlayerControlView extends FrameLayout {

    private MediaController.MediaPlayerControl mediaPlayer;
    private View headerView;
    private View controlsView;
    private ImageButton playPauseButton;
    private ImageButton fastForwardButton;
    private ImageButton rewindButton;
    private ImageButton captionButton;
    /**
     * Local mirror of the caption state; it is flipped by the caption button and overwritten by
     * setCaptionsEnabled.
     */
    private boolean captionsEnabled = false;
    private ProgressBar progressBar;
    private TextView currentTimeView;
    private TextView durationView;
    private ImageButton closeButton;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * formatter writes into formatBuilder, so formatTime must clear the builder before each format
     * call.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    /**
     * Starts true and is cleared by the first hide, so the second "controls hidden" announcement
     * is spoken only once.
     */
    private boolean pendingHideAnnouncement;
    /**
     * Milliseconds until auto-hide: 6000 on tablets, 3000 otherwise, set in init.
     */
    private int showTimeout;
    private CharSequence pauseLabel;
    private CharSequence playLabel;
    private boolean isTablet;
    /**
     * Set only while the user drags the seek bar; updateProgress returns early and the progress
     * loop stops while it is true.
     */
    private boolean userSeeking;



    public PlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * On a hidden overlay it first refreshes progress, shows the view and moves focus to
     * play/pause, with a 2.5 s delay plus a focus event on tablets. Every call then refreshes the
     * button, kicks the progress loop and, for a non-zero timeout, replaces any pending fade.
     */
    private void show(final int timeout) {
        if (!isShowing()) {
            updateProgress();
            setVisibility(VISIBLE);

            if (playPauseButton != null) {
                if (isTablet) {
                    this.postDelayed(() -> {
                        playPauseButton.requestFocus();
                        playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }, 2500);
                } else {
                    this.post(() -> playPauseButton.requestFocus());
                }
            }
        }

        updatePlayPauseButton();
        updateHandler.sendEmptyMessage(SHOW_PROGRESS);
        Message msg = updateHandler.obtainMessage(FADE_OUT);
        // A timeout of 0 leaves any fade already queued in place and adds none.
        if (timeout != 0) {
            updateHandler.removeMessages(FADE_OUT);
            updateHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Converts milliseconds to a clock string. For example, 3725000 gives 3725 s, which is 1 h, 2
     * min, 5 s, shown as "1:02:05"; 65000 gives "01:05".
     */
    private String formatTime(int time) {
        int totalSeconds = time / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Clearing the shared builder stops this result from being appended to the previous one.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * The icon and label describe the action a tap will perform, so enabled captions show the
     * "off" icon.
     */
    private void updateCaptionButton() {
        if (null == captionButton) {
            return;
        }

        if (captionsEnabled) {
            captionButton.setImageResource(R.drawable.ic_speaker_notes_off_white_24px);
            captionButton.setContentDescription(getContext().getString(R.string.btn_caption_off));
        } else {
            captionButton.setImageResource(R.drawable.ic_speaker_notes_white_24px);
            captionButton.setContentDescription(getContext().getString(R.string.btn_caption_on));
        }
    }

    private void togglePlayPause() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPauseButton();
    }

    /**
     * Analytics runs before the toggle, so a tap while playing is logged as a pause.
     */
    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer.isPlaying()) {
                PlayerActions.onPauseClick(mediaPlayer);
            } else {
                PlayerActions.onPlayClick(mediaPlayer);
            }

            togglePlayPause();
            show(showTimeout);
        }
    };

    private final View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerActions.onRewindClick(mediaPlayer);
            int pos = mediaPlayer.getCurrentPosition();
            // Rewind steps back 5000 ms from the current position.
            pos -= 5000; // milliseconds
            mediaPlayer.seekTo(pos);

            updateProgress();
            show(showTimeout);
        }
    };

    private final View.OnClickListener fastForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerActions.onFastForwardClick(mediaPlayer);
            int pos = mediaPlayer.getCurrentPosition();
            // Fast-forward steps ahead 15000 ms from the current position.
            pos += 15000; // milliseconds
            mediaPlayer.seekTo(pos);

            updateProgress();
            show(showTimeout);
        }
    };

    private final View.OnClickListener captionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerActions.onCaptionClick(mediaPlayer);
            // Captions change only when the control exposes the underlying MediaPlayer; otherwise
            // the tap just logs the click and re-shows the overlay. The new state is applied to
            // the player and saved to the stored preference.
            if (mediaPlayer instanceof ExtendedPlayerControl) {
                MediaPlayer player = ((ExtendedPlayerControl) mediaPlayer).getMediaPlayer();

                captionsEnabled = !captionsEnabled;
                player.setCaptionsEnabled(captionsEnabled);
                CaptionPreferences.setCaptionsEnabled(getContext(), captionsEnabled);

                updateCaptionButton();
                // Sending a hover event makes the screen reader re-read the button's new content
                // description.
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }

            show(showTimeout);
        }
    };

    /**
     * Seeks live while dragging: each user-made change moves the player and updates both labels
     * before the optional preview listener is called.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mediaPlayer.getDuration();
            // Maps bar units to milliseconds. With a duration of 200000, progress 250 and max
            // 1000, the result is 50000 ms.
            long newposition = (duration * progress) / bar.getMax();
            mediaPlayer.seekTo((int) newposition);
            if (currentTimeView != null) {
                currentTimeView.setText(formatTime((int) newposition));
            }

            if (durationView != null) {
                // The duration label shows time remaining; in the example above that is 150000 ms,
                // or "02:30".
                durationView.setText(formatTime((int) (duration - newposition)));
            }

            if (null != previewSeekBarListener) {
                previewSeekBarListener.onProgressChanged(bar, progress, fromuser);
            }
        }

        // Showing with a one-hour timeout keeps the overlay up during the drag. Removing
        // SHOW_PROGRESS stops the loop from moving the thumb under the finger.
        public void onStartTrackingTouch(SeekBar bar) {
            show(3600000);
            userSeeking = true;
            PlayerActions.onSeekStart(mediaPlayer);

            updateHandler.removeMessages(SHOW_PROGRESS);

            if (null != previewSeekBarListener) {
                previewSeekBarListener.onStartTrackingTouch(bar);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // The flag must be cleared before updateProgress, which otherwise returns immediately.
            userSeeking = false;
            long duration = mediaPlayer.getDuration();
            long newposition = (duration * bar.getProgress()) / bar.getMax();
            mediaPlayer.seekTo((int) newposition);
            updateProgress();
            updatePlayPauseButton();
            show(showTimeout);
            PlayerActions.onSeekStop(mediaPlayer);

            updateHandler.sendEmptyMessage(SHOW_PROGRESS);

            if (null != previewSeekBarListener) {
                previewSeekBarListener.onStopTrackingTouch(bar);
            }
        }
    };

    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * The handler is bound to the main looper so its messages touch views on the UI thread.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            int pos;

            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    pos = updateProgress();
                    if (!userSeeking && isShowing() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay lines the next tick up with the next whole second of playback:
                        // at position 12340 it waits 660 ms. The loop ends once the user is
                        // seeking, the overlay is hidden or playback stops, and is restarted by
                        // show or onStopTrackingTouch.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * Device type and timeout are set before inflation, then views are looked up and wired. The
     * play/pause, skip, caption and progress views are null-checked, while the time, close, title,
     * subtitle, header and controls views are used directly.
     */
    private void init(final Context context) {
        isTablet = DeviceUtils.isTablet(context);
        showTimeout = isTablet ? 6000 : 3000;
        userSeeking = false;
        pendingHideAnnouncement = true;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.player_control_view, this);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Shared delegate that restarts the fade countdown when a control receives accessibility
        // focus, giving screen-reader users a full showTimeout from their last focus move.
        final View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                // The timer is re-armed only if a fade is already pending, so an overlay shown
                // without a timeout stays that way.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && isShowing() && updateHandler.hasMessages(FADE_OUT)) {
                    updateHandler.removeMessages(FADE_OUT);
                    Message msg = updateHandler.obtainMessage(FADE_OUT);
                    updateHandler.sendMessageDelayed(msg, showTimeout);
                }
            }
        };

        playLabel = context.getString(R.string.btn_play);
        pauseLabel = context.getString(R.string.btn_pause);

        playPauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != playPauseButton) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseClickListener);
            playPauseButton.setAccessibilityDelegate(accessibilityDelegate);
        }

        fastForwardButton = (ImageButton) findViewById(R.id.ffwd);
        if (null != fastForwardButton) {
            fastForwardButton.setOnClickListener(fastForwardClickListener);
            fastForwardButton.setAccessibilityDelegate(accessibilityDelegate);
        }

        rewindButton = (ImageButton) findViewById(R.id.rew);
        if (null != rewindButton) {
            rewindButton.setOnClickListener(rewindClickListener);
            rewindButton.setAccessibilityDelegate(accessibilityDelegate);
        }

        captionButton = (ImageButton) findViewById(R.id.caption);
        if (null != captionButton) {
            captionButton.setOnClickListener(captionClickListener);
            // The caption button gets its own delegate with the same fade-restart logic.
            captionButton.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onPopulateAccessibilityEvent(host, event);
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && isShowing() && updateHandler.hasMessages(FADE_OUT)) {
                        updateHandler.removeMessages(FADE_OUT);
                        Message msg = updateHandler.obtainMessage(FADE_OUT);
                        updateHandler.sendMessageDelayed(msg, showTimeout);
                    }
                }
            });
        }

        progressBar = (ProgressBar) findViewById(R.id.mediacontroller_progress);
        if (null != progressBar) {
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekBarChangeListener);
            }
            // Progress is kept in thousandths of the duration; the buffer percentage is scaled by
            // 10 to match.
            progressBar.setMax(1000);

            progressBar.setAccessibilityDelegate(accessibilityDelegate);
        }

        durationView = (TextView) findViewById(R.id.time);
        durationView.setAccessibilityDelegate(accessibilityDelegate);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        currentTimeView.setAccessibilityDelegate(accessibilityDelegate);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        closeButton = (ImageButton) findViewById(R.id.ibtn_close);
        closeButton.setAccessibilityDelegate(accessibilityDelegate);

        titleView = findViewById(R.id.tv_title);
        titleView.setAccessibilityDelegate(accessibilityDelegate);

        subtitleView = findViewById(R.id.tv_subtitle);
        subtitleView.setAccessibilityDelegate(accessibilityDelegate);

        headerView = findViewById(R.id.header_view);
        headerView.setVisibility(View.GONE);
        controlsView = findViewById(R.id.controls_view);

        // The overlay starts GONE, so isShowing is false until the first show.
        setVisibility(GONE);
    }

    /**
     * Returns the current position in milliseconds, or 0 when there is no player or the user is
     * seeking; the handler uses the return value to time the next tick.
     */
    private int updateProgress() {
        if (mediaPlayer == null || userSeeking) {
            return 0;
        }

        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            // Unknown or zero duration leaves the bar untouched while the labels still update. For
            // example, position 45000 of 180000 gives progress 250. The product 1000 × position
            // would exceed int range beyond about 2147483 ms.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = (long) progressBar.getMax() * position / duration;
                progressBar.setProgress((int) pos);
            }

            int percent = mediaPlayer.getBufferPercentage();
            // A buffer percentage of 0–100 becomes 0–1000 on the secondary track.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (null != durationView) {
            // Shows the time remaining, not the total length.
            durationView.setText(formatTime(duration - position));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Shows the header; when hidePlayer is true, the controls are kept invisible and no "controls
     * shown" announcement is made. It then shows the overlay with the given timeout.
     */
    public void showHeader(int timeoutMillis, boolean hidePlayer) {
        headerView.setVisibility(View.VISIBLE);
        controlsView.setVisibility(hidePlayer ? View.INVISIBLE : View.VISIBLE);

        if (!hidePlayer) {
            this.post(() -> announceForAccessibility(getContext().getText(R.string.player_controls_shown)));
        }

        show(timeoutMillis);
    }

    public void showDefault(boolean hidePlayer) {
        showHeader(showTimeout, hidePlayer);
    }

    /**
     * INVISIBLE keeps the controls' layout space, so the header does not shift.
     */
    public void setControlsVisible(boolean visible) {
        controlsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, including when no player is
     * set.
     */
    public void updatePlayPauseButton() {
        if (null == playPauseButton) {
            return;
        }

        boolean playing = mediaPlayer != null && mediaPlayer.isPlaying();

        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_pause_white_36px);
            playPauseButton.setContentDescription(pauseLabel);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_36px);
            playPauseButton.setContentDescription(playLabel);
        }
    }

    /**
     * Drops the pending FADE_OUT and SHOW_PROGRESS messages so the main-looper handler stops
     * calling into a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * enabled must not be null because it is unboxed into the primitive field. Only the button's
     * look changes; the player and the stored preference are not touched.
     */
    public void setCaptionsEnabled(Boolean enabled) {
        captionsEnabled = enabled;
        updateCaptionButton();
    }

    /**
     * Only play/pause, rewind, fast-forward and the progress bar are toggled; the caption and
     * close buttons keep their state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }

        if (fastForwardButton != null) {
            fastForwardButton.setEnabled(enabled);
        }

        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }

        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    /**
     * Does not start the progress loop; the next show does.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mediaPlayer = player;
        updatePlayPauseButton();
    }

    /**
     * Stops the progress loop, hides the view and posts the "hidden" announcement, plus a second
     * one on the first hide only.
     */
    public void hide() {
        if (!isShowing()) {
            return;
        }

        try {
            updateHandler.removeMessages(SHOW_PROGRESS);
            setVisibility(GONE);
            this.post(() -> announceForAccessibility(getContext().getText(R.string.player_controls_hidden)));
            // The flag is cleared after this check, so only the first hide posts the second
            // message.
            if (pendingHideAnnouncement) {
                this.post(() -> announceForAccessibility(getContext().getText(R.string.player_controls_hidden2)));
            }
            pendingHideAnnouncement = false;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    public void setHeaderContent(final View.OnClickListener onCloseBtnClickListener, String title, String subTitle) {
        if (null != closeButton) {
            closeButton.setOnClickListener(onCloseBtnClickListener);
        }

        if (null != titleView) {
            titleView.setText(title);
        }

        if (null != subtitleView) {
            subtitleView.setText(subTitle);
        }
    }

    /**
     * Optional listener that receives every seek bar callback after this view's own handling; null
     * means none.
     */
    private SeekBar.OnSeekBarChangeListener previewSeekBarListener;

    public void setPreviewSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        previewSeekBarListener = seekBarChangeListener;
    }


}
