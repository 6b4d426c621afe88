/*
 * A MediaController subclass that adds itself as a child of an anchor view and inflates its own
 * control bar there, binding play/pause, skip, prev/next, full-screen buttons and a seek bar to a
 * MediaPlayerControl. setAnchorView must run before anything shows: it attaches the controller,
 * inflates the layout and binds the views, and show() does not make the bar visible until an
 * anchor exists. A MessageHandler drives two timed messages: FADE_OUT hides the bar after a
 * timeout, and SHOW_PROGRESS refreshes the seek bar and time labels on each whole second while the
 * bar shows and media plays. The seeking flag, set while the user drags the bar, halts those
 * refreshes so they don't fight the drag.
 */
package com.syvalio.discovery.activity.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appboy.ui.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

public class NIMMediaController extends MediaController {

    /**
     * Null until setMediaPlayer is called; most methods return early while it is null.
     */
    private MediaPlayerControl mediaPlayer;
    private ImageButton playPauseButton;
    private ImageButton fastForwardButton;
    private ImageButton rewindButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ProgressBar progressBar;
    private TextView durationText;
    private TextView positionText;
    /**
     * Set by show(int) and cleared by hide(); SHOW_PROGRESS stops rescheduling itself once this is
     * false.
     */
    private boolean showing;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; while set, updateProgress leaves the
     * views alone and returns 0.
     */
    private boolean seeking;
    private View.OnClickListener prevListener;
    private View.OnClickListener nextListener;
    private boolean prevNextEnabled;
    /**
     * When true, bindViews and setPrevNextListeners leave the visibility of the skip and prev/next
     * buttons as the layout has it.
     */
    private boolean compactMode;
    private final Context context;
    /**
     * Set to true in the constructor, so outside compact mode the fast-forward and rewind buttons
     * are made visible.
     */
    private final boolean skipEnabled;
    private ViewGroup anchorView;
    private View controlView;
    private final Handler messageHandler = new MessageHandler(this);
    /**
     * Blocks only the no-argument show(); show(int), touches and key presses still show the bar.
     */
    public boolean suppressAutoShow = false;
    private ImageButton fullScreenButton;
    private View.OnClickListener fullScreenListener;

    @Override
    public void onFinishInflate() {
        // Rebinds only once setAnchorView has inflated a control view; before that there is
        // nothing to bind.
        if (controlView != null) {
            bindViews(controlView);
        }

        super.onFinishInflate();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        mediaPlayer = player;
        // Refreshes the icon at once; updatePlayPauseButton returns early if the control view
        // isn't inflated yet.
        updatePlayPauseButton();
    }

    public final boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private NIMMediaController(Context context) {
        super(context);

        // Kept to get the layout inflater in setAnchorView.
        this.context = context;
        skipEnabled = true;
    }

    public NIMMediaController(Context context, byte ignored) {
        this(context);
    }


    @Override
    public void setAnchorView(View view) {
        // The anchor must be a ViewGroup, as the controller adds itself to it; any other view
        // throws ClassCastException here.
        anchorView = (ViewGroup) view;
        // Detaching from the previous parent first lets setAnchorView run again, since adding a
        // view that already has a parent throws IllegalStateException.
        if (getParent() != null) {
            //we've been here before, so we'll reset
            ((ViewGroup) getParent()).removeView(this);
        }
        // LayoutParams resolves to FrameLayout.LayoutParams here: full anchor width, height
        // wrapped to the control bar.
        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        );

        // Starts GONE so the bar stays hidden until show() runs.
        setVisibility(GONE);
        anchorView.addView(this, frameParams);

        LayoutParams tableParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        );

        // Drops the control view from an earlier call before inflating a fresh one, so repeated
        // anchoring never stacks two bars.
        removeAllViews();
        // Inflated without a root, so the MATCH_PARENT params given to addView below are the ones
        // that apply.
        controlView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.syvalio.discovery.activity.R.layout.media_control, null);
        bindViews(controlView);
        addView(controlView, tableParams);

    }

    public void setFullScreenButtonOnClickListener(View.OnClickListener fullScreenListener) {
        this.fullScreenListener = fullScreenListener;
    }

    /**
     * Finds all of the views contained in the MediaController and binds them to event handlers.
     */
    private void bindViews(View view) {
        playPauseButton = (ImageButton) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_play_pause);
        if (playPauseButton != null) {
            // Gives the play/pause button focus so key input lands on it.
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseListener);
        }

        fastForwardButton = (ImageButton) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_ff);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(fastForwardListener);
            if (!compactMode) {
                fastForwardButton.setVisibility(skipEnabled ? VISIBLE : GONE);
            }
        }

        rewindButton = (ImageButton) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(rewindListener);
            if (!compactMode) {
                rewindButton.setVisibility(skipEnabled ? VISIBLE : GONE);
            }
        }

        // By default these are hidden. They will be shown when setPrevNextListeners() is called
        prevButton = (ImageButton) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_prev);
        // Prev and next stay hidden until setPrevNextListeners has set prevNextEnabled.
        if (prevButton != null && !compactMode && !prevNextEnabled) {
            prevButton.setVisibility(GONE);
        }
        nextButton = (ImageButton) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_next);
        if (nextButton != null && !compactMode && !prevNextEnabled) {
            nextButton.setVisibility(GONE);
        }
        fullScreenButton = (ImageButton) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_full_screen);
        // The listener is read only here, so setting it after setAnchorView has no effect until
        // the views are bound again.
        if (fullScreenListener != null) {
            fullScreenButton.setVisibility(VISIBLE);
            fullScreenButton.setOnClickListener(fullScreenListener);
        } else {
            fullScreenButton.setVisibility(GONE);
        }
        // The seek bar runs on a 0 to 1000 scale, so its progress is a per-mille fraction of the
        // duration.
        progressBar = (SeekBar) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekBarListener);
            }
            progressBar.setMax(1000);
        }

        // Unlike the other ids, this one comes from a different R class.
        durationText = (TextView) view.findViewById(R.id.time);
        positionText = (TextView) view.findViewById(com.syvalio.discovery.activity.R.id.media_controller_time_current);
        // Applies whatever prev/next listeners are already stored to the new buttons.
        updateNavButtons();
    }


    @Override
    public void show() {
        if (!suppressAutoShow) {
            // Default display time is 3000 ms.
            show(3000);
        }
    }

    /**
     * Only disables buttons the player can't support and never re-enables them; setEnabled handles
     * turning them back on.
     */
    private void updateButtonStates() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (playPauseButton != null && !mediaPlayer.canPause()) {
                playPauseButton.setEnabled(false);
            }
            if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
                rewindButton.setEnabled(false);
            }
            if (fastForwardButton != null && !mediaPlayer.canSeekForward()) {
                fastForwardButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            Timber.e(ex);
        }

    }

    /**
     * Displays the media controller for the specified timeout period.
     *
     * @param timeout time after which controller will disappear
     */
    @Override
    public void show(int timeout) {
        // Only the first call after hiding positions and reveals the bar; later calls just refresh
        // the icon and timers.
        if (!showing && anchorView != null) {
            updateProgress();
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }

            updateButtonStates();

            setVisibility(View.VISIBLE);
            float heightDp = 88;
            // Converts the bar height to pixels: at density 2.0, 88 dp is 176 px, so in a 1000 px
            // anchor y is 824 and the bar covers the bottom 176 px.
            float heightPx = heightDp * getContext().getResources().getDisplayMetrics().density;
            int y = anchorView.getHeight();
            setY(y - heightPx);
            // Keeps the bar above the anchor's other children.
            bringToFront();
            showing = true;
        }

        updatePlayPauseButton();
        // Starts the once-a-second refresh loop in MessageHandler.
        messageHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
        Message msg = messageHandler.obtainMessage(MessageHandler.FADE_OUT);
        // A timeout of 0 schedules no fade-out and leaves any fade-out already pending in place.
        if (timeout != 0) {
            messageHandler.removeMessages(MessageHandler.FADE_OUT);
            messageHandler.sendMessageDelayed(msg, timeout);
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * Hides the media controller.
     */
    @Override
    public void hide() {
        // Before an anchor is set, hiding does nothing and showing keeps its value.
        if (anchorView == null) {
            return;
        }

        try {
            setVisibility(View.GONE);
            messageHandler.removeMessages(MessageHandler.SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Timber.e(ex, "already removed");
        }

        showing = false;
    }

    // Rewind step in milliseconds
    private static final int stepTime = 5000;

    /**
     * Converts an integer representing a number of milliseconds to a human readable time format.
     *
     * @param timeMs number of milliseconds represented by this integer
     * @return human-readable String representing the number of milliseconds in hours, minutes and seconds
     */
    private static String formatTime(int timeMs) {
        // Whole seconds only: 3725000 ms gives 1:02:05, and 65000 ms gives 01:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Updates the progress bar and timestamp views based on the media player's current settings.
     *
     * @return integer representing the current time in ms within the media file
     */
    private int updateProgress() {
        if (mediaPlayer == null || seeking) {
            return 0;
        }

        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // Multiplying in long avoids int overflow past about 2147483 ms; 90000 ms of
                // 360000 ms gives 250.
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }

            int percent = mediaPlayer.getBufferPercentage();
            // Buffer percentage 0 to 100 is scaled by 10 to match the 0 to 1000 bar.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }
        if (positionText != null) {
            positionText.setText(formatTime(position));
        }
        return position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the bar restarts its 3 s timeout and is consumed.
        show(3000);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(3000);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no player, every key event is consumed without any action.
        if (mediaPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // True only for the first down event, so key repeats and up events don't toggle again,
        // though they are still consumed below.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                show(3000);
                if (playPauseButton != null) {
                    playPauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and pause keys act only when they would change the state, unlike the toggle
            // above.
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayPauseButton();
                show(3000);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseButton();
                show(3000);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // don't show the controls for volume adjustment
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the bar and are always consumed, so they don't reach other
            // handlers.
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key shows the bar for 3 s before normal dispatch.
        show(3000);
        return super.dispatchKeyEvent(event);
    }

    private final OnClickListener playPauseListener = new OnClickListener() {
        public void onClick(View v) {
            togglePlayPause();
            show(3000);
        }
    };

    public final void updatePlayPauseButton() {
        if (controlView == null || playPauseButton == null || mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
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


    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // One hour (3600000 ms) keeps the bar from fading while the user drags.
            show(3600000);
            seeking = true;
            messageHandler.removeMessages(MessageHandler.SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mediaPlayer == null) {
                return;
            }

            // Drops changes made by updateProgress, so only user drags seek.
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Reverses the per-mille mapping: progress 250 of a 360000 ms track seeks to 90000 ms;
            // long math avoids overflow.
            long newposition = ((long) mediaPlayer.getDuration() * progress) / 1000L;
            // Seeks on every change while dragging, not only on release.
            mediaPlayer.seekTo((int) newposition);
            if (positionText != null) {
                positionText.setText(formatTime((int) newposition));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            seeking = false;
            updateProgress();
            updatePlayPauseButton();
            show(3000);

            // Restarts the refresh loop stopped when the drag began.
            messageHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
        }
    };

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
        if (prevButton != null) {
            // Prev and next are enabled only when a listener for them exists.
            prevButton.setEnabled(enabled && prevListener != null);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        // Re-disables any control the player can't support after enabling everything.
        updateButtonStates();
        super.setEnabled(enabled);
    }

    private final OnClickListener rewindListener = new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }


            int pos = mediaPlayer.getCurrentPosition();
            // Steps back stepTime, 5000 ms, from the current position.
            pos -= stepTime;
            mediaPlayer.seekTo(pos);
            updateProgress();

            show(3000);
        }
    };

    private final OnClickListener fastForwardListener = new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            int pos = mediaPlayer.getCurrentPosition();
            // Steps forward 15000 ms, three times the rewind step.
            pos += 15000; // milliseconds
            mediaPlayer.seekTo(pos);
            updateProgress();
            show(3000);
        }
    };

    private void updateNavButtons() {
        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            // A null listener clears the click handler and disables the button.
            prevButton.setEnabled(prevListener != null);

        }

        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);

        }
    }


    @Override
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
        nextListener = next;
        prevListener = prev;
        prevNextEnabled = true;

        if (controlView != null) {
            updateNavButtons();

            if (prevButton != null && !compactMode) {
                prevButton.setVisibility(View.VISIBLE);
            }
            if (nextButton != null && !compactMode) {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static and holding the controller by weak reference, so pending delayed messages don't keep
     * a discarded controller alive.
     */
    private static class MessageHandler extends Handler {

        private static final int FADE_OUT = 1;

        private static final int SHOW_PROGRESS = 2;

        private final WeakReference<NIMMediaController> controllerRef;

        MessageHandler(NIMMediaController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            NIMMediaController controller = controllerRef.get();
            // Once the controller is collected or has no player, messages are dropped, including
            // FADE_OUT.
            if (controller == null || controller.mediaPlayer == null) {
                return;
            }
            int pos;
            switch (msg.what) {
            case FADE_OUT:
                controller.hide();
                break;
            case SHOW_PROGRESS:
                pos = controller.updateProgress();
                if (!controller.seeking && controller.showing && controller.mediaPlayer.isPlaying()) {
                    msg = obtainMessage(SHOW_PROGRESS);
                    // Delays to the next whole second of playback: at 12340 ms, 1000 - 340 gives
                    // 660 ms, landing at 13000 ms.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                }
                break;
            }
        }

    }
}
