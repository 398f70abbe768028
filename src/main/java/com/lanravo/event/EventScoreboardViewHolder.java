/*
 * Holds one leaderboard row's views and turns a tap on the row, its arrow or its avatar into a
 * dialog. The dialog repeats the row's name and score and shows the match start as a date plus
 * time of day. The package-visible fields avatarUri, flagUri, holderMyPlayer and
 * holderReplayPlayer are only read in this class, and the dialog's images and replay button depend
 * on them. A replay button is offered for multi-player matches. Pressing it either uses
 * holderReplayPlayer or fetches the match from the API to get its first player. It then starts
 * HomeActivity with the two players, or hides itself when neither player has a replay URL.
 */
package com.lanravo.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Custom Item ViewHolder for a Recycler View.
 */

public class EventScoreboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView divider;
    TextView zLogo, placeText, prizeText, nameText, scoreText;
    ImageView avatarImage, flagImage, customFlagImage, placeBadge, greenLight;
    ImageButton arrowButton;
    RelativeLayout medalLayout, arrowLayout;
    LinearLayout itemLayout;
    String avatarUri;
    String flagUri;
    private AlertDialog alert;
    /**
     * The match whose start time and players the dialog uses; it is also passed to HomeActivity as
     * PLOW_MATCH.
     */
    private Match match;
    Player holderMyPlayer;
    Player holderReplayPlayer;
    private Activity activity;

    public EventScoreboardViewHolder(View itemView, Match inMatch, Activity activity) {
        super(itemView);
        match = inMatch;
        this.activity = activity;

        divider = itemView.findViewById(R.id.leaderboard_divider);
        zLogo = itemView.findViewById(R.id.skz_leader_z_win_icon);
        placeText = itemView.findViewById(R.id.skz_leader_rank_text);
        prizeText = itemView.findViewById(R.id.skz_leader_winnings);
        avatarImage = itemView.findViewById(R.id.skz_leader_avatar);
        nameText = itemView.findViewById(R.id.skz_leader_name);
        scoreText = itemView.findViewById(R.id.event_score_label);
        flagImage = itemView.findViewById(R.id.skz_leader_flag);
        customFlagImage = itemView.findViewById(R.id.leader_custom_flag);
        placeBadge = itemView.findViewById(R.id.skz_leader_rank_badge);
        greenLight = itemView.findViewById(R.id.green_light);
        arrowButton = itemView.findViewById(R.id.arrow_image_button);
        medalLayout = itemView.findViewById(R.id.medal_layer);
        arrowLayout = itemView.findViewById(R.id.arrow_layout);
        itemLayout = itemView.findViewById(R.id.item_background);

        // These visibilities are set once per holder and not per bind: custom flag and score
        // shown, while win icon, plain flag, medal and arrow are hidden.
        zLogo.setVisibility(View.GONE);
        flagImage.setVisibility(View.GONE);
        medalLayout.setVisibility(View.GONE);
        arrowLayout.setVisibility(View.GONE);
        customFlagImage.setVisibility(View.VISIBLE);
        scoreText.setVisibility(View.VISIBLE);

        // All three views share one listener, so tapping the row, the arrow or the avatar opens
        // the same dialog.
        itemView.setOnClickListener(itemClickListener);
        arrowButton.setOnClickListener(itemClickListener);
        avatarImage.setOnClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        // Only logs; the views above are wired to itemClickListener, not to this method.
        ContraUtils.log(getClass().getSimpleName(), "d", "Custom Item Clicked");
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Each tap builds a new dialog and overwrites alert, so the field refers only to the
            // latest one.
            alert = new AlertDialog.Builder(v.getContext()).create();
            LayoutInflater inflater = (LayoutInflater)v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertView = inflater.inflate(R.layout.leader_modal_view, null);
            alert.setView(alertView);
            Drawable modalMedalDrawable = v.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);

            final ImageView modalAvatar = ViewUtils.byId(alertView, R.id.modal_view_avatar);
            TextView modalUsername = ViewUtils.byId(alertView, R.id.modal_view_username);
            final ImageView modalFlag = ViewUtils.byId(alertView, R.id.modal_view_flag);
            ImageView modalMedalImage = ViewUtils.byId(alertView, R.id.modal_view_medal_logo);
            TextView modalMedalStatsTop = ViewUtils.byId(alertView, R.id.modal_view_medal_count);
            TextView modalMedalStatsBottom = ViewUtils.byId(alertView, R.id.modal_view_match_info);

            // A null URI skips loading and leaves the layout's default avatar image.
            if (avatarUri != null) {
                Picasso.with(modalAvatar.getContext()).load(avatarUri).into(modalAvatar);
            }

            if (flagUri != null) {
                // A failed load shows ic_flag_unknown; a null URI skips loading altogether.
                Picasso.with(modalFlag.getContext()).load(flagUri).error(R.drawable.ic_flag_unknown).into(modalFlag);
            }

            modalMedalImage.setImageDrawable(modalMedalDrawable);

            // Copies text straight from the row's views, so the dialog shows whatever the row
            // currently displays.
            modalUsername.setText(nameText.getText());
            modalMedalStatsTop.setText(String.valueOf(scoreText.getText()));

            CharSequence date = DateUtils.toCurrentSystemDateFormat(modalUsername.getContext(),
                    match.getStartedAt());
            // The pattern starts with a space, so the parts join as the system-formatted date
            // followed by, for a 14:05 start, " 14:05" in 24-hour form.
            CharSequence timeOfDay = DateFormat.format(" HH:mm", match.getStartedAt());

            String dateAndTime = date + timeOfDay.toString();

            modalMedalStatsBottom.setText(dateAndTime);

            final ImageButton imgButton = ViewUtils.byId(alertView, R.id.replayButton);

            // Example: in a two-player match, a row named differently from holderMyPlayer gets the
            // button. The row bearing holderMyPlayer's own name keeps the button only if
            // holderMyPlayer is not the match's first player. A one-player match never gets it.
            // holderMyPlayer must be set before a tap, since it is dereferenced here.
            if(match.getPlayers().size() > 1 && (!modalUsername.getText().equals(holderMyPlayer.getName()) || !holderMyPlayer.equals(match.getPlayers().get(0)))) {
                imgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no activity there is nothing to start, so the press does nothing.
                        if(activity != null) {
                            if (holderReplayPlayer == null){
                                // With no cached opponent, fetches the match for holderMyPlayer's
                                // user and takes the returned first player as the other side.
                                ApiClient.getInstance(v.getContext()).user().getMatch("application/json", holderMyPlayer.getUserId(), match.getId(), 1, "0", null, null, new Callback<Match>() {
                                    @Override
                                    public void success(Match match, Response response) {
                                        // Either URL is enough to start the replay. The fetched
                                        // player is not stored in holderReplayPlayer, so each
                                        // press makes the request again.
                                        if(holderMyPlayer.getReplayUrl() != null || match.getPlayers().get(0).getReplayUrl() != null){
                                            showReplay(holderMyPlayer, match.getPlayers().get(0));
                                        }
                                        else{
                                            imgButton.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // On a failed request the button is hidden, so it cannot
                                        // be retried in this dialog.
                                        imgButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                            else{
                                if(holderMyPlayer.getReplayUrl() != null || holderReplayPlayer.getReplayUrl() !=null){
                                    showReplay(holderMyPlayer, holderReplayPlayer);
                                }
                                else{
                                    imgButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
            else{
                // Hidden before show, so the dialog never flashes the button.
                imgButton.setVisibility(View.GONE);
            }

            alert.show();
        }

        // Keeps the order: playerOne goes first in the list, then playerTwo.
        private void showReplay(Player playerOne, Player playerTwo) {
            ArrayList<Player> playersForReplay = new ArrayList<Player>();
            playersForReplay.add(playerOne);
            playersForReplay.add(playerTwo);
            showReplay(playersForReplay);
        }

        // Passes the players, type SHOW_CUSTOM_REPLAY and the field match to HomeActivity as extras. Runs only
        // when activity is non-null, which is checked before this is reached.
        private void showReplay(ArrayList<Player> playersForReplay) {
            Intent plow = new Intent(activity, HomeActivity.class);
            plow.putParcelableArrayListExtra(HomeActivity.PLOW_PLAYERS, playersForReplay);
            plow.putExtra(HomeActivity.PLOW_TYPE, HomeActivity.SHOW_CUSTOM_REPLAY);
            plow.putExtra(HomeActivity.PLOW_MATCH, match);
            activity.startActivity(plow);
        }
    };
}
