/*
 * Shows the signed-in user's profile header and their list of shoutouts, and lets them activate an
 * owned shoutout or buy one. onActivityCreated starts two requests at once, one for the profile
 * and one for the shoutouts, and shows one progress modal. Each callback clears its own flag and
 * hides the modal only when the other flag is already clear, so whichever finishes last hides it.
 * A click on a row goes through onShoutoutClicked: it checks the network, then either activates an
 * owned shoutout or compares the price with the user's balance. onShoutoutPurchase then refetches
 * the list and the user.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.LanravoModule;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.AdapterItem;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Fragment responsible for displaying a list of shoutouts the user can select the active style
 * on their profile.
 */
public class ShoutoutsFragment extends RecyclerViewFragment implements ShoutoutListener {
    private UserApi mUserApi;
    private User mUser;
    /**
     * Inflated view kept so that initProfile and initCollectedShoutouts can find their child views
     * after the network callbacks return.
     */
    private View mRootView;
    /**
     * Only assigned in initProfile, yet the activate callback and onShoutoutPurchase both write to
     * it, so they expect the profile to have loaded first.
     */
    private TextView mTaunt;

    /**
     * Set by the profile callback just before initProfile reads its username, avatar, joined date
     * and current shoutout.
     */
    private UserProfile mProfile;

    // whether each request is still waiting for its callback
    private boolean mRequestingProfile;
    private boolean mRequestingShoutouts;

    public static ShoutoutsFragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The user cached in preferences supplies the id for every request this fragment makes, so
        // it must be loaded before onActivityCreated runs.
        mUser = LanravoUserPreferences.instance(activity).getUser();
        mUserApi = ApiClient.getInstance(activity).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_shoutouts, container, false);

        ImageView bg = byId(mRootView, R.id.skz_shoutouts_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        setRecyclerView(byId(mRootView, R.id.shoutout_list));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        // On recreation the adapter is rebuilt from the saved bundle so the list shows at once; on
        // a first launch it stays null until the shoutouts callback sets it.
        if (savedInstanceState != null) {
            setAdapter(new ShoutoutAdapter(getActivity(), savedInstanceState, this));
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get user profile
        mRequestingProfile = true;
        mUserApi.getUserProfile(mUser.getId(), mProfileCallback);

        // get shoutouts
        mRequestingShoutouts = true;
        mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());

        // The modal is shown after both requests are sent; it stays up until both flags are false.
        showProgressModal();
    }

    private Callback<UserProfile> mProfileCallback = new Callback<UserProfile>() {
        @Override
        public void success(UserProfile userProfile, Response response) {
            // The views and strings need the activity, so the fragment must still be attached
            if (!isAdded()) {
                return;
            }
            mRequestingProfile = false;
            mProfile = userProfile;

            // load up the profile info
            initProfile();

            // For example, if the shoutouts response came first, mRequestingShoutouts is already
            // false, so this callback is the one that hides the modal.
            if (!mRequestingShoutouts) {
                hideProgressModal();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The flag is cleared even on failure, so the shoutouts callback can still hide the
            // modal. A generic error alert is shown in place of the profile.
            mRequestingProfile = false;
            if (!mRequestingShoutouts) {
                hideProgressModal();
            }
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true);
            dialog.show(getFragmentManager());
        }
    };

    private void initProfile() {
        TextView username = byId(mRootView, R.id.skz_shoutout_username);
        username.setText(mProfile.getUsername());

        // load profile image
        ImageView avatar = byId(mRootView, R.id.skz_shoutout_avatar);
        Picasso.with(getActivity()).load(mProfile.getAvatarUrl()).into(avatar);

        // show joined date
        TextView joined = byId(mRootView, R.id.skz_shoutout_joined);
        // Produces a short numeric month/day/two-digit-year string with no zero padding, in the
        // device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy", Locale.getDefault());
        joined.setText(getString(R.string.skz_profile_joined, format.format(mProfile.getJoinedDate())));

        // user's current taunt
        mTaunt = byId(mRootView, R.id.skz_shoutout_taunt_text);
        mTaunt.setText(mProfile.getShoutout());
    }

    /**
     * Counts only the unbroken run of owned shoutouts at the start of the array and stops at the
     * first unowned one. For example, owned, owned, unowned, owned gives "2 of 4".
     */
    private void initCollectedShoutouts(Shoutout[] shoutouts) {
        int collectedShoutouts = 0;
        for (Shoutout s : shoutouts) {
            if (s.isOwned()) {
                collectedShoutouts++;
            } else {
                break;
            }
        }

        // show the number of shoutouts collected by the user
        TextView collected = byId(mRootView, R.id.skz_shoutout_collected);
        String collectedCount = getString(R.string.skz_shoutout_collected, collectedShoutouts, shoutouts.length);
        collected.setText(collectedCount);
    }

    /**
     * The activity is captured when the callback is built, and that reference is then used for
     * every adapter it creates. Each call returns a new callback, so the first load and a
     * post-purchase refresh each get their own.
     */
    private Callback<Shoutout[]> getShoutoutsCallback() {
        final FragmentActivity activity = getActivity();
        return new LanravoCallback<Shoutout[]>(activity) {
            @Override
            public void success(Shoutout[] shoutouts) {
                // The views and strings need the activity, so the fragment must still be attached
                if (!isAdded()) {
                    return;
                }
                mRequestingShoutouts = false;
                initCollectedShoutouts(shoutouts);

                List<AdapterItem> items = new ArrayList<>();
                // Dividers go only between rows, so n shoutouts give 2n-1 items (3 give 5), and an
                // empty array gives an empty list.
                for (int i = 0; i < shoutouts.length; i++) {
                    if (i > 0) {
                        // show divider for all but the first item
                        items.add(new ShoutoutDividerItem());
                    }
                    items.add(new ShoutoutItem(shoutouts[i]));
                }
                // A null adapter means this is the first load, so the modal waits for the profile
                // too. An existing adapter comes from a restored state or a refresh after a
                // purchase; it is swapped out and the modal is hidden at once.
                if (getAdapter() == null) {
                    ShoutoutsFragment.this.setAdapter(new ShoutoutAdapter(activity, items,
                            ShoutoutsFragment.this));

                    if (!mRequestingProfile) {
                        // everything has been retrieved
                        hideProgressModal();
                    }
                } else {
                    ShoutoutsFragment.this.swapAdapter(new ShoutoutAdapter(activity, items,
                            ShoutoutsFragment.this));

                    hideProgressModal();
                }
            }

            @Override
            public void failure(LanravoError error) {
                // The adapter is left untouched, so any list that was already shown stays on
                // screen.
                mRequestingShoutouts = false;
                if (!mRequestingProfile) {
                    hideProgressModal();
                }
            }
        };
    }

    /**
     * On success the header text changes to the newly active shoutout; failures are ignored here.
     */
    private Callback<Shoutout> getUpdateUserShoutoutCallback() {
        return new LanravoCallback<Shoutout>(this.getActivity()) {
            @Override
            public void success(Shoutout shoutout) {
                // show selected shoutout
                mTaunt.setText(shoutout.getText());
            }

            @Override
            public void failure(LanravoError error) {}
        };
    }

    @Override
    public void onShoutoutClicked(final Shoutout shoutout) {
        // Offline taps show a warning whose positive button calls this method again with the same
        // shoutout, so the network check repeats until the user is connected or gives up.
        if (Device.getNetworkConnectionState(getActivity().getApplicationContext())) {
            if (shoutout.isOwned()) {
                // user already owns this shoutout, activate
                mUserApi.updateUserShoutout(mUser.getId(), shoutout.getId(),
                        Shoutout.createActivateShoutOut(), getUpdateUserShoutoutCallback());
            } else {
                // The price is truncated to an int before it is compared. A price equal to the
                // balance is allowed, e.g. price 50 with balance 50 opens the purchase dialog.
                if (shoutout.getPrice().intValue() > mUser.getZBalance()) {
                    // user doesn't have enough "Z" points
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_shoutout_not_enough_z),
                            getString(R.string.skz_shoutout_earn_more_z), getString(R.string.skz_sign_in_okay));
                    dialog.show(getFragmentManager(), GeneralAlertDialog.TAG);
                } else {
                    // user can purchase this shoutout (if they so choose)
                    ShoutoutPurchaseDialog dialog = ShoutoutPurchaseDialog.newInstance(shoutout);
                    // Making this fragment the target lets the purchase dialog reach it through
                    // getTargetFragment.
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "shoutout_purchase_dialog");
                }
            }
        } else {
            GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    ShoutoutsFragment.this.onShoutoutClicked(shoutout);
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) { }
            };

            //If not connected show warning
            GeneralAlertDialog dialog =
                    GeneralAlertDialog.newInstance(getString(R.string.skz_connection_problem),
                            getString(R.string.skz_no_internet_connection), null);
            // The listener is set on the dialog class rather than on this dialog instance, and it
            // is set before show.
            GeneralAlertDialog.setListener(listener);
            dialog.show(getFragmentManager(), GeneralAlertDialog.TAG);
        }

    }

    /**
     * Updates the header at once, then sets the shoutouts flag and refetches the list. The adapter
     * already exists here, so the refetch takes the swap path and hides the modal itself.
     */
    @Override
    public void onShoutoutPurchase(final Shoutout shoutout) {
        // once a purchase is made update the active shoutout
        mTaunt.setText(shoutout.getText());

        showProgressModal();
        mRequestingShoutouts = true;
        mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());

        // ensure we send info back to rn
        LanravoModule.updateUser();
        // An empty patch is sent to get back the current user, so later balance checks in
        // onShoutoutClicked use the post-purchase balance. On failure the older mUser is kept.
        mUserApi.updateUser(mUser.getId(), new UserApi.UserPatch(), new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                mUser = user;
            }

            @Override
            public void failure(RetrofitError error) {
                // do nothing
            }
        });
    }
}
