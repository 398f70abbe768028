package com.lanravo.fragment.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanravo.util.ViewUtils;

/**
 * Base of the SDK's dialogs and overlays. Shown with show() it is a title-less dialog; a fullscreen
 * one fills the window over a transparent background, so its layout draws the whole screen. Added
 * to a container instead, it is a plain view in that container.
 */
public abstract class OverlayDialogFragment extends DialogFragment {

    private boolean mFullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * May be called at any point before the dialog starts; the window is sized in onStart.
     */
    public void setFullscreen(boolean aFullscreen) {
        mFullscreen = aFullscreen;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (mFullscreen && dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public <T extends View> T byId(View view, int res) {
        return ViewUtils.byId(view, res);
    }

    public <T extends View> T byIdWithClick(View view, int res, View.OnClickListener listener) {
        return ViewUtils.byIdWithClick(view, res, listener);
    }

    public void placeholderToast(String aToast) {
        if (getActivity() != null) {
            ViewUtils.placeholderToast(getActivity(), aToast);
        }
    }
}
