/*
 * Hosts a game's views on an off-screen presentation virtual display, then uses OpenGL ES to copy
 * each frame onto an on-screen SurfaceView and, while a recording surface has been supplied by
 * local broadcast, onto an encoder surface. An activity gets the shared instance from getInstance,
 * calls onCreate before setContentView, and forwards its lifecycle callbacks. In pass-through
 * mode, content calls go back to the activity and the lifecycle methods do no view work. Once the
 * SurfaceView's surface changes, the virtual display is sized, EGL surfaces are built on a
 * background handler thread, and a Presentation holding the game views is shown. Touches on an
 * overlay view are scaled and forwarded to those views, and frame drawing shares the instance lock
 * with teardown and recording stop.
 */
package com.lanravo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.lanravo.LanravoActivityInterface;

import java.lang.ref.WeakReference;

import net.ixvaza.streaming.video.source.ProjectionVideoSource;

/**
 * One instance serves every activity that uses it, so fields such as the handler thread, EGL core
 * and virtual display carry over between activities unless they are explicitly cleared.
 */
public class GameActivityDelegate implements SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener, View.OnLayoutChangeListener {

    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String RECORD_REPLAY_ENABLED = "com.lanravo.sdk.RECORD_REPLAY_ENABLED";
    /**
     * Read by onCreate as a boolean extra on the activity's intent, defaulting to false when
     * absent.
     */
    public static final String TRANSIENT_ACTIVITY_FLAG = "com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG";
    private static final String TAG = "LanravoActivity";

    /**
     * Creates the single instance on first call and rebinds it to the given activity on every
     * call, so the latest caller replaces the earlier one; the class-level lock stops two first
     * calls from creating two instances. Only a weak reference is held, so mGameActivity.get()
     * returns null once the activity is collected.
     */
    public static synchronized GameActivityDelegate getInstance(Activity baseActivity) {
        if (sInstance == null) {
            sInstance = new GameActivityDelegate();
        }
        sInstance.mGameActivity = new WeakReference<>(baseActivity);
        return sInstance;
    }

    /**
     * Registered on the SurfaceView in setContentView, so whenever the surface view is laid out
     * again, the game holder's vertical bounds and the overlay's bottom edge follow it.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mGameViewHolder.setTop(top);
        mGameViewHolder.setBottom(bottom);
        mEventForwardingView.setBottom(bottom);
    }

    /**
     * Chooses pass-through for builds below Lollipop and for one specific manufacturer and model
     * prefix; in that mode nothing is registered. Because the instance is shared, once
     * pass-through is set true this method does nothing on later calls.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onCreate() {
        if (!mPassThrough) {
            if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.startsWith("LG-H9")) {
                mPassThrough = true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mPassThrough = true;
            } else if (!mGameActivity.get().getIntent().getBooleanExtra(TRANSIENT_ACTIVITY_FLAG, false))
                mPassThrough = false;

            // The receiver is registered on every non-pass-through call, but the handler thread is
            // started only once and then reused by every later activity.
            if (!mPassThrough) {
                mBroadcastReceiver = new ActivityBroadcastReceiver();
                mIntentFilter = new IntentFilter(ProjectionVideoSource.NEW_RECORDING_SURFACE);
                mIntentFilter.addAction(ProjectionVideoSource.STOP_RECORDING_SURFACE);
                LocalBroadcastManager.getInstance(mGameActivity.get().getApplicationContext())
                        .registerReceiver(mBroadcastReceiver, mIntentFilter);

                if (mHandler == null) {
                    HandlerThread thread = new HandlerThread("com.lanravo.LanravoActivity");
                    thread.start();
                    mHandler = new Handler(thread.getLooper());
                }
            }
        }
    }

    /**
     * Runs only while no virtual display exists. It sizes the display from the real screen metrics
     * according to orientation, builds the touch scale matrix from a touch input device, and
     * creates the display. Example: metrics of 1080x2340 in landscape give a 2340x1080 display,
     * and in portrait 1080x2340.
     */
    private void createVirtualDisplay(boolean isLandscape) {
        if (mVirtualDisplay == null) {
            ContraUtils.log("REPLAY", "i", "createVirtualDisplay: isLandscape" + isLandscape);
            DisplayManager dm = (DisplayManager) mGameActivity.get().getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            ContraUtils.log("REPLAY", "i", "createVirtualDisplay: display orientation: " + display.getRotation());

            Point pt = new Point();
            display.getRealSize(pt);
            this.mWidthPixels = pt.x;
            this.mHeightPixels = pt.y;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            ContraUtils.log("REPLAY", "i", "CreateVirtualDisplay: DisplayMetrics: " + displayMetrics.toString());

            // Stored for drawFrame, which halves the encoder frame rate when this rate is 48 or
            // higher.
            mDisplayFps = display.getRefreshRate();
            mPhysicalWidth = (isLandscape ? Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) : Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels));
            mWidthPixels = mPhysicalWidth;
            mPhysicalHeight = (isLandscape ? Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) : Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels));

            mHeightPixels = mPhysicalHeight;

            ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Final mWidthPixels: " + mWidthPixels);
            ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Final mHeightPixels: " + mHeightPixels);

            // A touchscreen with motion ranges is preferred; any device that has motion ranges is
            // the fallback. If neither is found, mEventMatrix keeps its previous scale, which is
            // identity on first use.
            int[] devIds = InputDevice.getDeviceIds();
            InputDevice inputDevice = getInputDeviceTouchScreen(devIds);

            if (inputDevice == null) {
                ContraUtils.log("REPLAY", "i", "createVirtualDisplay: No Touchscreen Input, fetch by MotionRange");
                inputDevice = getInputDeviceMotionRange(devIds);
            }

            if (inputDevice != null) {
                ContraUtils.log("REPLAY", "i", "createVirtualDisplay: InputDevice Found " + inputDevice.toString());
                InputDevice.MotionRange motionRangeX;
                InputDevice.MotionRange motionRangeY;

                // The axis with the larger maximum is taken as the long side. Example: landscape
                // with AXIS_X max 1079 and AXIS_Y max 2339 fails the test, so the ranges swap and
                // motionRangeX takes the 2339 range.
                if (isLandscape) {
                    if (inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax()) {
                        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Proper Range Found for Landscape");
                        motionRangeX = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                        motionRangeY = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Flipped Range Found for Landscape");
                        motionRangeX = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                        motionRangeY = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                } else {
                    if (inputDevice.getMotionRange(MotionEvent.AXIS_Y).getMax() > inputDevice.getMotionRange(MotionEvent.AXIS_X).getMax()) {
                        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Proper Range Found for Portrait");
                        motionRangeX = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                        motionRangeY = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                    } else {
                        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Flipped Range Found for Portrait");
                        motionRangeX = inputDevice.getMotionRange(MotionEvent.AXIS_Y);
                        motionRangeY = inputDevice.getMotionRange(MotionEvent.AXIS_X);
                    }
                }

                // One is added because a range whose maximum is max covers max+1 positions.
                // Example: 2340 pixels over a range whose maximum is 2339 gives scale 1.0; over a
                // maximum of 4095 it gives 2340/4096, about 0.571.
                float scaleX = mWidthPixels / (1.0f + motionRangeX.getMax());
                float scaleY = mHeightPixels / (1.0f + motionRangeY.getMax());
                ContraUtils.log("REPLAY", "i", "createVirtualDisplay: Scale generated: x: " + scaleX + " y: " + scaleY);
                mEventMatrix.setScale(scaleX, scaleY);
            }

            // On the first call from surfaceChanged, mVDSurface is still null because setupOpenGL
            // has not yet run, so the display starts without a surface; setupOpenGL attaches one
            // later with setSurface. The presentation flag allows a Presentation on it, and
            // own-content-only keeps the default screen from being mirrored onto it.
            mVirtualDisplay = dm.createVirtualDisplay("lanravo", mPhysicalWidth, mPhysicalHeight,
                    displayMetrics.densityDpi, mVDSurface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        }
    }

    /**
     * Returns the first device whose sources include the touchscreen bit and which reports at
     * least one motion range, or null when none qualifies or devIds is empty.
     */
    private InputDevice getInputDeviceTouchScreen(int[] devIds) {
        InputDevice inputDevice = null;
        for (int devId : devIds) {
            inputDevice = InputDevice.getDevice(devId);
            if (((inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) != 0) && inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                ContraUtils.log("REPLAY", "i", "InputDevice passed TouchScreen and MotionRange Test: " + inputDevice.toString());
                break;
            } else {
                ContraUtils.log("REPLAY", "i", "InputDevice failed TouchScreen Test: " + inputDevice.toString());
                inputDevice = null;
            }
        }
        return inputDevice;

    }

    /**
     * Like the touchscreen search, but accepts the first device that has any motion ranges,
     * whatever its sources.
     */
    private InputDevice getInputDeviceMotionRange(int[] devIds) {
        InputDevice inputDevice = null;
        for (int devId : devIds) {
            inputDevice = InputDevice.getDevice(devId);
            if (inputDevice.getMotionRanges() != null && !inputDevice.getMotionRanges().isEmpty()) {
                ContraUtils.log("REPLAY", "i", "InputDevice passed MotionRange Test: " + inputDevice.toString());
                break;
            } else {
                ContraUtils.log("REPLAY", "i", "InputDevice failed MotionRange Test: " + inputDevice.toString());
                inputDevice = null;
            }
        }
        return inputDevice;
    }

    /**
     * Records when the pause began so that onRestart can add the paused interval to
     * mPresentationTimeDelta.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void onPause() {
        mPauseTime = System.nanoTime();
        ContraUtils.log(TAG, "d", "PAUSE");
    }

    public void onResume() {
    }

    /**
     * Moves the game view out of the holder shown on the presentation and into the on-screen
     * holder beside the SurfaceView; onRestart moves it back.
     */
    public void onStop() {
        if (!mPassThrough && mGameViewHolder != null) {
            mGameViewHolder.removeView(mGameView);
            mSurfaceViewHolder.addView(mGameView);
            mGameView.requestFocus();
        }
    }

    public void onRestart() {
        if (!mPassThrough) {
            // The paused interval is added up so that encoder timestamps skip it. Example: paused
            // at 10 s and restarted at 13 s adds 3 s, so a frame stamped 13.5 s is encoded at 10.5
            // s.
            mPresentationTimeDelta += (System.nanoTime() - mPauseTime);
            mSurfaceViewHolder.removeView(mGameView);
            mGameViewHolder.addView(mGameView);
            mGameView.requestFocus();
        }
    }

    /**
     * Outside pass-through, the activity's content becomes a holder containing only the
     * SurfaceView. The game view is wrapped in mGameViewHolder, which GamePresentation later shows
     * on the virtual display, and a transparent EventForwardingView covering the activity takes
     * input for it. onCreate must run first, because it decides mPassThrough.
     */
    public void setContentView(View view) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(view);
        } else {
            mGameView = view;
            mSurfaceViewHolder = new FrameLayout(mGameActivity.get());
            mSurfaceView = new SurfaceView(mGameActivity.get());
            mSurfaceView.getHolder().addCallback(this);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            FrameLayout frameLayout = new FrameLayout(mGameActivity.get());
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.addView(view);

            mGameViewHolder = frameLayout;
            mEventForwardingView = new EventForwardingView(mGameActivity.get());

            mSurfaceViewHolder.addView(mSurfaceView);
            ((LanravoActivityInterface) mGameActivity.get())
                    .setContentViewInternal(mSurfaceViewHolder);
            mGameActivity.get().addContentView(mEventForwardingView, layoutParams);
            //Remap incoming events from normal display
            mEventForwardingView.setScaleY((float) mPhysicalRatio);
            mSurfaceView.addOnLayoutChangeListener(this);

            GameUtils.gameIsReady();
        }
    }

    public void setContentView(int layoutResId) {
        if (mPassThrough) {
            ((LanravoActivityInterface) mGameActivity.get()).setContentViewInternal(layoutResId);
        } else {
            // Inflated with a null root, then handled by the view overload, so pass-through is
            // checked again there.
            View gameView = mGameActivity.get().getLayoutInflater().inflate(layoutResId, null);
            setContentView(gameView);
        }
    }

    public View findViewById(int id) {
        // Outside pass-through, the search covers only the wrapped game hierarchy, not the
        // SurfaceView holder.
        return mPassThrough ? ((LanravoActivityInterface) mGameActivity.get()).findViewByIdInternal(id) : mGameViewHolder.findViewById(id);
    }

    /**
     * A view with no drawing of its own that sits over the activity on the main display. Each
     * dispatch method hands its event to mGameViewHolder on the presentation display, and only
     * touch events are rescaled first.
     */
    private class EventForwardingView extends View {
        public EventForwardingView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The display and metrics here are read only for logging; they do not affect the
            // event.
            Display display = ((DisplayManager) mGameActivity.get().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
            ContraUtils.log("REPLAY", "i", "dispatchTouchEvent: display orientation: " + display.getRotation());

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            ContraUtils.log("REPLAY", "i", "dispatchTouchEvent: DisplayMetrics: " + displayMetrics.toString());

            ContraUtils.log("REPLAY", "i", "Touch before transform: " + event.toString());
            // transform changes the event in place, so the forwarded event carries coordinates
            // scaled by the raw-range-to-pixel matrix built in createVirtualDisplay.
            event.transform(mEventMatrix);
            ContraUtils.log("REPLAY", "i", "Touch after transform: " + event.toString());
            return mGameViewHolder.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchDragEvent(DragEvent event) {
            return mGameViewHolder.dispatchDragEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return mGameViewHolder.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            return mGameViewHolder.dispatchKeyEventPreIme(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return mGameViewHolder.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return mGameViewHolder.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchUnhandledMove(View focused, int direction) {
            return mGameViewHolder.dispatchUnhandledMove(focused, direction);
        }
    }

    /**
     * A Dialog shown on the virtual display whose content is the game holder.
     */
    private class GamePresentation extends Presentation {
        public GamePresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A view can have only one parent, so the holder is detached from wherever it
            // currently sits before it becomes this dialog's content.
            ViewParent presParent = mGameViewHolder.getParent();
            if (presParent instanceof ViewGroup)
                ((ViewGroup) presParent).removeView(mGameViewHolder);
            setContentView(mGameViewHolder);
            // The holder is sized to the SurfaceView so that the game lays out at the same size as
            // the area it is copied into.
            mGameViewHolder.setTop(0);
            mGameViewHolder.setBottom(mSurfaceView.getHeight());
            mGameViewHolder.setRight(mSurfaceView.getWidth());
        }
    }

    /**
     * Nothing is done here; all setup waits for surfaceChanged, when the surface size is known.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    //Use width and height to determine if portrait or landscape.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        // Overwritten with the surface height; if the virtual display is created just below,
        // createVirtualDisplay replaces it with the display height.
        mHeightPixels = height;
        ContraUtils.log("REPLAY", "i", "Surface Changed: width: " + width + " height: " + height);
        if (mVirtualDisplay == null) {
            ContraUtils.log("REPLAY", "i", "Surface Changed, create display");
            createVirtualDisplay(width > height);
        }

        // The overlay is shifted up by the SurfaceView's window offset, and the game holder's top
        // is moved down by the same amount, so touch coordinates line up between the two.
        int[] location = new int[2];
        mSurfaceView.getLocationInWindow(location);
        mEventForwardingView.setTranslationY(-location[1]);
        mEventForwardingView.setBottom(mEventForwardingView.getTop() + mGameViewHolder.getHeight());
        mGameViewHolder.setTop(location[1]);

        // EGL work runs on the handler thread, which owns the EGL context. The presentation is
        // then created on the UI thread through the SurfaceView's queue, only once, and only after
        // setupOpenGL has attached the display surface.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setupOpenGL(holder.getSurface());
                mSurfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGamePresentation == null) {
                            mGamePresentation = new GamePresentation(mGameActivity.get(), mVirtualDisplay.getDisplay());
                            mGamePresentation.show();
                        }
                    }
                });
            }
        });


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that frames arriving before the release below are only consumed, not
        // drawn to a dying surface.
        mIsDrawing = false;

        // The output surface is released on the handler thread because its EGL context belongs
        // there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOutputGLSurface != null) {
                    mOutputGLSurface.release();
                    mOutputGLSurface = null;
                }
            }
        });
    }

    /**
     * One EGL core is shared by the output and encoder surfaces, and the recordable flag lets
     * surfaces made from it feed a video encoder.
     */
    private void checkEGLCore() {
        if (mEglCore == null) {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        }
    }

    /**
     * Holds the instance lock, the same one onFrameAvailable holds, so the encoder surface is not
     * released while a frame is being drawn.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized void onDestroy() {
        if (mGamePresentation != null) {
            mGamePresentation.dismiss();
            mGamePresentation = null;
        }
        mGameViewHolder = null;
        mSurfaceView = null;
        mEventForwardingView = null;

        // Uses the same receiver object that onCreate registered.
        LocalBroadcastManager.getInstance(mGameActivity.get())
                .unregisterReceiver(mBroadcastReceiver);

        if (mEncoderGLSurface != null) {
            mEncoderGLSurface.release();
            mEncoderGLSurface = null;
            mIsRecording = false;
        }
        // Drops the activity reference; the next getInstance call supplies a new one.
        mGameActivity = null;
    }

    /**
     * Prepare the EGL surfaces we need for rendering.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupOpenGL(Surface outputSurface) {
        // Each part is built only if missing, so repeat calls after surfaceChanged reuse them. The
        // output surface is made current first so the texture and program below are created in its
        // context.
        checkEGLCore();
        if (mOutputGLSurface == null) {
            mOutputGLSurface = new WindowSurface(mEglCore, outputSurface, false);
            mOutputGLSurface.makeCurrent();
            mIsDrawing = true;
        }
        if (mFullFrameBlit == null) {
            mFullFrameBlit = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFullFrameBlit.createTextureObject();
            mVDSurfaceTexture = new SurfaceTexture(mTextureId);
            // Sized to the virtual display's width and height, so frames arrive without scaling.
            mVDSurfaceTexture.setDefaultBufferSize(mWidthPixels, mPhysicalHeight);
            // Frame callbacks are delivered on the handler thread, where the EGL context is
            // current.
            mVDSurfaceTexture.setOnFrameAvailableListener(this, mHandler);
            mVDSurface = new Surface(mVDSurfaceTexture);
            if (mVirtualDisplay != null)
                mVirtualDisplay.setSurface(mVDSurface);
        }

        // Adopts a recording surface that arrived before an EGL core existed and was held until
        // now.
        if (mRecordingSurface != null) {
            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
            mRecordingSurface = null;
            mIsRecording = true;
        }
    }

    /**
     * Called when drawFrame hits a runtime error. It tears down the EGL core and virtual display,
     * then rebuilds them in the same order as first setup: display, GL objects, encoder surface,
     * presentation.
     */
    private void resetOpengl() {
        // The encoder surface belongs to the EGL core released below; it is made again on the new
        // core, so the recording goes on.
        if (mEncoderGLSurface != null)
            mEncoderGLSurface.releaseEglSurface();
        if (mEglCore != null)
            mEglCore.release();
        mEglCore = null;
        if (mVirtualDisplay != null)
            mVirtualDisplay.release();
        mVirtualDisplay = null;
        mOutputGLSurface = null;
        mFullFrameBlit = null;

        // Clearing this keeps setupOpenGL below from making a second encoder surface; the existing
        // one is remade on the new core instead.
        mRecordingSurface = null;
        ContraUtils.log("REPLAY", "i", "createVirtualDisplay: resetOpenGl: mHeightPixels: " + mHeightPixels + " mWidthPixels: " + mWidthPixels);
        // Orientation comes from the stored pixel sizes, since no new surface size is available
        // here.
        createVirtualDisplay(mHeightPixels < mWidthPixels);
        setupOpenGL(mSurfaceView.getHolder().getSurface());
        if (mEncoderGLSurface != null)
            mEncoderGLSurface.recreate(mEglCore);
        mGameView.requestFocus();
        // A new presentation is needed because the previous one was bound to the virtual display
        // released above.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                mGamePresentation = new GamePresentation(mGameActivity.get(), mVirtualDisplay.getDisplay());
                mGamePresentation.show();
            }
        });
    }

    /**
     * Shares the instance lock with onDestroy and the recording stop, so the encoder surface
     * cannot be released mid-frame. When not drawing, the frame is still taken with updateTexImage
     * so that later frames keep arriving.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        if (mIsDrawing) {
            drawFrame(st);
        } else {
            st.updateTexImage();
        }
    }

    /**
     * Blits the virtual display's external texture onto the on-screen surface and, while
     * recording, onto the encoder surface with paused time removed. Any runtime error triggers a
     * full GL and display rebuild.
     */
    private void drawFrame(SurfaceTexture st) {
        final int height = mSurfaceView.getHeight();

        try {
            mOutputGLSurface.makeCurrent();

            st.updateTexImage();

            st.getTransformMatrix(mTempMatrix);

            // The width is the virtual display's, and the height is taken from the SurfaceView as
            // measured for this frame.
            GLES20.glViewport(0, 0, mWidthPixels, height);
            mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);

            mOutputGLSurface.setPresentationTime(st.getTimestamp());
            if (!mOutputGLSurface.swapBuffers()) {
                GlUtil.checkGlError("swapBuffers");
            }

            if (mIsRecording) {
                //For 60 FPS cap encoder at 30 FPS
                if (!(mDisplayFps >= 48) || ((mFrameNum & 1) != 0)) {
                    if (mEncoderGLSurface != null) {
                        mEncoderGLSurface.makeCurrent();
                        GLES20.glClearColor(0, 0.0f, 0, 1);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        // The viewport uses the encoder size computed by the receiver, so the same
                        // texture is scaled to the video frame.
                        GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                        mFullFrameBlit.drawFrame(mTextureId, mTempMatrix);
                        mEncoderGLSurface.setPresentationTime(st.getTimestamp() - mPresentationTimeDelta);
                        if (!mEncoderGLSurface.swapBuffers()) {
                            GlUtil.checkGlError("swapBuffers");
                        }
                    }
                }
            }

            // Counted for every drawn frame, encoded or not, so the parity test alternates.
            mFrameNum++;
        } catch (RuntimeException e) {
            resetOpengl();
        }
    }

    private static void drawExtra(long frameNum, int width, int height, int fbWidth) {
        // We "draw" with the scissor rect and clear calls.  Note this uses window coordinates.
        final int PERIOD = 4;
        if ((frameNum >> 29) % PERIOD != 0) {
            GLES20.glClearColor(0.78f, 0.0f, 0.0f, 1.0f);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(height / 2, fbWidth - (int) (1.5 * height), width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    /**
     * Receives recording start and stop broadcasts from the local broadcast manager and applies
     * the surface changes on the handler thread, where EGL work happens.
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ProjectionVideoSource.NEW_RECORDING_SURFACE)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingSurface = intent.getParcelableExtra(ProjectionVideoSource.SURFACE_KEY);
                        Point size = intent.getParcelableExtra(ProjectionVideoSource.SURFACE_SIZE_KEY);
                        // Match the surface view's aspect ratio, rounded to a multiple of 16
                        int encoderHeight = (int) ((double) size.x * mSurfaceView.getHeight() / mSurfaceView.getWidth());
                        encoderHeight = (int) Math.round(encoderHeight / 16.0) * 16;
                        size.y = encoderHeight;
                        mVideoWidth = size.x;
                        mVideoHeight = size.y;
                        // Without an EGL core, the surface stays in mRecordingSurface until
                        // setupOpenGL adopts it.
                        if (mEglCore != null) {
                            mEncoderGLSurface = new WindowSurface(mEglCore, mRecordingSurface, false);
                            mRecordingSurface = null;
                            mIsRecording = true;
                        }
                    }
                });

            } else if (intent.getAction().equals(ProjectionVideoSource.STOP_RECORDING_SURFACE) && mIsRecording) {
                // Cleared at once on the receiving thread, so drawFrame stops encoding before the
                // release below runs.
                mIsRecording = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Holding the instance lock keeps this release from overlapping a frame in
                        // onFrameAvailable. The pause bookkeeping is reset so the next recording
                        // starts with no offset.
                        synchronized (GameActivityDelegate.this) {
                            mPauseTime = 0;
                            mPresentationTimeDelta = 0;
                            if (mEncoderGLSurface != null)
                                mEncoderGLSurface.release();
                            mEncoderGLSurface = null;
                        }
                    }
                });
            }

        }
    }

    private static GameActivityDelegate sInstance;

    private WeakReference<Activity> mGameActivity;

    private ActivityBroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;
    private double mDisplayFps;
    /**
     * Scales raw touch-axis values to pixels; createVirtualDisplay sets it, and it is applied to
     * every forwarded touch.
     */
    private Matrix mEventMatrix = new Matrix();
    private VirtualDisplay mVirtualDisplay;
    private SurfaceTexture mVDSurfaceTexture;
    private Surface mVDSurface;
    private ViewGroup mSurfaceViewHolder;
    private View mGameView;
    private SurfaceView mSurfaceView;
    private EventForwardingView mEventForwardingView;
    private ViewGroup mGameViewHolder;
    /**
     * Width of the virtual display and of the on-screen viewport; mHeightPixels is also set from
     * the surface height.
     */
    private int mWidthPixels;
    private int mHeightPixels;
    private double mPhysicalRatio = 1.0;
    /**
     * Looper of the background thread that does all EGL work and receives frame callbacks.
     */
    private Handler mHandler;
    /**
     * A recording surface waiting for an EGL core; it is null once adopted.
     */
    private Surface mRecordingSurface;
    /**
     * Volatile because the UI thread writes it and the handler thread reads it.
     */
    private volatile boolean mIsDrawing;
    private WindowSurface mOutputGLSurface;
    private FullFrameRect mFullFrameBlit;
    private GamePresentation mGamePresentation;
    /**
     * Only its lowest bit is read, to pick which frames are encoded at high refresh rates.
     */
    private long mFrameNum;
    private volatile boolean mIsRecording;
    /**
     * Nanoseconds subtracted from encoder timestamps; it grows with each pause and is reset when
     * recording stops.
     */
    private long mPresentationTimeDelta;
    private WindowSurface mEncoderGLSurface;
    private EglCore mEglCore;
    private long mPauseTime;
    private boolean mPassThrough = false;
    private int mPhysicalWidth;
    private int mPhysicalHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Reused for each frame's texture transform, so no array is allocated per frame.
     */
    private final float[] mTempMatrix = new float[16];
    private int mTextureId;

    /**
     * Private, so instances come only from getInstance.
     */
    private GameActivityDelegate() {
    }
}
