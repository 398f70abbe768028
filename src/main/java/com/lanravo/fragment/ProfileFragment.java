/*
 * Decides in onCreate whose profile to show, falling back to the signed-in user's id when no user
 * id is given, and compares the two ids to choose which buttons show. Once the activity exists, it
 * makes two independent server calls. One fetches the profile, which fills the header and lets
 * reporting work; the other fetches the matches, which become the stream adapter's rows. The
 * fragment serves as all four adapter listeners, so row taps come back here for rematches,
 * replays, the PLAY tab or an event scoreboard.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.event.EventScoreboardFragment;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.UserProfile;
import com.lanravo.stream.CompleteViewHolder;
import com.lanravo.stream.MatchStreamItem;
import com.lanravo.stream.YourTurnViewHolder;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.StreamAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * A player's profile (the signed-in user's without a user id): avatar, name, joined date, trophies
 * and shoutout, then the player's recent matches as the match stream. The own profile leads to
 * the shoutouts; another player's to their trophies and to reporting them.
 */
public class ProfileFragment extends RecyclerViewFragment implements StreamAdapter.MatchListener,
        StreamAdapter.ReplayListener, CompleteViewHolder.StreamButtonsListener,
        YourTurnViewHolder.CustomLeaderboardListener {

    private static final String ARG_USER_ID = ".userId";

    /**
     * mProfile stays null until the profile call succeeds; the report button checks it, so a tap
     * before then does nothing.
     */
    private View mRootView;
    /**
     * mMyId is always the signed-in user's id; mUserId is the profile being shown and equals mMyId
     * on the own profile.
     */
    private String mMyId;
    private String mUserId;
    private UserProfile mProfile;

    public static ProfileFragment newInstance(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        // The fragment may have no arguments when it is built without newInstance, and
        // newInstance(null) stores a null id; in both cases the signed-in user is shown.
        mUserId = getArguments() == null ? null : getArguments().getString(ARG_USER_ID);
        if (mUserId == null) {
            mUserId = mMyId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);
        setRecyclerView(byId(mRootView, R.id.skz_profile_stream));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        // Every button gets its click listener either way; own only switches which ones are
        // visible.
        boolean own = mUserId.equals(mMyId);
        byIdWithClick(mRootView, R.id.skz_profile_shoutouts, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(ShoutoutsFragment.newInstance());
            }
        }).setVisibility(own ? View.VISIBLE : View.GONE);
        byIdWithClick(mRootView, R.id.skz_profile_trophies_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralTrophiesFragment trophies = new GeneralTrophiesFragment();
                Bundle args = new Bundle();
                // The trophies screen receives the shown player's id through its arguments, not
                // the signed-in user's.
                args.putString(GeneralTrophiesFragment.USER_ID, mUserId);
                trophies.setArguments(args);
                navigateTo(trophies);
            }
        }).setVisibility(own ? View.GONE : View.VISIBLE);
        byIdWithClick(mRootView, R.id.skz_profile_report, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile != null) {
                    navigateTo(ContactUsFragment.newInstance(mProfile));
                }
            }
        }).setVisibility(own ? View.GONE : View.VISIBLE);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        UserApi userApi = ApiClient.getInstance(activity).user();
        // The two requests run independently, and either may finish first, since the header and
        // the stream fill different views.
        userApi.getUserProfile(mUserId, new LanravoCallback<UserProfile>(activity, true, true) {
            @Override
            public void success(UserProfile profile) {
                if (isAdded()) {
                    mProfile = profile;
                    showProfile();
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
        userApi.getMatches(mUserId, new LanravoCallback<Match[]>(activity, false) {
            @Override
            public void success(Match[] matches) {
                if (isAdded()) {
                    showMatches(matches);
                }
            }

            @Override
            public void failure(LanravoError error) {
            }
        });
    }

    private void showProfile() {
        // Picasso fetches the avatar in the background and sets it on the image view when it
        // arrives.
        Picasso.with(getActivity()).load(mProfile.getAvatarUrl()).into((ImageView) byId(mRootView, R.id.skz_profile_avatar));
        TextView name = byId(mRootView, R.id.skz_profile_name);
        name.setText(mProfile.getUsername());
        TextView joined = byId(mRootView, R.id.skz_profile_joined);
        joined.setText(getString(R.string.skz_profile_joined,
                DateUtils.toCurrentSystemDateFormat(getActivity(), mProfile.getJoinedDate())));
        TextView trophies = byId(mRootView, R.id.skz_profile_trophies);
        trophies.setText(getString(R.string.skz_trophies_title) + ": " + getString(R.string.skz_progressbar_format,
                mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal()));
        TextView shoutout = byId(mRootView, R.id.skz_profile_shoutout);
        // A null shoutout shows the placeholder text instead.
        if (mProfile.getShoutout() != null) {
            shoutout.setText(mProfile.getShoutout());
        } else {
            shoutout.setText(R.string.skz_no_shout_out_yet);
        }
    }

    /**
     * A cancelled match (or declined rematch) gets the cancelled row; any other, completed or with
     * an opponent still to play, the complete row.
     */
    private void showMatches(Match[] matches) {
        List<MatchStreamItem> items = new ArrayList<>();
        for (Match match : matches) {
            items.add(new MatchStreamItem(match, match.isCancelled() ? StreamAdapter.TYPE_CANCELLED
                    : StreamAdapter.TYPE_COMPLETE));
        }
        // The fragment passes itself for all four listener roles; each load replaces any earlier
        // adapter.
        setAdapter(new StreamAdapter(items, this, this, this, this));
    }

    /**
     * The rematch: the server makes the new match in the same tournament and the game starts.
     */
    @Override
    public void launchMatch(final Match match) {
        // Two calls run in order. The tournament is fetched first because the match context needs
        // it paired with the new match. The rematch is requested as the signed-in user (mMyId),
        // even on another player's profile.
        final FragmentActivity activity = getActivity();
        ApiClient.getInstance(activity).api().getTournament(match.getTournamentId(),
                new LanravoCallback<Tournament>(activity, true, true) {
                    @Override
                    public void success(final Tournament tournament) {
                        ApiClient.getInstance(activity).user().rematch(mMyId, match.getId(), new UserApi.DummyRequest(),
                                new LanravoCallback<Match>(activity, true, true) {
                                    @Override
                                    public void success(Match rematch) {
                                        // The context holds the tournament with the new rematch,
                                        // not the tapped match, before the game starts.
                                        LanravoContext.setCurrentMatch(tournament, rematch);
                                        GameUtils.startGame(activity);
                                    }

                                    // A failure at either step does nothing, and no game starts.
                                    @Override
                                    public void failure(LanravoError error) {
                                    }
                                });
                    }

                    @Override
                    public void failure(LanravoError error) {
                    }
                });
    }

    @Override
    public void launchReplay(Match match) {
        navigateTo(WatchReplayFragment.newInstance(match));
    }

    @Override
    public void showReplays(Match match) {
        // Asking for replays opens the same replay screen as launchReplay.
        launchReplay(match);
    }

    @Override
    public void showTournamentsList(Match match) {
        // The tapped match is not used; the home activity just switches to its PLAY tab.
        navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
    }

    /**
     * A live event's row opens its scoreboard.
     */
    @Override
    public void showLeaderboards(Match match) {
        // The scoreboard gets the shown player's id, which is not the signed-in user's on someone
        // else's profile.
        navigateTo(EventScoreboardFragment.newInstance(match, mUserId));
    }

    private void navigateHomeToTab(ReactHomeFragment.Tab tab) {
        // Outside HomeActivity the tab switch does nothing.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).navigateHomeToTab(tab);
        }
    }
}
