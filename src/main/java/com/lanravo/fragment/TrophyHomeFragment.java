/*
 * Loads the signed-in user's trophies from the server, lists the claimed ones and prompts for the
 * first awarded trophy that is not yet claimed. onActivityCreated reads the user id from the
 * stored user, then starts loadTrophies. A claim arrives through onTrophyClaimClicked, which posts
 * it, refreshes the stored user and the React side, and loads again, so each claim brings up the
 * next unclaimed trophy until none remain. mUserId is shared by both requests and must be set
 * before either runs.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.model.Trophy;
import com.lanravo.react.LanravoModule;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * The signed-in user's trophies: the claimed ones, each marked earned, as GeneralTrophiesFragment
 * shows a player's. An awarded trophy not yet claimed opens TrophyClaimedDialog, whose OK claims it
 * on the server; the list then reloads and offers the next one.
 */
public class TrophyHomeFragment extends RecyclerViewFragment implements TrophyClaimListener {

    /**
     * Taken from the stored user in onActivityCreated; both the load and the claim request send
     * it.
     */
    private String mUserId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trophy_home, container, false);
        setRecyclerView(byId(view, R.id.skz_trophy_home_list));
        // A RecyclerView lays out no items without a layout manager, so it is set here, before any
        // adapter arrives.
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUserId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        loadTrophies();
    }

    private void loadTrophies() {
        final FragmentActivity activity = getActivity();
        ApiClient.getInstance(activity).user().getTrophies(mUserId, new LanravoCallback<Trophy[]>(activity, true, true) {
            @Override
            public void success(Trophy[] trophies) {
                // Only the first unclaimed trophy is kept for the dialog, but all of them are
                // counted: for claimed, awarded A, awarded B, neither, the list gets 1 trophy, the
                // count is 2 and A is offered.
                Trophy unclaimed = null;
                int unclaimedCount = 0;
                List<Trophy> earned = new ArrayList<>();
                for (Trophy trophy : trophies) {
                    // Claimed is tested first, so a trophy that is both claimed and awarded is
                    // listed and never offered.
                    if (trophy.isClaimed()) {
                        earned.add(trophy);
                    } else if (trophy.isAwarded()) {
                        unclaimedCount++;
                        if (unclaimed == null) {
                            unclaimed = trophy;
                        }
                    }
                }
                // Stored before the isAdded check, so the count stays current even when the screen
                // has already gone.
                LanravoUserPreferences.instance(activity).setUnclaimedTrophies(unclaimedCount);
                // The adapter and dialog below need an attached fragment; a late response after
                // the screen closed stops here.
                if (!isAdded()) {
                    return;
                }
                // Positions run 0 to n-1 over the earned list, e.g. three trophies give {0, 1, 2}.
                int[] earnedPositions = new int[earned.size()];
                for (int i = 0; i < earnedPositions.length; i++) {
                    earnedPositions[i] = i;
                }
                setAdapter(new TrophyAdapter(activity, earned.toArray(new Trophy[0]), earnedPositions));
                if (unclaimed != null) {
                    TrophyClaimedDialog dialog = TrophyClaimedDialog.newInstance(unclaimed);
                    // The dialog reaches this fragment, a TrophyClaimListener, through its target.
                    dialog.setTargetFragment(TrophyHomeFragment.this, 0);
                    showDialog(dialog);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
    }

    @Override
    public void onTrophyClaimClicked(Trophy trophy) {
        final FragmentActivity activity = getActivity();
        ApiClient.getInstance(activity).user().claimTrophy(mUserId, trophy.getId(), new UserApi.DummyRequest(),
                new LanravoCallback<Trophy>(activity, true, true) {
                    @Override
                    public void success(Trophy claimed) {
                        // Both the stored user and the React side are refreshed after the claim.
                        UserUtils.updateUser(activity);
                        LanravoModule.updateUser();
                        // Reloading finds the next unclaimed trophy, if any, and opens the dialog
                        // again.
                        if (isAdded()) {
                            loadTrophies();
                        }
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }
}
