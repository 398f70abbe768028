/*
 * Acts as a video source that never supplies frames itself: it gives the encoder's input surface
 * to whichever receiver handles the local broadcasts it sends. When the codec is about to start,
 * beforeMediaCodecStart reads the width and height from the codec's output format, creates an
 * input surface and passes it to setSurface, which broadcasts the surface together with that size.
 * On stop, beforeStop broadcasts a stop action carrying the same surface, and afterStop then
 * releases it. The surface and size fields are shared across these calls, so they must run in that
 * order.
 */
package net.ixvaza.streaming.video.source;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.ixvaza.streaming.hw.NV21Convertor;

public class ProjectionVideoSource extends VideoSource {

    private static String TAG = "ProjectionVideoSource";

    /**
     * Extra keys and broadcast action names used to exchange the surface and its size with
     * receivers.
     */
    public static final String SURFACE_KEY = "surface";
    public static final String SURFACE_SIZE_KEY = "surface_size";
    public static final String NEW_RECORDING_SURFACE = "com.lanravo.replay.recording.new_recording_surface";
    public static final String STOP_RECORDING_SURFACE = "com.lanravo.replay.recording.stop_recording_service";
    public static final String SUSPEND_RECORDING = "com.lanravo.replay.recording.suspend_recording";
    public static final String RESUME_RECORDING = "com.lanravo.replay.recording.resume_recording";

    /**
     * Reused for both the new-surface broadcast and the stop broadcast.
     */
    private Intent mSurfaceIntent;
    private Point mVideoSize;
    private Surface mSurface;
    /**
     * Only the application context is kept, and it is used to get the LocalBroadcastManager.
     */
    private WeakReference<Context> mApplication;

    private static Handler staticHandler;
    private static HandlerThread sHandlerThread;

    @SuppressLint("NewApi")
    public ProjectionVideoSource(Context context, final int resultCode, final Intent mediaProjectionIntent) {
        mApplication = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    public void beforeMediaRecorder() {

    }

    @Override
    public void initializeMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void afterMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void beforeEncodeWithMediaCodecMethod1() {

    }

    @Override
    public void afterEncodeWithMediaCodecMethod1(NV21Convertor convertor, MediaCodec mediaCodec) {

    }

    @SuppressLint("NewApi")
    @Override
    public void beforeEncodeWithMediaCodecMethod2() {
    }

    @Override
    public void afterEncodeWithMediaCodecMethod2(MediaCodec mediaCodec) {

    }

    @Override
    public void initializeMediaFormat(MediaFormat mediaFormat) {

    }

    @Override
    public void startPreview() {

    }

    @Override
    public void stopPreview() {

    }

    @Override
    public boolean isColorFormatValid(int colorFormat) {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void beforeMediaCodecStart(MediaCodec mediaCodec) {
        MediaFormat mediaFormat = mediaCodec.getOutputFormat();
        // Saved before setSurface runs, because the broadcast carries this size as an extra.
        mVideoSize = new Point(mediaFormat.getInteger(MediaFormat.KEY_WIDTH), mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
        // MediaCodec allows createInputSurface only after configure and before start, so this
        // hook's timing fits that rule.
        setSurface(mediaCodec.createInputSurface());
    }

    public void setSurface(final Surface surface){
        this.mSurface = surface;
        // A null surface is stored but not broadcast. If beforeMediaCodecStart has not run, the
        // size extra is null.
        if(mSurface != null) {
            mSurfaceIntent = new Intent(NEW_RECORDING_SURFACE);
            mSurfaceIntent.putExtra(SURFACE_KEY, mSurface);
            mSurfaceIntent.putExtra(SURFACE_SIZE_KEY, mVideoSize);
            LocalBroadcastManager.getInstance(mApplication.get()).sendBroadcast(mSurfaceIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void resetMediaCodec(MediaCodec mediaCodec) {

    }

    /**
     * Releasing the surface and then clearing the field means a second call does nothing.
     */
    @SuppressLint("NewApi")
    @Override
    public void afterStop() {
        if(mSurface != null)
            mSurface.release();
        mSurface = null;
    }

    @Override
    public void beforeTestMediaCodecApi() {

    }

    @Override
    public Map<String, Object> beforeTestMediaRecorderApi() {
        return null;
    }

    @Override
    public Map<String, Object> afterTestMediaRecorderApiPrepared(Map<String, Object> params, MediaRecorder mediaRecorder) {
        return null;
    }

    @Override
    public Map<String, Object> afterTestMediaRecorderApiStarted(Map<String, Object> params, MediaRecorder mediaRecorder) {
        return null;
    }

    @Override
    public void afterTestMediaRecorderApi(Map<String, Object> params) {

    }

    @Override
    public void beforeStart() {

    }

    @Override
    public void afterStart() {

    }

    @Override
    public void beforeStop() {
        mSurfaceIntent = new Intent(STOP_RECORDING_SURFACE);
        mSurfaceIntent.putExtra(SURFACE_KEY, mSurface);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mApplication.get());
        // The synchronous send runs every receiver before it returns, so they finish with the
        // surface before afterStop releases it.
        bm.sendBroadcastSync(mSurfaceIntent);
    }
}
