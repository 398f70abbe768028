// Stand-in for the streaming library's Session: the tracks streamed together (here video only).
package net.ixvaza.streaming;

import net.ixvaza.streaming.video.VideoStream;

public class Session {
    private final VideoStream mVideoTrack;

    Session(VideoStream videoTrack) {
        mVideoTrack = videoTrack;
    }

    public VideoStream getVideoTrack() {
        return mVideoTrack;
    }

    public void start() {
        if (mVideoTrack != null) mVideoTrack.start();
    }

    public void stop() {
        if (mVideoTrack != null) mVideoTrack.stop();
    }
}
