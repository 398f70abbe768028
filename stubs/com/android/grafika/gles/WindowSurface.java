// Stand-in for grafika's WindowSurface (an EGL surface over a Surface): no real GL; a swap works
// while the surface is current on a live EglCore, else it fails and leaves an error for GlUtil.
package com.android.grafika.gles;

import android.view.Surface;

public class WindowSurface {
    private static final int EGL_BAD_SURFACE = 0x300D;

    private EglCore mEglCore;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(this);
    }

    /** No GL frames to stamp: the time goes nowhere. */
    public void setPresentationTime(long nsecs) {
    }

    public boolean swapBuffers() {
        if (mSurface == null || !mEglCore.isCurrent(this)) {
            GlUtil.setError(EGL_BAD_SURFACE);
            return false;
        }
        return true;
    }

    /** Drops the EGL side only; the Surface stays for recreate. */
    public void releaseEglSurface() {
        mEglCore = null;
    }

    /** The EGL side again, on another core, over the same Surface. */
    public void recreate(EglCore newEglCore) {
        mEglCore = newEglCore;
    }

    public void release() {
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }
}
