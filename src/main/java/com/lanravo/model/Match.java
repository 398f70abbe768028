package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

import java.util.ArrayList;
import java.util.Date;

/**
 * A match of a tournament with its players and the rules the game plays it by.
 */
public class Match extends JsonParcelable {
    private String id;
    private String name;
    private String tournamentId;
    private ArrayList<Player> players = new ArrayList<>();
    private ArrayList<Tournament.Rule> rules = new ArrayList<>();
    private Boolean recordReplay;
    private Date startedAt;
    private Date finishedAt;
    private boolean rematch;
    private boolean canChallengeRematch;
    private boolean liveEvent;
    private boolean completed;
    private boolean cancelled;

    /**
     * The map holds the match's JSON fields (snake_case), as the server sends them.
     */
    public static Match createFromReadableMap(ReadableMap map) {
        return Lanravo.GSON.fromJson(Lanravo.GSON.toJson(map.toHashMap()), Match.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTournamentId() {
        return tournamentId;
    }

    public ArrayList<Player> getPlayers() {
        return players;
    }

    public ArrayList<Tournament.Rule> getRules() {
        return rules;
    }

    public Boolean getRecordReplay() {
        return recordReplay;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    /**
     * True when this match is a rematch of an earlier one.
     */
    public boolean isRematch() {
        return rematch;
    }

    public boolean canChallengeRematch() {
        return canChallengeRematch;
    }

    public boolean isLiveEvent() {
        return liveEvent;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * True when the server called the match off (no opponent came, or a rematch was declined).
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The user's entry in this match; null without a user or when the user does not play in it.
     */
    public Player getPlayerByUser(User user) {
        if (user == null || players == null) {
            return null;
        }
        for (Player player : players) {
            if (user.getId() != null && user.getId().equals(player.getUserId())) {
                return player;
            }
        }
        return null;
    }

    public static final Creator<Match> CREATOR = creator(Match.class);
}
