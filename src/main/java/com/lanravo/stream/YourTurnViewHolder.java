package com.lanravo.stream;

import com.lanravo.model.Match;

/**
 * Listener types of the match stream's "your turn" rows.
 */
public final class YourTurnViewHolder {

    private YourTurnViewHolder() {
    }

    /**
     * Opens the leaderboards of a live-event match.
     */
    public interface CustomLeaderboardListener {
        void showLeaderboards(Match match);
    }
}
