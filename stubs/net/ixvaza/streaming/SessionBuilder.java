// Stand-in for the streaming library's SessionBuilder: builds a Session from the chosen video
// source; only the H.264 video encoder and no audio are supported.
package net.ixvaza.streaming;

import android.content.Context;

import net.ixvaza.streaming.video.VideoStream;
import net.ixvaza.streaming.video.source.VideoSource;

public class SessionBuilder {
    public static final int AUDIO_NONE = 0;
    public static final int VIDEO_H264 = 1;

    private static final SessionBuilder INSTANCE = new SessionBuilder();

    private Context mContext;
    private int mVideoEncoder;
    private VideoSource mVideoSource;

    public static SessionBuilder getInstance() {
        return INSTANCE;
    }

    public SessionBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        if (encoder != AUDIO_NONE) throw new IllegalArgumentException("Audio is not supported");
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        mVideoEncoder = encoder;
        return this;
    }

    /** The projection's frames come upright: no preview to turn. */
    public SessionBuilder setPreviewOrientation(int orientation) {
        return this;
    }

    public SessionBuilder setVideoSource(VideoSource source) {
        mVideoSource = source;
        return this;
    }

    public Session build() {
        if (mContext == null) throw new IllegalStateException("No context set");
        return new Session(mVideoEncoder == VIDEO_H264 && mVideoSource != null ? new VideoStream(mVideoSource) : null);
    }
}
