/*
 * Draws player controls over an anchor ViewGroup and drives a MediaPlayerControl through them.
 * Both setMediaPlayer and setAnchorView must run first: setAnchorView inflates the layout and
 * wires the buttons and seek bar, and show() does nothing until both are set. Each show() copies
 * the player's position, length, buffer and state into the widgets. It also restarts a timer whose
 * mHide runnable takes the view off the anchor. The seek bar uses a fixed 0 to PROGRESS_MAX scale
 * that is mapped onto the clip's length.
 */
package com.zalnero.clo1.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnero.clo1.R;

import java.util.Locale;

/**
 * The player's controller: play/pause, a seek bar, the position and length of the clip, and a
 * full-screen button. show() places it in the anchor view, and it hides itself after a few
 * seconds.
 */
public class VideoControllerView extends FrameLayout {

    private static final int TIMEOUT = 3000;
    /**
     * One bar step is a thousandth of the clip, so for a 60 000 ms clip a step is 60 ms.
     */
    private static final int PROGRESS_MAX = 1000;

    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;

    /**
     * Removing the view only detaches it. Its inflated widgets and listeners stay in place, so the
     * next show() can add it back as it is.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            if (mAnchor != null) {
                mAnchor.removeView(VideoControllerView.this);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
        // Clears any earlier inflation so that a second call does not stack a second copy of the
        // layout.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this);

        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPlayer is used here without a check, so setMediaPlayer must come before the
                // user can tap.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                show();
            }
        });

        findViewById(R.id.fullscreen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.toggleFullScreen();
            }
        });

        mCurrentTime = (TextView) findViewById(R.id.time_current);
        mEndTime = (TextView) findViewById(R.id.time);
        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        mProgress.setMax(PROGRESS_MAX);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // show() also calls setProgress, which fires this listener with fromUser false.
                // This check keeps that refresh from turning into a seek.
                if (fromUser) {
                    // The long product avoids int overflow on clips longer than about 35 minutes.
                    // For a length of 60 000 ms and progress 500, it gives 30 000.
                    int position = (int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX);
                    mPlayer.seekTo(position);
                    mCurrentTime.setText(stringForTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stays on screen while the bar is dragged.
                removeCallbacks(mHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
    }

    /**
     * Shows the controller in the anchor and refreshes it from the player. Before setMediaPlayer
     * and setAnchorView it does nothing.
     */
    public void show() {
        if (mPlayer == null || mAnchor == null) {
            return;
        }
        // addView would throw if the view already had a parent, so the view is added only on the
        // first show after a hide.
        if (getParent() == null) {
            mAnchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A zero or unknown length skips this update instead of dividing by zero, and the bar
        // stays where it was.
        if (duration > 0) {
            mProgress.setProgress((int) ((long) PROGRESS_MAX * position / duration));
        }
        // Maps 0 to 100 percent onto the bar's scale, so 40 percent becomes 400.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * PROGRESS_MAX / 100);
        mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
        mPauseButton.setImageResource(mPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPauseButton.setEnabled(mPlayer.canPause());

        // Dropping the pending hide first keeps only one queued, so every show gives a full
        // TIMEOUT again.
        removeCallbacks(mHide);
        postDelayed(mHide, TIMEOUT);
    }

    private String stringForTime(int timeMs) {
        // Truncates to whole seconds and does not cap the minutes, so 3 725 000 ms gives "62:05".
        int seconds = timeMs / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
