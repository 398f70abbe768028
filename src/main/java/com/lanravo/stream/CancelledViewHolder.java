/*
 * Displays a cancelled match in the match stream. bind sets a fixed cancelled title, or a
 * rematch-declined title for rematches, plus a flag subtitle and a cancelled avatar. onToggle
 * switches between the collapsed row and the expandable frame. Each expansion calls setupDetails,
 * which fills in the match name, finish date and id, then fetches the tournament so it can show
 * the fee and prize in either cash or Z form.
 */
package com.lanravo.stream;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;

import java.util.List;

import retrofit.LanravoError;

public class CancelledViewHolder extends MatchStreamItemViewHolder implements MatchStreamItemViewHolder.ToggleListener.Callback {

    /**
     * Holds the inflated stream_cancelled_expandable_frame. setupDetails looks up its views
     * through itemView, not through this field.
     */
    View details;

    public CancelledViewHolder(View aView) {
        super(aView);
        // mContext is used later when formatting the finish date. The details layout is set before
        // inflateDetails is called.
        mContext = aView.getContext();
        setDetailsView(R.layout.stream_cancelled_expandable_frame);
        details = inflateDetails();
    }

    @Override
    public void bind(int pos, AdapterItem item) {
        super.bind(pos, item);

        // The default title is set on every bind before the rematch check, so a recycled holder
        // does not keep the rematch-declined text from an earlier item.
        title.setText(R.string.skz_cancelled);
        if (item != null && ((MatchStreamItem) item).match.isRematch()) {
            title.setText(R.string.skz_match_stream_rematch_declined);
        }

        subtitle.setText(R.string.skz_cancelled_subtitle);
        subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flag, 0, 0, 0);
    }

    @Override
    public void setAvatar(MatchStreamItem item) {
        avatar.setImageResource(R.drawable.avatar_cancelled);
    }

    /**
     * The prize and zImage lookups are treated as optional and are null-checked before use in the
     * tournament callback.
     */
    public void setupDetails(MatchStreamItem item) {

        final TextView titleMatchType = ViewUtils.byId(itemView, R.id.title_match_type);

        //Prize from tournament, either cash or Z
        final TextView prize = ViewUtils.byId(itemView, R.id.prize);

        // Z image for prize from tournament, if it is a cash match no z will display.
        final ImageView zImage = ViewUtils.byId(itemView, R.id.view_prize_z);

        List<Player> players = item.match.getPlayers();

        // An empty player list skips every detail, including the tournament request, so those
        // views keep whatever they showed before.
        if (players.size() != 0) {
            for (Player p : players) {
                AvatarImageView avatar = ViewUtils.byId(itemView, R.id.skz_cancelled_match_detail_avatar);
                avatar.setPlayerIdAndAvatar(p.getUserId(), p.getAvailableThumbnailUrl());
            }

            TextView date = ViewUtils.byId(itemView, R.id.date);
            TextView id = ViewUtils.byId(itemView, R.id.id);

            titleMatchType.setText(abbreviateTitle(item.match.getName()));
            titleMatchType.setAllCaps(true);
            // The same skz_stream_expanded_space format string wraps both the localized finish
            // date and the match id.
            date.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space),
                    DateUtils.toCurrentSystemDateFormat(mContext, item.match.getFinishedAt())));
            id.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), item.match.getId()));


            // This call is to get the tournament fee.
            // We need to see if this is a Z fee or cash fee
            ApiClient.getInstance(root.getContext()).api().getTournament(item.match.getTournamentId(), new LanravoCallback<Tournament>((FragmentActivity) root.getContext(), false) {
                @Override
                public void success(Tournament tournament) {
                    // Unlike prize and zImage, fee is not null-checked, so the layout must
                    // contain R.id.fee.
                    TextView fee = ViewUtils.byId(itemView, R.id.fee);

                    // For a cash tournament the Z image is hidden and the fee is shown with two
                    // decimals, for example a fee of 2.5 gives "$2.50".
                    if (tournament.isCash()) {

                        if (zImage != null) {
                            zImage.setVisibility(View.GONE);
                        }
                        if (prize != null) {
                            prize.setText(FontManager.cashSpan(itemView.getContext(), String.format("$%.2f", tournament.getCashFee())));
                        }
                        fee.setText(itemView.getContext().getString(R.string.skz_match_stream_pending_cash, tournament.getCashFee()));
                    } else {
                        if (zImage != null) {
                            zImage.setVisibility(View.VISIBLE);
                        }
                        if (prize != null) {
                            prize.setText(FontManager.zSpan(itemView.getContext(), String.valueOf(tournament.getZFee())));
                        }
                        fee.setText(FontManager.instance(itemView.getContext()).changeZStringToZSymbol(itemView.getContext().getString(R.string.skz_match_stream_pending_z, tournament.getZFee())));
                    }
                }

                @Override
                public void failure(LanravoError error) {
                    // A failed request is only logged, so the fee and prize views keep their
                    // earlier text.
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("GetTournament: %s", error));
                }
            });
        }
    }

    /**
     * When expanded, the collapsed row is hidden and the details are rebuilt, which sends a new
     * tournament request on every expansion.
     */
    @Override
    public void onToggle(boolean toggled, MatchStreamItem streamItem) {
        ViewUtils.show(item, !toggled);
        ViewUtils.show(expandable, toggled);
        if (toggled) {
            setupDetails(streamItem);
        }

    }
}
