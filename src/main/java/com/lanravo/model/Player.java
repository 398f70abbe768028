/*
 * Holds one player's row of a match result, built either by Gson or from a React Native map
 * through the same JSON path. It travels between components via JsonParcelable. Sorting orders
 * rows by finishing position.
 */
package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

/**
 * One user's entry in a match: the score, the result and the prizes. Sorts by position.
 */
public class Player extends JsonParcelable implements Comparable<Player> {
    private String id;
    private String userId;
    private String name;
    private String avatarUrl;
    private String thumbnailUrl;
    private String replayUrl;
    private double score;
    private int position;
    private boolean winner;
    private boolean tie;
    private boolean aborted;
    private boolean started;
    private double cashPrize;
    private int zPrize;
    private int ticketzPrize;
    private String shoutout;
    private String flagUrl;

    /**
     * The map holds the player's JSON fields (snake_case), as the server sends them.
     */
    public static Player createFromReadableMap(ReadableMap map) {
        // The map is turned into JSON and parsed again, so its keys go through the same Gson
        // naming as server responses, and unknown keys are ignored.
        return Lanravo.GSON.fromJson(Lanravo.GSON.toJson(map.toHashMap()), Player.class);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The thumbnail when there is one, otherwise the full avatar.
     */
    public String getAvailableThumbnailUrl() {
        // An empty thumbnail string counts as absent. If both URLs are missing, the result is the
        // avatar value, possibly null.
        return thumbnailUrl != null && !thumbnailUrl.isEmpty() ? thumbnailUrl : avatarUrl;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public double getScore() {
        return score;
    }

    public int getPosition() {
        return position;
    }

    public boolean isWinner() {
        return winner;
    }

    public boolean isTie() {
        return tie;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isStarted() {
        return started;
    }

    public double getCashPrize() {
        return cashPrize;
    }

    public int getZPrize() {
        return zPrize;
    }

    public int getTicketzPrize() {
        return ticketzPrize;
    }

    public String getShoutout() {
        return shoutout;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    @Override
    public int compareTo(Player other) {
        // Ascending by position, so position 1 sorts first. Integer.compare avoids the overflow a
        // plain subtraction could hit, and equal positions, as in ties, compare as 0.
        return Integer.compare(position, other.position);
    }

    /**
     * Recreates Player from its JSON string when unparcelled.
     */
    public static final Creator<Player> CREATOR = creator(Player.class);
}
