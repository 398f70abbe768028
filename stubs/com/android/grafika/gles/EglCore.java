// Stand-in for grafika's EglCore (EGL display and context): no real GL; it keeps which window
// surface is current and whether it was released.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {
    public static final int FLAG_RECORDABLE = 0x01;

    private boolean mReleased;
    private WindowSurface mCurrentSurface;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    void makeCurrent(WindowSurface surface) {
        if (mReleased) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        mCurrentSurface = surface;
    }

    boolean isCurrent(WindowSurface surface) {
        return !mReleased && mCurrentSurface == surface;
    }

    public void release() {
        mReleased = true;
        mCurrentSurface = null;
    }
}
