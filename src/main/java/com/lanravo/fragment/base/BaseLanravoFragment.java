/*
 * Base class for the app's fragments that stops touches from passing through to views beneath it.
 * Its helpers route navigation, dialogs, toasts and the progress modal through the host activity
 * or fragment manager. Each helper except showProgressModal checks the host or manager state
 * before acting.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ViewUtils;

abstract public class BaseLanravoFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Block touches to the underlying activity when this is on screen.
        View blockClickView = new View(getActivity());
        // Fills the whole root so a tap anywhere lands on this view instead of passing through.
        blockClickView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        blockClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //noop, just eat the click
            }
        });

        // These two root types get the no-op listener directly; any other root is cast to
        // ViewGroup and gets the blocking view at index 0, behind its other children, so those
        // children still receive their own touches.
        if (view instanceof LinearLayout || view instanceof SwipeRefreshLayout) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // noop - just eat it
                }
            });
        } else {
            ((ViewGroup) view).addView(blockClickView, 0);
        }
    }

    public void navigateTo(Fragment aFragment) {
	    // Does nothing when the fragment is detached or the host is not a LanravoInternalActivity.
	    if (!isDetached()) {
		    if (getActivity() instanceof LanravoInternalActivity) {
			    ((LanravoInternalActivity) getActivity()).navigateTo(aFragment);
		    }
	    }
    }

	public void showDialog(DialogFragment aFragment) {
		FragmentActivity activity = getActivity();
		if (activity != null && !isDetached()) {
			// Every dialog shown this way uses the tag "dialog" in the activity's support fragment
			// manager.
			aFragment.show(activity.getSupportFragmentManager(), "dialog");
		}
	}

    public <T extends View> T byId(View view, int res) {
        return ViewUtils.byId(view, res);
    }

    public <T extends View> T byIdWithClick(View view, int res, View.OnClickListener listener) {
        return ViewUtils.byIdWithClick(view, res, listener);
    }

    public void placeholderToast(String aToast)  {
	    if (getActivity() != null) {
		    ViewUtils.placeholderToast(getActivity(), aToast);
	    }
    }

    public String getTitle() {
        // Default title, returned unless a subclass overrides it.
        return "none";
    }

    public void showProgressModal() {
        ProgressModalDialog.show(getFragmentManager());
    }
    public void hideProgressModal() {
        FragmentManager fragmentManager = getFragmentManager();
        // Skips the dismiss when there is no fragment manager or it has been destroyed.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            ProgressModalDialog.dismiss(fragmentManager);
        }
    }

    /**
     * Hides the progress modal, allowing state loss.
     */
    public void forceHideProgressModal() {
        FragmentManager fragmentManager = getFragmentManager();
        // Same guard as hideProgressModal; this variant is for dismissing after the activity's
        // state may already have been saved.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            ProgressModalDialog.dismissAllowStateLoss(fragmentManager);
        }
    }
}
