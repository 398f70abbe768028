/*
 * Shows the trophies another user has claimed, marks which of them the current user has also
 * claimed, and fills a header with that user's avatar, name and progress. Two requests run in a
 * chain: the other user's trophies are fetched and filtered to claimed ones, then the current
 * user's trophies are fetched and matched against them by ID, giving positions into the first list
 * for the adapter. A separate profile request fills the header. Once both lists arrive they are
 * saved in the instance state, so a recreated screen skips both trophy requests.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GeneralTrophiesFragment extends RecyclerViewFragment {

    /**
     * Argument key for the other user's ID; the same key also holds that ID in the saved state.
     */
    public static final String USER_ID = ".userID";

    private UserApi mUserApi;
    private UserProfile mUserProfile;
    private ImageView mAvatar;
    private AutoResizeTextView mUserName;
    /**
     * Claimed trophies of the other user, in the order the server sent them; this array is the
     * adapter dataset.
     */
    private Trophy[] mOtherUserTrophies;
    /**
     * Positions in mOtherUserTrophies of trophies the current user has also claimed; null until
     * the second request succeeds or state is restored.
     */
    private int[] mIndexOfOtherTrophies;
    /**
     * IDs of mOtherUserTrophies in the same order, so an indexOf result here is also a position in
     * that array.
     */
    private ArrayList<String> mOtherUserEarnedTrophyIds;
    private ProgressBar trophiesProgress;
    private FontTextView progressLbl;
    /**
     * Bundle key under which the other user's filtered trophies are saved.
     */
    private String MY_TROPHIES = "mytrophies";
    private String INDEX_OF_OTHER_TROPHIES = "othertrophies";
    private String mOtherUserId;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without the argument only a log line is written, and mOtherUserId and user stay null.
        if (getArguments() != null && getArguments().containsKey(USER_ID)) {
            mOtherUserId = getArguments().getString(USER_ID);
            // The current user, whose ID keys the second trophy request in updateMyTrophies.
            user = LanravoUserPreferences.instance(getActivity()).getUser();
        } else
            ContraUtils.log(getClass().getSimpleName(), "d", "Existing USER_ID must be guaranteed!");
        mUserApi = ApiClient.getInstance(getActivity()).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_trophies_for_other_user, container, false);
        ImageView bg = byId(view, R.id.skz_trophy_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        trophiesProgress = byId(view, R.id.skz_trophy_progressbar);
        progressLbl = byId(view, R.id.skz_trophy_progress_lbl);
        mAvatar = byId(view, R.id.skz_trophies_other_user_avatar);
        mUserName = byId(view, R.id.skz_trophies_other_user_name);
        mUserName.setMinTextSize(80);
        setRecyclerView(byId(view, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.skz_trophies_title);
        // Reset on each activity creation; only filterEarnedTrophies adds to it, so on the restore
        // path it stays empty.
        mOtherUserEarnedTrophyIds = new ArrayList<>();
        // On recreation after both lists had come, the adapter is rebuilt from the arrays that
        // onSaveInstanceState saved, so neither trophy list is fetched again.
        if (savedInstanceState != null && savedInstanceState.containsKey(MY_TROPHIES)) {
            // A restored process reads the array back as Parcelable[], so it is copied into a Trophy[].
            Parcelable[] trophies = savedInstanceState.getParcelableArray(MY_TROPHIES);
            mOtherUserTrophies = Arrays.copyOf(trophies, trophies.length, Trophy[].class);
            mIndexOfOtherTrophies = savedInstanceState.getIntArray(INDEX_OF_OTHER_TROPHIES);
            // The saved ID replaces the one read from the arguments in onCreate.
            mOtherUserId = savedInstanceState.getString(USER_ID);
            setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
        } else
            getTrophies();
        // The profile is not kept in the saved state, so the header is requested on both paths;
        // checkUserProfile does nothing once mUserProfile is set.
        checkUserProfile();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(USER_ID, mOtherUserId);
        // The lists are saved only once both have come; until then a recreated screen fetches them.
        if (mIndexOfOtherTrophies != null) {
            outState.putParcelableArray(MY_TROPHIES, mOtherUserTrophies);
            outState.putIntArray(INDEX_OF_OTHER_TROPHIES, mIndexOfOtherTrophies);
        }
    }

    /**
     * Retrieve all trophies using the mUserApi. We do this because we need
     * the trophies for this user to become the adapter dataset
     */
    private void getTrophies() {
        // One modal covers both chained requests; it is dismissed on this request's failure, on
        // success when the fragment is no longer added, or in either callback of updateMyTrophies.
        ProgressModalDialog.show(getFragmentManager());

        mUserApi.getTrophies(mOtherUserId, new Callback<Trophy[]>() {
            // Captured when the request starts; together with isAdded() it makes a callback drop
            // its result when the fragment has left its activity.
            final FragmentActivity activity = getActivity();
            // Held from the start so the modal can still be dismissed after the fragment is
            // detached and getFragmentManager() is no longer usable.
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] trophies, Response response) {
                if (activity != null && isAdded()) {
                    // The ID list must be filled before updateMyTrophies runs, because
                    // filterIndexOfEarned looks trophies up in it.
                    mOtherUserTrophies = filterEarnedTrophies(trophies);
                    updateMyTrophies(activity);
                } else ProgressModalDialog.dismiss(fragmentManager);
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity != null && isAdded()) {
                    GeneralAlertDialog.NoticeDialogListener listener =
                            new GeneralAlertDialog.NoticeDialogListener() {
                                @Override
                                public void onDialogPositiveClick(DialogFragment dialog) {
                                    dialog.dismiss();
                                    // Retry restarts the chain from the other user's list and also
                                    // retries the profile if it had not loaded.
                                    getTrophies();
                                    checkUserProfile();
                                }

                                @Override
                                public void onDialogNegativeClick(DialogFragment dialog) {
                                }
                            };
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error,
                            GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                    GeneralAlertDialog.setListener(listener);
                    dialog.show(fragmentManager);
                }
            }
        });
    }

    /**
     * Get the trophies of the current user so that the earned ones can be
     * highlighted for the trophy recycler view
     */
    private void updateMyTrophies(final FragmentActivity activity) {
        // The current user's trophies come from the same endpoint as the other user's, keyed by
        // the ID read in onCreate.
        mUserApi.getTrophies(user.getId(), new Callback<Trophy[]>() {
            final FragmentManager fragmentManager = getFragmentManager();


            @Override
            public void success(Trophy[] trophies, Response response) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity != null && isAdded()) {
                    // mIndexOfOtherTrophies must be set before the adapter is built; from then on
                    // onSaveInstanceState also saves both lists.
                    filterIndexOfEarned(trophies);
                    setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
                }
            }


            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity != null && isAdded()) {
                    GeneralAlertDialog.NoticeDialogListener listener =
                            new GeneralAlertDialog.NoticeDialogListener() {
                                @Override
                                public void onDialogPositiveClick(DialogFragment dialog) {
                                    dialog.dismiss();
                                    // Retry repeats only this second request; mOtherUserTrophies
                                    // and the ID list from the first request are kept.
                                    updateMyTrophies(activity);
                                    checkUserProfile();
                                }

                                @Override
                                public void onDialogNegativeClick(DialogFragment dialog) {
                                }
                            };
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error,
                            GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                    GeneralAlertDialog.setListener(listener);
                    dialog.show(fragmentManager);
                }
            }
        });
    }

    /**
     * Filter the earned trophies for the current user. We compare if the
     * current user's trophy is in the list of other user's IDs and only the
     * indices of the matching ones are stored
     */
    private void filterIndexOfEarned(Trophy[] trophies) {
        // For example, if the other user claimed IDs [a, c, f] and the current user's list has c
        // and f claimed and a unclaimed, the result is [1, 2]; unclaimed entries are skipped even
        // when the other user has them, and the order follows the current user's list.
        List<Trophy> myTrophies = Arrays.asList(trophies);
        List<Integer> indices = new ArrayList<>();
        int index;
        for (Trophy trophy : myTrophies) {
            if (trophy.isClaimed()) {
                // indexOf compares with equals and gives the first match, or -1 when the other
                // user has not claimed this trophy.
                index = mOtherUserEarnedTrophyIds.indexOf(trophy.getId());
                if (index != -1) {
                    indices.add(index);
                }
            }
        }
        // The boxed list is copied into an int[] because the adapter and Bundle.putIntArray take a
        // primitive array.
        int[] array = new int[indices.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = indices.get(i);
        }
        mIndexOfOtherTrophies = array;
    }

    /**
     * filter the trophies that the user has earned. Also save
     * the ID of the earned trophies. The earned trophies are returned
     * to become the new dataset for the adapter
     */
    private Trophy[] filterEarnedTrophies(Trophy[] trophies) {
        // Each claimed trophy goes into the result and into mOtherUserEarnedTrophyIds at the same
        // step, which keeps the two in the same order; an input with nothing claimed gives an
        // empty array.
        List<Trophy> trophyList = new ArrayList<>();
        for (Trophy trophy : trophies) {
            if (trophy.isClaimed()) {
                trophyList.add(trophy);
                mOtherUserEarnedTrophyIds.add(trophy.getId());
            }
        }
        Trophy[] result = new Trophy[trophyList.size()];
        // toArray fills the presized array and returns it, so result holds exactly the claimed
        // trophies.
        result = trophyList.toArray(result);
        return result;
    }

    /**
     * see if we have the user's profile saved, if not,
     * call getUserProfile()
     */
    private void checkUserProfile() {
        // Only one successful profile request is needed; later calls, such as those from the retry
        // buttons, do nothing once it is stored.
        if (mUserProfile == null) {
            UserApi userApi = ApiClient.getInstance(getActivity()).user();
            userApi.getUserProfile(mOtherUserId, new Callback<UserProfile>() {
                final FragmentActivity activity = getActivity();

                @Override
                public void success(UserProfile userProfile, Response response) {
                    if (activity != null && isAdded()) {
                        mUserProfile = userProfile;
                        updateHeader();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the header keeps its layout defaults and no retry is offered from
                    // here.
                    ContraUtils.log(getClass().getSimpleName(), "d",
                            "Error in getting profile for trophy-home of other user.");
                }
            });
        }
    }

    /**
     * update the UI with the received UserProfile data obtained in checkUserProfile()
     */
    private void updateHeader() {
        final int trophiesEarned = mUserProfile.getTrophiesEarned();
        final int trophiesTotal = mUserProfile.getTrophiesTotal();
        // Float division, so 3 earned of 12 gives 0.25 and a progress of 25, where integer
        // division would give 0; 0 earned of 0 gives NaN, which the int cast turns into 0.
        final float percent = (float) trophiesEarned / trophiesTotal;
        Picasso.with(getActivity()).load(mUserProfile.getAvatarUrl()).fit().into(mAvatar);
        mUserName.setText(mUserProfile.getUsername());
        trophiesProgress.setProgress((int) (percent * 100));

        // The format string receives the earned count first and the total second.
        progressLbl.setText(String.format(getString(R.string.skz_progressbar_format),
                trophiesEarned, trophiesTotal));
    }

}
