package com.lanravo.util;

import android.media.MediaPlayer;

/**
 * MediaPlayer that also keeps the url of its video and whether it is prepared and shown full
 * screen.
 */
public class MyMediaPlayer extends MediaPlayer {
    private String mVideoURI;
    private boolean mIsPrepared;
    private boolean mFullScreen;

    public String getVideoURI() {
        return mVideoURI;
    }

    public void setVideoURI(String videoURI) {
        mVideoURI = videoURI;
    }

    public void setIsPrepared(boolean isPrepared) {
        mIsPrepared = isPrepared;
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }
}
