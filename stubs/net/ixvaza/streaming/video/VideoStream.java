// Stand-in for the streaming library's VideoStream: a session's video track; starting and stopping
// it runs its source's start and stop hooks.
package net.ixvaza.streaming.video;

import net.ixvaza.streaming.video.source.VideoSource;

public class VideoStream {
    private final VideoSource mSource;
    private VideoQuality mQuality = new VideoQuality();
    private boolean mStreaming;

    public VideoStream(VideoSource source) {
        mSource = source;
    }

    public void setVideoQuality(VideoQuality quality) {
        mQuality = quality;
    }

    public VideoQuality getVideoQuality() {
        return mQuality;
    }

    public synchronized void start() {
        if (mStreaming) return;
        mSource.beforeStart();
        mStreaming = true;
        mSource.afterStart();
    }

    public synchronized void stop() {
        if (!mStreaming) return;
        mSource.beforeStop();
        mStreaming = false;
        mSource.afterStop();
    }
}
