/*
 * A caller starts this screen through showRemoteVideo, which puts the video URL into the intent.
 * onCreate reads that URL back, sets both listeners to finish the activity, and starts playback at
 * once, so nothing needs to happen after launch.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanravo.R;

/**
 * Plays one replay video over the whole screen with the standard media controls, and closes when
 * it ends or cannot be played.
 */
public class FullScreenVideoActivity extends Activity {
    private static final String EXTRA_VIDEO_URL = "video_url";

    /**
     * The URL goes into the extra unchanged and is parsed only when the activity is created.
     */
    public static void showRemoteVideo(Activity activity, String url) {
        Intent intent = new Intent(activity, FullScreenVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_video);
        VideoView videoView = findViewById(R.id.full_screen_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                finish();
                return true;
            }
        });
        // String.valueOf turns a missing extra into text before Uri.parse sees it; Uri.parse
        // throws on null.
        videoView.setVideoURI(Uri.parse(String.valueOf(getIntent().getStringExtra(EXTRA_VIDEO_URL))));
        videoView.start();
    }
}
