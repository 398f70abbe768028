/*
 * Displays a completed match in the stream, with a collapsed row and an expandable panel listing
 * every player. bind works from the current user's player and the opponent. It shows a replay
 * button only when both have replay URLs, and picks the title, winnings and play/rematch button by
 * whether the match is a live event, a win or tie, or a loss. Live events send row taps to the
 * leaderboard; other matches use the toggle listener, whose expansion inflates one row per sorted
 * player and fetches the tournament fee. When a player's game is still in progress, a background
 * thread starts polling the match, repolling every 2 seconds through handler until it completes,
 * then posts a UserUpdateEvent on the bus.
 */
package com.lanravo.stream;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.util.BusProvider;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.StreamAdapter;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class CompleteViewHolder extends MatchStreamItemViewHolder implements MatchStreamItemViewHolder.ToggleListener.Callback {

	View details;

	TextView timestamp;
	TextView winnings;
	ImageView winningsIcon;
	TextView rematchText;
	ImageButton launchPlay;
	ImageButton launchReplay;
	LinearLayout playerRoot;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the holder, so
	 * each delayed re-poll runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the most recently created polling runnable. It is replaced each time setupPlayerView
	 * meets a started player, so removeCallbacks only targets the latest one.
	 */
	private Runnable checkDone;

	StreamAdapter.MatchListener listener;
	StreamAdapter.ReplayListener replayListener;
	YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener;
	StreamButtonsListener streamButtonsListener;

	public CompleteViewHolder(View aView, StreamAdapter.MatchListener listener, StreamAdapter.ReplayListener replayListener, StreamButtonsListener streamButtonsListener,
	                          YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
		super(aView);
		mContext = aView.getContext();
		setDetailsView(R.layout.pending_details);
		details = inflateDetails();

		// playerRoot sits inside the details view and receives one inflated row per player.
		// resetDetails empties it.
		playerRoot = details.findViewById(R.id.players);
		this.listener = listener;
		this.streamButtonsListener = streamButtonsListener;
		this.replayListener = replayListener;
		this.customLeaderboardListener = customLeaderboardListener;

		// These views are looked up on the collapsed row itself, unlike playerRoot.
		timestamp = ViewUtils.byId(aView, R.id.timestamp);
		winnings = ViewUtils.byId(aView, R.id.winnings);
		winningsIcon = ViewUtils.byId(aView, R.id.winnings_icon);
		launchPlay = ViewUtils.byId(aView, R.id.launch_play);
		launchReplay = ViewUtils.byId(aView, R.id.launch_replay);
		rematchText = ViewUtils.byId(aView, R.id.rematch_text);
	}

	@Override
	public void bind(int pos, AdapterItem item) {
		super.bind(pos, item);
		// setupDetails only appends rows, so clearing first stops player rows from a previously
		// bound item from piling up.
		resetDetails();
		final MatchStreamItem matchitem = (MatchStreamItem) item;

		// Without a current user, nothing beyond super.bind and the reset is updated.
		if (mUser != null) {

			final Player me = getUser(matchitem);
			Player them = getOpponent(matchitem);

			// An item that was expanded when bound gets its rows rebuilt. Otherwise the collapsed
			// row is shown and the panel hidden.
			if (matchitem.toggled) {
				setupDetails(matchitem);
			} else {
				ViewUtils.show(itemView, !matchitem.toggled);
				ViewUtils.show(expandable, matchitem.toggled);
			}

			// The replay button appears only when both the user and the opponent are known and
			// both have a replay URL.
			if (me != null && them != null && me.getReplayUrl() != null && them.getReplayUrl() != null) {
				ContraUtils.log(getClass().getSimpleName(), "d", "ME REPLAY URL: " + me.getReplayUrl() + " \nOPPONENT REPLAY URL: " + them.getReplayUrl());
				launchReplay.setVisibility(View.VISIBLE);

				launchReplay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (replayListener != null) {
							replayListener.launchReplay(matchitem.match);
						}
					}
				});
			} else {
				launchReplay.setVisibility(View.GONE);
			}

			// Text size and subtitle visibility are set in both branches because recycled holders
			// carry over the last item's values: 18sp with no subtitle for live events, 14sp
			// otherwise.
			if (matchitem.match.isLiveEvent()) {
				rematchText.setVisibility(View.GONE);
				launchPlay.setVisibility(View.GONE);
				title.setText(matchitem.match.getName());
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				subtitle.setVisibility(View.GONE);
			} else {
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				subtitle.setVisibility(View.VISIBLE);

				// A null "me" falls through to the loss branch.
				if (me != null && (me.isTie() || me.isWinner())) {
					if (me.isTie()) {
						title.setText(R.string.skz_you_tied);
					} else {
						title.setText(R.string.skz_won);
					}

					winnings.setVisibility(View.VISIBLE);
					winningsIcon.setVisibility(View.VISIBLE);

					Context ctx = winnings.getContext();
					// Cash wins over Z, and Z over ticketz. For example, a cash prize of 0 and a Z
					// prize of 500 show "500" with the Z footer icon. A cash prize hides the icon
					// that was just made visible.
					if (me.getCashPrize() > 0) {
						winnings.setText(FontManager.cashSpan(ctx, String.format("$%.2f", me.getCashPrize())));
						winningsIcon.setVisibility(View.GONE);
					} else if (me.getZPrize() > 0) {
						winnings.setText(FontManager.zSpan(ctx, String.valueOf(me.getZPrize())));
						winningsIcon.setImageResource(R.drawable.ic_z_footer);
					} else {
						winnings.setText(FontManager.ticketzSpan(ctx, String.valueOf(me.getTicketzPrize())));
						winningsIcon.setImageResource(R.drawable.ic_ticketz_footer);
					}

					launchPlay.setImageResource(R.drawable.btn_stream_play);
					// Cleared so a recycled holder does not keep the rematch label.
					rematchText.setText("");
					launchPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							streamButtonsListener.showTournamentsList(matchitem.match);
						}
					});
				} else {
					title.setText(R.string.skz_loss);
					winnings.setVisibility(View.GONE);
					winningsIcon.setVisibility(View.GONE);

					// A rematchable loss shows the accept button and launches the match; any other
					// loss shows play and opens the tournaments list.
					if (matchitem.match.canChallengeRematch()) {
						launchPlay.setImageResource(R.drawable.btn_stream_accept);
						rematchText.setText(R.string.skz_match_rematch);
						launchPlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.launchMatch(matchitem.match);
							}
						});
					} else {
						launchPlay.setImageResource(R.drawable.btn_stream_play);
						rematchText.setText("");
						launchPlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								streamButtonsListener.showTournamentsList(matchitem.match);
							}
						});
					}
				}
			}

			// getFinishedAt must be non-null here. The span is rounded to minutes, so a match that
			// finished three minutes ago reads like "3 minutes ago".
			long time = matchitem.match.getFinishedAt().getTime();
			long now = System.currentTimeMillis();
			timestamp.setText(DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS));

			// Live events open leaderboards directly on a row tap. Other matches get the shared
			// toggle listener, refreshed with this item.
			if (matchitem.match.isLiveEvent()) {
				root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customLeaderboardListener.showLeaderboards(matchitem.match);
					}
				});
			} else {
				initializeToggleListener();
				mToggleListener.update(matchitem);
			}

			// The "vs" subtitle is set only when an opponent exists.
			if (them != null) {
				setSubtitle(R.string.skz_vs, them.getName());
			}
		}
	}

	public void resetDetails() {
		playerRoot.removeAllViews();
	}

	/**
	 * getPlayers' list is sorted in place by Player's natural order before the rows are built.
	 * Only the row whose user id matches mUser sets titleWinner, so if the user is not among the
	 * players it keeps its previous text.
	 */
	public void setupDetails(MatchStreamItem item) {

		final TextView titleWinner = ViewUtils.byId(itemView, R.id.title_winner);
		final TextView titleMatchType = ViewUtils.byId(itemView, R.id.title_match_type);

		List<Player> players = item.match.getPlayers();

		if (players.size() != 0) {

			Collections.sort(players);

			for (Player p : players) {
				// Each row is inflated with attachToRoot false and added explicitly after
				// setupPlayerView fills it.
				View v = LayoutInflater.from(root.getContext()).inflate(R.layout.expanded_player, playerRoot, false);
				if (p.getUserId().equals(mUser.getId())) {
					if (p.isTie()) {
						titleWinner.setText(R.string.skz_you_tied);
					} else if (p.isWinner()) {
						titleWinner.setText(R.string.skz_won);
					} else {
						titleWinner.setText(R.string.skz_loss);
					}
				}
				// The match id is passed so a player still in progress can start polling that
				// match.
				setupPlayerView(p, v, item.match.getId());
				playerRoot.addView(v);

			}

			TextView date = ViewUtils.byId(itemView, R.id.date);
			TextView id = ViewUtils.byId(itemView, R.id.id);

			titleMatchType.setText(item.match.getName());
			titleMatchType.setAllCaps(true);
			date.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space),
					com.lanravo.util.DateUtils.toCurrentSystemDateFormat(mContext, item.match.getFinishedAt())));
			id.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), item.match.getId()));

			// This call is to get the tournament fee.
			// We need to see if this is a Z fee or cash fee
			ApiClient.getInstance(root.getContext()).api().getTournament(item.match.getTournamentId(), new LanravoCallback<Tournament>((FragmentActivity) root.getContext(), false) {
				@Override
				public void success(Tournament tournament) {
					TextView fee = ViewUtils.byId(itemView, R.id.fee);
					Context context = itemView.getContext();

					// Only the fee text is set here. Per-player prizes are filled in by
					// setupPlayerView.
					if (tournament.isCash()) {
						fee.setText(context.getString(R.string.skz_match_stream_pending_cash, tournament.getCashFee()));
					} else {
						fee.setText(FontManager.instance(context).changeZStringToZSymbol(context.getString(R.string.skz_match_stream_pending_z, tournament.getZFee())));
					}
				}

				@Override
				public void failure(LanravoError error) {
					ContraUtils.log(getClass().getSimpleName(), "d", String.format("GetTournament: %s", error));
				}
			});
		}
	}

	/**
	 * Fills one freshly inflated player row, so views hidden here never need re-showing.
	 */
	public void setupPlayerView(final Player p, View v, String matchId) {
		AvatarImageView avatar = ViewUtils.byId(v, R.id.avatar);
		avatar.setPlayerIdAndAvatar(p.getUserId(), p.getAvailableThumbnailUrl());
		TextView name = ViewUtils.byId(v, R.id.name);
		TextView score = ViewUtils.byId(v, R.id.score);
		TextView ticketz = ViewUtils.byId(v, R.id.ticketz);
		TextView prize = ViewUtils.byId(v, R.id.prize);
		ImageView zImage = ViewUtils.byId(v, R.id.view_prize_z);
		TextView tauntTitle = ViewUtils.byId(v, R.id.title_taunt);
		RelativeLayout taunt = v.findViewById(R.id.title_taunt_layer);
		LinearLayout ticketzGroup = ViewUtils.byId(v, R.id.ticketz_group);
		LinearLayout prizeGroup = ViewUtils.byId(v, R.id.prize_group);

		// Any player not in first place loses the taunt and prize group, and the ticketz group's
		// margins are zeroed so no gap is left where those were.
		if (p.getPosition() != 1) {
			taunt.setVisibility(View.GONE);
			prizeGroup.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ticketzGroup.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			ticketzGroup.setLayoutParams(params);
		}

		if (p.getShoutout() != null) {
			tauntTitle.setText(p.getShoutout());
		} else {
			tauntTitle.setText(R.string.skz_no_shout_out_yet);
		}

		// With no Z prize the cash amount is shown in cash color, for example 1.5 gives "$1.50".
		// Otherwise the Z amount is shown in Z color.
		if (p.getZPrize() == 0) {
			zImage.setVisibility(View.GONE);
			prize.setText(String.format("$%.2f", p.getCashPrize()));
			prize.setTextColor(v.getResources().getColor(R.color.cash_stroke_color));
		} else {
			prize.setText(p.getZPrize() + "");
			prize.setTextColor(v.getResources().getColor(R.color.z_bottom));
		}

		ticketz.setText(String.valueOf(p.getTicketzPrize()));
		ticketz.setTextColor(v.getResources().getColor(R.color.ticketz_top));

		name.setText(p.getName());

		// Aborted takes priority over started, and started over a final score. Only the started
		// case starts polling.
		if (p.isAborted()) {
			score.setText(v.getContext().getString(R.string.skz_state_aborted));
		} else if (p.isStarted()) {
			score.setText(v.getContext().getString(R.string.skz_your_score) + v.getContext().getString(R.string.skz_match_stream_game_in_progress));
			ApiClient apiClient = ApiClient.getInstance(mContext);

			UserApi userApi = apiClient.user();

			checkDone = getCheckDone(apiClient, userApi, matchId);
			// The new thread runs checkDone once; any later runs are scheduled through handler.
			Thread t = new Thread(checkDone);

			t.start();

		} else {
			// The pattern groups thousands and keeps at most two decimals, for example 12345.678
			// gives "12,345.68" and 7.0 gives "7".
			DecimalFormat precision = new DecimalFormat("#,##0.##");
			score.setText(v.getContext().getString(R.string.skz_score) + precision.format(p.getScore()));
		}

		// Positions 1 to 4 get a medal. Zero, negative and later positions get none.
		if (p.getPosition() > 0) {
			int image;

			switch (p.getPosition()) {
				case 1:
					image = R.drawable.ic_medal_1st_place;
					break;
				case 2:
					image = R.drawable.ic_medal_2nd_place;
					break;
				case 3:
					image = R.drawable.ic_medal_3rd_place;
					break;
				case 4:
					image = R.drawable.ic_medal_4th_place;
					break;
				default:
					// -1 marks a position with no medal image.
					image = -1;
					break;
			}

			if (image != -1) {
				Picasso.with(v.getContext())
						.load(image)
						.into((ImageView) ViewUtils.byId(v, R.id.medal));
			}
		}
	}

	// Polls the match until it is completed, then posts a user update
	private Runnable getCheckDone(final ApiClient apiClient, final UserApi userApi, final String matchId) {
		// Each run requests the match for the current user. On success, a completed match cancels
		// any queued run and posts UserUpdateEvent. Otherwise any queued copy is removed before
		// re-posting after 2000 ms, so at most one run waits in handler. A failure is logged and
		// nothing further is scheduled.
		return new Runnable() {
			public void run() {
				userApi.getMatch(mUser.getId(), matchId, new retrofit.Callback<Match>() {
					@Override
					public void success(Match match, Response response) {
						if (match.isCompleted()) {
							handler.removeCallbacks(checkDone);
							BusProvider.getInstance().post(new UserUpdateEvent());
						} else {
							handler.removeCallbacks(checkDone);
							handler.postDelayed(checkDone, 2000);
						}
					}

					@Override
					public void failure(RetrofitError e) {
						ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not get match");
					}
				});
			}
		};
	}

	/**
	 * Expanding a live event opens its leaderboard without changing visibility. Otherwise the
	 * collapsed row and the panel swap, with player rows rebuilt on expand and cleared on
	 * collapse.
	 */
	@Override
	public void onToggle(boolean toggled, MatchStreamItem streamItem) {
		if (toggled && streamItem.match.isLiveEvent()) {
			customLeaderboardListener.showLeaderboards(streamItem.match);
		} else {
			ViewUtils.show(item, !toggled);
			ViewUtils.show(expandable, toggled);

			if (toggled) {
				setupDetails(streamItem);
			} else {
				resetDetails();
			}
		}
	}

	public interface StreamButtonsListener {
		void showTournamentsList(Match match);
		void showReplays(Match match);
	}
}
