/*
 * Needs setMediaPlayer and setAnchorView, in either order, before show has anything to drive. show
 * attaches the view to the anchor, starts a half-second progress loop and schedules the hide, and
 * each tap or finished drag calls show again to push the hide back. Two posted runnables do all
 * the timing, and the mShowing and mDragging flags gate them.
 */
package com.lanravo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Locale;

/**
 * Play/pause, seek bar with times and a full-screen button over the bottom of an anchor view,
 * driving a MediaPlayerControl. show() brings it up for three seconds.
 */
public class VideoControllerView extends FrameLayout {
    private static final int SHOW_TIMEOUT_MS = 3000;
    private static final int PROGRESS_INTERVAL_MS = 500;

    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private ImageButton mPauseButton;
    private ImageButton mFullScreenButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    /**
     * True from attaching in show until hide; the progress loop stops reposting once it is false.
     */
    private boolean mShowing;
    /**
     * True while the thumb is held, so the loop does not move it under the finger.
     */
    private boolean mDragging;

    /**
     * What the controller needs of a player.
     */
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

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            // The loop keeps itself going only while shown with a player; hide clears both the
            // flag and the pending post.
            if (mShowing && mPlayer != null) {
                if (!mDragging) {
                    updateProgress();
                }
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        // updateButtons returns early until setAnchorView has inflated the buttons, which is why
        // setAnchorView calls it again at its end.
        updateButtons();
    }

    /**
     * The controller is laid over the bottom of this view while shown.
     */
    public void setAnchorView(ViewGroup anchor) {
        // Detaches from any previous anchor before mAnchor is replaced; otherwise the controller
        // would stay in the old one.
        hide();
        mAnchor = anchor;
        // Drops controls from an earlier call so repeated calls do not stack them.
        removeAllViews();
        View controls = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this, false);
        addView(controls);
        mPauseButton = controls.findViewById(R.id.video_controller_pause);
        mFullScreenButton = controls.findViewById(R.id.video_controller_fullscreen);
        mProgress = controls.findViewById(R.id.video_controller_progress);
        mCurrentTime = controls.findViewById(R.id.video_controller_time_current);
        mEndTime = controls.findViewById(R.id.video_controller_time_end);
        // The bar counts thousandths of the duration, whatever the video's length.
        mProgress.setMax(1000);

        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                updateButtons();
                show();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.toggleFullScreen();
                }
            }
        });
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out updateProgress's own setProgress calls, which would
                // otherwise seek the player.
                if (fromUser && mPlayer != null) {
                    // Long arithmetic keeps duration × 1000 from overflowing an int for videos
                    // over about 35 minutes; for example, progress 250 of a 120000 ms video seeks
                    // to 30000 ms.
                    int position = (int) ((long) mPlayer.getDuration() * progress / 1000L);
                    mPlayer.seekTo(position);
                    mCurrentTime.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                // Cancels the pending hide for the whole drag; onStopTrackingTouch calls show to
                // schedule a new one.
                removeCallbacks(mHide);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show();
            }
        });
        updateButtons();
    }

    /**
     * Shows the controls for three seconds (again from now if already shown). Needs an anchor.
     */
    public void show() {
        if (mAnchor == null) {
            return;
        }
        if (!mShowing) {
            mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
            // Starts the loop only on first showing, so repeated show calls never run two loops.
            post(mShowProgress);
        }
        updateProgress();
        updateButtons();
        // Removing first restarts the three seconds from now instead of keeping an earlier
        // deadline.
        removeCallbacks(mHide);
        postDelayed(mHide, SHOW_TIMEOUT_MS);
    }

    private void hide() {
        if (mShowing && mAnchor != null) {
            mAnchor.removeView(this);
        }
        mShowing = false;
        removeCallbacks(mShowProgress);
        removeCallbacks(mHide);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player may be released with the screen; stop reading it.
        removeCallbacks(mShowProgress);
        removeCallbacks(mHide);
    }

    private void updateProgress() {
        if (mPlayer == null || mProgress == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // An unknown or zero duration leaves the bar untouched instead of dividing by zero; 45000
        // of 180000 ms gives 250.
        if (duration > 0) {
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // A buffer percentage of 0 to 100, times 10, fits the 0 to 1000 scale.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(formatTime(position));
        mEndTime.setText(formatTime(duration));
    }

    private void updateButtons() {
        if (mPlayer == null || mPauseButton == null) {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPauseButton.setEnabled(mPlayer.canPause());
        mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
        mFullScreenButton.setSelected(mPlayer.isFullScreen());
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    private static String formatTime(int ms) {
        // Negative times show as 0:00; 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5
        // seconds, written "1:02:05", and 65000 ms gives "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
