/*
 * Shows the two players' replays of a match side by side, each on its own SurfaceView with its own
 * MyMediaPlayer and controller overlay, plus names, avatars and a prize or versus caption.
 * onCreate reads the match and optional player list from the arguments and picks the local player.
 * onCreateView finds the views and calls videoSetup, which gives each replay URL to the local or
 * the opponent player and registers this fragment on both surface holders. When a surface is
 * created, its player gets the display and prepares asynchronously, and onPrepared wires a
 * controller, sizes the surface and starts playback. Entering full screen releases and nulls both
 * players, and the next surfaceCreated rebuilds them.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanravo.R;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.MyMediaPlayer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.VideoControllerView;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.LanravoError;

public class WatchReplayFragment extends Fragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    /**
     * Stands in as the replay URL for any player without one, and as the share text if the built
     * link yields a null string.
     */
    private static final String NULL_REPLAY_STRING = "https://replay-bucket.example/no_replay_found.mp4";

    public static final int START_WATCH_REPLAY_CODE = 2456;

    /**
     * Passed to setTextSize(float), so it is read in scaled pixels, when the title switches to the
     * versus caption.
     */
    public static final float VS_TEXT_SIZE = 25f;

    private User mUser;
    private Match mMatch;
    /**
     * Set in onCreate; ShareListener puts its id in the share link.
     */
    private Player mMyPlayer;
    /**
     * Assigned in the videoSetup loop to each player not treated as local, so the last such player
     * wins; ShareListener reads its id.
     */
    private Player mOpponent;
    /**
     * Starts as the match's players and is replaced by the "players" argument when one was passed.
     */
    private List<Player> playersArray;
    private View mRootView;
    /**
     * Kept from onCreateView so setupVideoParameters can inflate a layout later.
     */
    private LayoutInflater inflater;
    onChangeFragmentsListener changeFragmentsListener;

    /**
     * Host callback used by dismissSelf when neither back-press case applies; stays null if the
     * host does not implement it.
     */
    public interface onChangeFragmentsListener {
        void showPLOW();
    }

    /**
     * Only the match is stored, so onCreate uses the match's own player list.
     */
    public static WatchReplayFragment newInstance(Match match) {
        WatchReplayFragment frag = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The extra player list takes priority over the match's players in onCreate.
     */
    public static WatchReplayFragment newInstance(ArrayList<Player> playerList, Match match) {
        WatchReplayFragment frag = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        args.putParcelableArrayList("players", playerList);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that fails the cast is only logged, leaving changeFragmentsListener null.
            changeFragmentsListener = (onChangeFragmentsListener) activity;
        } catch (ClassCastException e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Must implement onChangeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMatch = getArguments().getParcelable("match");
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity());
        mUser = prefs.getUser();

        if (mMatch != null) {
            if (playersArray == null) {
                playersArray = mMatch.getPlayers();
            }
            // Checked after the match list is taken, so a passed list always overrides it.
            if (getArguments().getParcelableArrayList("players") != null) {
                playersArray = getArguments().getParcelableArrayList("players");
            }
            // If the signed-in user plays in the match, that player is local; otherwise the first
            // listed player stands in as local.
            if (hasMainUser()) {
                mMyPlayer = mMatch.getPlayerByUser(mUser);
            } else {
                mMyPlayer = playersArray.get(0);
            }
        } else {
            mMyPlayer = playersArray.get(0);
        }

    }

    private ImageView myAvatarImage;
    private ImageView opponentAvatarImage;
    private TextView myNameTextView;
    private TextView opponentNameTextView;

    private FrameLayout myVideoFrameLayout;
    private FrameLayout opponentVideoFrameLayout;

    private SurfaceView myVideoSurfaceView;
    private SurfaceHolder myVideoHolder;
    private SurfaceView opponentVideoSurfaceView;
    private SurfaceHolder opponentVideoHolder;

    /**
     * Both are nulled together by cleanupPlayers and by toggleFullScreen; onDestroyView and
     * surfaceCreated treat both being null as the released state.
     */
    private MyMediaPlayer myPlayer;
    private MyMediaPlayer opponentPlayer;

    /**
     * Shown on a tap of their frame layout and anchored to it in setProportionsForPlayers.
     */
    private VideoControllerView myVideoController;
    private VideoControllerView opponentVideoController;

    private TextView winnerGetValue;

    /**
     * Creates fresh players, gives them URLs, builds controllers, hooks the surface holders and
     * sets data sources. It needs the surface views and frame layouts found in onCreateView, and
     * surfaceCreated calls it again after both players were released.
     */
    public void videoSetup() {

        myPlayer = new MyMediaPlayer();
        opponentPlayer = new MyMediaPlayer();

        String myVideoURI = "";
        String opponentVideoURI = "";

        // Each player takes one of three branches: the signed-in user's own player; when the user
        // is not in the match, the first player reached while myVideoURI is still empty; otherwise
        // the opponent. Example: players [A, B] without the user gives A to the local side, then B
        // finds myVideoURI set and falls to the opponent branch.
        for (Player pl : playersArray) {
            if (pl.getName() != null && pl.getName().equals(mUser.getUsername()) && hasMainUser()) {
                if (pl.getReplayUrl() == null) {
                    myVideoURI = NULL_REPLAY_STRING;
                } else {
                    myVideoURI = pl.getReplayUrl();
                }
                myPlayer.setVideoURI(myVideoURI);
            } else if (!hasMainUser() && myVideoURI.length() == 0) {
                if (pl.getReplayUrl() == null) {
                    myVideoURI = NULL_REPLAY_STRING;
                } else {
                    myVideoURI = pl.getReplayUrl();
                }
                myPlayer.setVideoURI(myVideoURI);
            } else {
                mOpponent = pl;
                if (pl.getReplayUrl() == null) {
                    opponentVideoURI = NULL_REPLAY_STRING;
                } else {
                    opponentVideoURI = pl.getReplayUrl();
                }
                opponentPlayer.setVideoURI(opponentVideoURI);
            }
        }

        // Anchoring to a view waits until the matching player is prepared.
        myVideoController = new VideoControllerView(myVideoSurfaceView.getContext());
        opponentVideoController = new VideoControllerView(opponentVideoSurfaceView.getContext());

        myVideoHolder = myVideoSurfaceView.getHolder();
        // Both holders call back into this same fragment; surfaceCreated tells them apart by
        // comparing holder strings.
        myVideoHolder.addCallback(this);
        opponentVideoHolder = opponentVideoSurfaceView.getHolder();
        opponentVideoHolder.addCallback(this);

        // Data sources are set before any surface exists; preparing waits for surfaceCreated.
        setDataToPlayer(myPlayer, myVideoURI);
        setDataToPlayer(opponentPlayer, opponentVideoURI);

        myVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myVideoController.show();
            }
        });

        opponentVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opponentVideoController.show();
            }
        });
    }

    /**
     * True if any player's name equals the signed-in username; every player is checked, with no
     * early exit.
     */
    private boolean hasMainUser() {
        Boolean hasMainUser = false;
        for (Player pl : playersArray) {
            if (pl.getName() != null && pl.getName().equals(mUser.getUsername())) {
                hasMainUser = true;
            }
        }
        return hasMainUser;
    }

    /**
     * Sets music-stream audio, the data source and this fragment as prepared listener, in that
     * order. If setting the data source throws, the error is only logged and the prepared listener
     * is never registered on that player.
     */
    private void setDataToPlayer(MyMediaPlayer player, String videoURI) {
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), Uri.parse(videoURI));
            player.setOnPreparedListener(this);

        } catch (IllegalArgumentException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e.getStackTrace().toString());
        } catch (SecurityException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e.getStackTrace().toString());
        } catch (IllegalStateException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e.getStackTrace().toString());
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e.getStackTrace().toString());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        mRootView = inflater.inflate(R.layout.fragment_watch_replay, null);
        this.inflater = inflater;

        myVideoSurfaceView = ViewUtils.byId(mRootView, R.id.my_video_surface_view);
        myVideoFrameLayout = ViewUtils.byId(mRootView, R.id.my_video_frame_layout);

        opponentVideoSurfaceView = ViewUtils.byId(mRootView, R.id.opponent_video_surface_view);
        opponentVideoFrameLayout = ViewUtils.byId(mRootView, R.id.opponent_video_frame_layout);

        // Must follow the lookups just above, since videoSetup reads those four views.
        videoSetup();

        myNameTextView = ViewUtils.byId(mRootView, R.id.myNameTextView);
        opponentNameTextView = ViewUtils.byId(mRootView, R.id.opponentNameTextView);
        myAvatarImage = ViewUtils.byId(mRootView, R.id.myAvatarImage);
        opponentAvatarImage = ViewUtils.byId(mRootView, R.id.opponentAvatarImage);
        Button closeButton = ViewUtils.byId(mRootView, R.id.closeButton);
        Button shareButton = ViewUtils.byId(mRootView, R.id.shareButton);
        winnerGetValue = ViewUtils.byId(mRootView, R.id.winnerGetValue);
        // Stays hidden unless the tournament turns out to have a Z or cash prize.
        winnerGetValue.setVisibility(View.GONE);

        // Fetched asynchronously; on failure only a log line is written and the title keeps its
        // layout text.
        ApiClient.getInstance(getActivity())
                .api()
                .getTournament(mMatch.getTournamentId(), new LanravoCallback<Tournament>(getActivity()) {
                    @Override
                    public void success(Tournament tournament) {
                        updatePrizeAmount(tournament);
                    }

                    @Override
                    public void failure(LanravoError error) {
                        ContraUtils.log(getClass().getSimpleName(), "e", error, "Get Tournament error");
                    }
                });

        closeButton.setOnClickListener(new PLOWListener());
        shareButton.setOnClickListener(new ShareListener());

        return mRootView;
    }

    /**
     * Order decides the case: a custom prize shows the versus caption even if other flags are set,
     * Z is checked before cash, and no flag also falls back to the caption.
     */
    private void updatePrizeAmount(Tournament tournament) {
        if (tournament.isCustomPrize()) {
            displayVS();
        } else if (tournament.isZ()) {
            setZPrize(tournament);
        } else if (tournament.isCash()) {
            setCashPrize(tournament);
        } else {
            displayVS();
        }
    }

    /**
     * The cast requires the title's parent to be a RelativeLayout.
     */
    private void displayVS() {
        // Swaps the title to the versus caption in the secondary font and centers it in its
        // parent.
        FontTextView winnerGetsTitle = ViewUtils.byId(mRootView, R.id.winnerGetsTitle);
        winnerGetsTitle.setText(R.string.skz_vs);
        winnerGetsTitle.setTextSize(VS_TEXT_SIZE);
        winnerGetsTitle.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) winnerGetsTitle.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        winnerGetsTitle.setLayoutParams(layoutParams);
    }

    private void setZPrize(Tournament tournament) {
        winnerGetValue.setVisibility(View.VISIBLE);
        // The practice currency string, a space, then the total; a currency string X and a total
        // of 500 give "X 500".
        String prize = String.format(Locale.getDefault(), "%s %s",
                ThemeStyleManager.getPracticeCurrencyString(getContext()),
                tournament.getTotalZPrize());
        winnerGetValue.setText(prize);
        winnerGetValue.setTextColor(ThemeStyleManager.getTextColorZ(getContext()));
    }

    private void setCashPrize(Tournament tournament) {
        winnerGetValue.setVisibility(View.VISIBLE);
        // Rounds to two decimals under the default locale: a total of 12.5 gives "$12.50", or
        // "$12,50" where the comma is the decimal separator.
        winnerGetValue.setText(String.format(Locale.getDefault(), "$%.2f",
                tournament.getTotalCashPrize()));
    }

    /**
     * Both players must be non-null on entry. Nulling them lets onDestroyView skip a second
     * release and makes surfaceCreated rebuild them through videoSetup; the opponent controller is
     * left and is replaced by the next videoSetup.
     */
    public void cleanupPlayers() {
        myPlayer.release();
        opponentPlayer.release();

        myPlayer = null;
        opponentPlayer = null;
        myVideoController = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Opening full screen already released and dropped the players.
        if (myPlayer != null && opponentPlayer != null) {
            cleanupPlayers();
        }
    }

    /**
     * Fills names and avatars with the same split as videoSetup: the user's own player, or the
     * first player when the user is absent, goes to the local side; every other player goes to the
     * opponent side, the last one winning. Runs on each onResume; the freshly inflated layout only
     * supplies a Context for Picasso.
     */
    private void setupVideoParameters() {
        View result = inflater.inflate(R.layout.fragment_watch_replay, null);
        for (Player pl : playersArray) {
            // && binds tighter than ||, so this reads as (the user's own player) or (user absent
            // and this is the first player), the latter compared by reference.
            if (pl.getName() != null && pl.getName().equals(mUser.getUsername()) && hasMainUser()
                    || !hasMainUser() && pl == playersArray.get(0)) {
                myNameTextView.setText(pl.getName());
                Picasso.with(result.getContext()).load(pl.getAvatarUrl())
                        .into((ImageView) ViewUtils.byId(myAvatarImage, R.id.myAvatarImage));
            } else {
                opponentNameTextView.setText(pl.getName());
                Picasso.with(result.getContext()).load(pl.getAvatarUrl())
                        .into((ImageView) ViewUtils.byId(opponentAvatarImage, R.id.opponentAvatarImage));
            }
        }
    }

    /**
     * Plays the URI in a VideoView stretched to its parent, with a stock MediaController, starting
     * at once.
     */
    private void setUpVideoView(View parentView, VideoView view, Uri videoUri) {
        view.setVideoURI(videoUri);
        view.setMediaController(new MediaController(parentView.getContext()));
        view.requestFocus(0);
        view.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        view.start();
    }

    /**
     * Does nothing when detached. A HomeActivity host goes back; another host goes back only if
     * its intent's PLOW_TYPE extra is SHOW_REPLAY or SHOW_CUSTOM_REPLAY, a missing extra counting
     * as CANCEL_MATCH; otherwise the listener shows the PLOW screen.
     */
    public void dismissSelf() {
        Activity activity = getActivity();

        if (activity != null) {
            if (activity instanceof HomeActivity) {
                activity.onBackPressed();
            } else if (activity.getIntent().getIntExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH) == HomeActivity.SHOW_REPLAY
                    || activity.getIntent().getIntExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH) == HomeActivity.SHOW_CUSTOM_REPLAY) {
                getActivity().onBackPressed();
            } else {
                changeFragmentsListener.showPLOW();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from full screen the players may still be null; when both exist, their full-screen
        // flags are cleared.
        if (myPlayer != null && opponentPlayer != null) {
            myPlayer.setFullScreen(false);
            opponentPlayer.setFullScreen(false);
        }

        setupVideoParameters();

    }

    /**
     * If both players are null, they are rebuilt first. The display must be set before
     * prepareAsync so that playback in onPrepared has a surface. If preparing throws, both players
     * are released and rebuilt, and the call is retried; players that were just rebuilt are not
     * retried again, so a data source that cannot be set leaves them unprepared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        boolean rebuilt = myPlayer == null && opponentPlayer == null;
        if (rebuilt) {
            videoSetup();
        }
        // Holders are matched by string form; a holder matching neither gets no player.
        if (holder.toString().equalsIgnoreCase(myVideoHolder.toString())) {
            myPlayer.setDisplay(holder);
            try {
                myPlayer.prepareAsync();
            } catch (Exception e) {
                // Skipping the retry after a rebuild keeps the recursion to a single extra call.
                if (!rebuilt) {
                    cleanupPlayers();
                    surfaceCreated(holder);
                }
            }
        } else if (holder.toString().equalsIgnoreCase(opponentVideoHolder.toString())) {
            opponentPlayer.setDisplay(holder);
            try {
                opponentPlayer.prepareAsync();
            } catch (Exception e) {
                if (!rebuilt) {
                    cleanupPlayers();
                    surfaceCreated(holder);
                }
            }
        }
    }

    /**
     * No work on resize; the surface is sized once in setProportionsForPlayers.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Players are not released here but in onDestroyView or when full screen opens.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Runs when either player finishes prepareAsync. The player is found by comparing string
     * forms, marked prepared and given a controller whose MediaPlayerControl forwards to mp;
     * nothing happens when the fragment is detached.
     */
    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (getActivity() != null) {
            // Placeholder that remains only if mp matches neither field; otherwise the stored
            // controller replaces it.
            VideoControllerView currentVideoController = new VideoControllerView(getActivity());
            MyMediaPlayer currentMediaPlayer = null;
            if (mp.toString().equalsIgnoreCase(myPlayer.toString())) {
                currentVideoController = myVideoController;
                currentMediaPlayer = myPlayer;
                myPlayer.setIsPrepared(true); // set the player prepared
            } else if (mp.toString().equalsIgnoreCase(opponentPlayer.toString())) {
                currentVideoController = opponentVideoController;
                currentMediaPlayer = opponentPlayer;
                opponentPlayer.setIsPrepared(true);
            }
            // Final copy for the anonymous control, which keeps working after the fields are
            // nulled.
            final MyMediaPlayer finalCurrentMediaPlayer = currentMediaPlayer;

            currentVideoController.setMediaPlayer(new VideoControllerView.MediaPlayerControl() {
                @Override
                public void start() {
                    mp.start();
                }

                @Override
                public void pause() {
                    mp.pause();
                }

                @Override
                public int getDuration() {
                    return mp.getDuration();
                }

                @Override
                public int getCurrentPosition() {
                    // On IllegalStateException the player is reset to its idle state, discarding
                    // its source, and the position is read again.
                    int currentPosition;
                    try {
                        currentPosition = mp.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        mp.reset();
                        currentPosition = mp.getCurrentPosition();
                    }
                    return currentPosition;
                }

                @Override
                public void seekTo(int pos) {
                    mp.seekTo(pos);
                }

                @Override
                public boolean isPlaying() {
                    return mp.isPlaying();
                }

                @Override
                public int getBufferPercentage() {
                    // No buffering progress is reported.
                    return 0;
                }

                @Override
                public boolean canPause() {
                    // Pausing and seeking in both directions are offered unconditionally.
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    return true;
                }

                @Override
                public boolean isFullScreen() {
                    return finalCurrentMediaPlayer.isFullScreen();
                }

                @Override
                public void toggleFullScreen() {
                    // Opening full screen stops both in-fragment players, releases them and drops
                    // them so surfaceCreated rebuilds them later; the controllers stop reading
                    // them. finalCurrentMediaPlayer still holds its reference, so the flag flip
                    // below works.
                    if (!isFullScreen()) {
                        FullScreenVideoActivity.showRemoteVideo(getActivity(), finalCurrentMediaPlayer.getVideoURI());
                        if (myPlayer.isPlaying()) {
                            myPlayer.stop();
                        }
                        if (opponentPlayer.isPlaying()) {
                            opponentPlayer.stop();
                        }
                        myVideoController.setMediaPlayer(null);
                        opponentVideoController.setMediaPlayer(null);
                        myPlayer.release();
                        opponentPlayer.release();
                        myPlayer = null;
                        opponentPlayer = null;
                    }
                    finalCurrentMediaPlayer.setFullScreen(!finalCurrentMediaPlayer.isFullScreen());
                }
            });
            // The controller is anchored and the surface sized before playback begins.
            setProportionsForPlayers(mp);
            mp.start();
        }
    }

    /**
     * Defaults to the local views and switches to the opponent's when mp matches opponentPlayer by
     * string. The surface becomes a 3:4 box for tall video in portrait or a 4:3 box for wide video
     * in landscape; any other mix, including square video, keeps its current size.
     */
    private void setProportionsForPlayers(MediaPlayer mp) {
        VideoControllerView currentVideoController = myVideoController;
        FrameLayout currentVideoFrameLayout = myVideoFrameLayout;
        SurfaceView currentVideoSurfaceView = myVideoSurfaceView;

        if (mp.toString().equalsIgnoreCase(opponentPlayer.toString())) {
            currentVideoController = opponentVideoController;
            currentVideoFrameLayout = opponentVideoFrameLayout;
            currentVideoSurfaceView = opponentVideoSurfaceView;
        }

        currentVideoController.setAnchorView(currentVideoFrameLayout);
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) currentVideoSurfaceView.getLayoutParams();

        //For portrait mode.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && videoHeight > videoWidth) {
            // Integer division runs first: frame height 800 gives width (800/4)*3 = 600, and
            // height 802 also gives 600.
            lp.width = (currentVideoFrameLayout.getHeight() / 4) * 3;
            lp.height = currentVideoFrameLayout.getHeight();
        }
        //For landscape mode.
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && videoWidth > videoHeight) {
            lp.width = currentVideoFrameLayout.getWidth();
            // Frame width 1000 gives height (1000/4)*3 = 750.
            lp.height = (currentVideoFrameLayout.getWidth() / 4) * 3;
        }

        currentVideoSurfaceView.setLayoutParams(lp);
    }

    /**
     * Close button handler; all dismiss logic lives in dismissSelf.
     */
    private class PLOWListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissSelf();
        }
    }

    /**
     * Builds a link from the share base URL in replay settings plus the match, local player and
     * opponent ids, and offers it as plain text through the system chooser. A malformed base URL
     * only prints a stack trace and nothing is shared.
     */
    private class ShareListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
                ReplaySettings replaySettings = prefs.getReplaySettings();

                //Create the URI
                URI uri = null;
                try {
                    URL url = new URL(replaySettings.getShareBaseUrl());
                    uri = url.toURI();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (uri != null) {
                    // append the match id, the player id and the opponent id to the path
                    String newPath = uri.getPath() + "/" + mMatch.getId() + "/" + mMyPlayer.getId() + "/" + mOpponent.getId();
                    // replace the path with the new one

                    URI completedURI = uri.resolve(newPath);
                    if (completedURI != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        String textToSend = completedURI.toString();
                        if (textToSend == null) {
                            textToSend = NULL_REPLAY_STRING;
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, textToSend);

                        try {
                            // The chooser lets the user pick the receiving app; if no activity can
                            // handle it, the failure is only logged.
                            startActivity(Intent.createChooser(intent, getString(R.string.skz_share_title)));
                        } catch (ActivityNotFoundException ex) {
                            ContraUtils.log(getClass().getSimpleName(), "d", "Sharing error");
                        }
                    }
                }
            }

        }
    }
}
