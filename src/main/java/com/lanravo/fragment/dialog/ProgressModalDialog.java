package com.lanravo.fragment.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.ContraUtils;

/**
 * Non-cancelable fullscreen modal showing an animated loading indicator and an optional message
 */
public class ProgressModalDialog extends OverlayDialogFragment {

    /**
     * Only one instance is meant to be shown at a time; it is found by TAG.
     */
    private static final String ARG_MESSAGE = ".messageString";

    /**
     * The canonical class name is the tag used both to show the dialog and to find it again when
     * dismissing.
     */
    private static final String TAG = ProgressModalDialog.class.getCanonicalName();

    /**
     * Instantiate a new progress dialog with the given message
     *
     * @return fragment dialog
     */
    public static ProgressModalDialog newInstance(String aMessage) {
        // Built on the no-argument factory so the arguments bundle exists and the dialog is
        // non-cancelable.
        ProgressModalDialog dialog = ProgressModalDialog.newInstance();
        dialog.getArguments().putString(ARG_MESSAGE, aMessage);
        return dialog;
    }

    /**
     * Instantiate a new progress dialog with a default message
     *
     * @return fragment dialog
     */
    public static ProgressModalDialog newInstance() {
        ProgressModalDialog dialog = new ProgressModalDialog();
        dialog.setArguments(new Bundle());
        // Back presses and outside touches do not close the dialog. It must be dismissed in code.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);
        // The dialog may not exist yet at this point, hence the null check before removing the
        // dim.
        if (getDialog() != null) {
            getDialog().getWindow().setDimAmount(0.0f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_progress_modal, container, false);
        // The dialog exists by now, so the dim is removed here.
        if (getDialog() != null) {
            getDialog().getWindow().setDimAmount(0.0f);
        }
        // Without a message argument, the layout's own text stays.
        if(getArguments().containsKey(ARG_MESSAGE)) {
            TextView msg = byId(view, R.id.skz_progress_message);
            msg.setText(getArguments().getString(ARG_MESSAGE));
        }

        // Must be assigned before createAnimation, which sets the drawable on it.
        loadingImage = byId(view, R.id.loading_dots);
        createAnimation();
        return view;
    }

    /**
     * Open up a progress modal dialog
     *
     * @param aMgr The fragment manager
     * @return reference to the new dialog
     */
    public static ProgressModalDialog show(FragmentManager aMgr) {
        // Any dialog already shown under TAG is dismissed first, so repeated calls do not stack
        // modals.
        ProgressModalDialog.dismiss(aMgr);

        ProgressModalDialog dialog = ProgressModalDialog.newInstance();
        if(aMgr != null) {
            try {
                dialog.show(aMgr, TAG);
            } catch (Exception e) {
                ContraUtils.log(ProgressModalDialog.class.getSimpleName(), "e", e, "Could not close progress modal");
            }

        }
        // The dialog is returned even when the manager was null or show failed.
        return dialog;
    }

    /**
     * Dismiss any showing progress modal dialogs
     *
     * @param aMgr the fragment manager
     */
    public static void dismiss(FragmentManager aMgr) {
        ProgressModalDialog.dismissInternal(aMgr, false);
    }

    /**
     * Dismiss any shown progress modal dialogs, allowing state loss.
     *
     * @param aMgr the fragment manager
     */
    public static void dismissAllowStateLoss(FragmentManager aMgr) {
        ProgressModalDialog.dismissInternal(aMgr, true);
    }

    /**
     * allowStateLoss is a boxed Boolean. Passing null throws NullPointerException on unboxing.
     */
    public static void dismissInternal(FragmentManager aMgr, Boolean allowStateLoss) {
        if(aMgr != null) {
            Fragment frag = aMgr.findFragmentByTag(TAG);
            if(frag != null && frag instanceof DialogFragment) {
                if(allowStateLoss) {
                    ((DialogFragment)frag).dismissAllowingStateLoss();
                } else {
                    try {
                        ((DialogFragment) frag).dismiss();
                    } catch (Exception e) {
                        ContraUtils.log(ProgressModalDialog.class.getSimpleName(), "e", e, "Tried to dismiss loading dialog, but could not");
                    }
                }

            }
        }
    }

    private AnimationDrawable loadingAnimation;
    private ImageView loadingImage;

    private void createAnimation() {
        // These casts require each frame resource to be a bitmap drawable.
        BitmapDrawable frame0 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_0);
        BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_1);
        BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.drawable.loading_dots_2);

        loadingAnimation = new AnimationDrawable();
        loadingAnimation.setOneShot(false);
        // Three 200 ms frames make a 600 ms loop that repeats until the view goes away.
        loadingAnimation.addFrame(frame0, 200);
        loadingAnimation.addFrame(frame1, 200);
        loadingAnimation.addFrame(frame2, 200);
        loadingImage.setImageDrawable(loadingAnimation);
        loadingAnimation.start();
    }
}
