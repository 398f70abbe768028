/*
 * Holds a league snapshot parsed from server JSON, with nested Prize and Player rows, and can be
 * parcelled as JSON through the base class. It also formats a place number as an English ordinal
 * for display.
 */
package com.lanravo.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's league: its currency, the prize per place, the top players and the user's own row.
 */
public class Leaderboard extends JsonParcelable {
    private boolean z;
    private boolean ended;
    /**
     * The lists start empty, so they stay non-null when the JSON leaves them out; an explicit JSON
     * null still replaces them.
     */
    private List<Prize> prizes = new ArrayList<>();
    private Player player;
    private List<Player> topPlayers = new ArrayList<>();

    public boolean isZ() {
        return z;
    }

    public boolean isEnded() {
        return ended;
    }

    public List<Prize> getPrizes() {
        return prizes;
    }

    public Player getPlayer() {
        return player;
    }

    public List<Player> getTopPlayers() {
        return topPlayers;
    }

    /**
     * The place with its ordinal suffix, digits first: 1st, 2nd, 3rd, 4th, 11th, 22nd.
     */
    public static String getPlaceString(Context context, int place) {
        // The teens are checked first because 11, 12 and 13 take "th" despite their last digit.
        // For example, 112 has lastTwo 12, so it stays "112th". By contrast, 101 has lastTwo 1 and
        // place % 10 of 1, so it becomes "101st".
        String suffix = "th";
        int lastTwo = place % 100;
        if (lastTwo < 11 || lastTwo > 13) {
            switch (place % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    break;
            }
        }
        // The number is printed with plain concatenation, so there is no locale formatting or
        // grouping.
        return place + suffix;
    }

    public static class Prize {
        private int place;
        private double amount;

        public int getPlace() {
            return place;
        }

        public double getAmount() {
            return amount;
        }
    }

    public static class Player {
        private int place;
        private String userId;
        private String name;
        private String pictureUrl;
        private String flagUrl;
        private double winnings;

        public int getPlace() {
            return place;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getFlagUrl() {
            return flagUrl;
        }

        public double getWinnings() {
            return winnings;
        }
    }

    /**
     * Wires this class into JsonParcelable's JSON-based parcelling.
     */
    public static final Creator<Leaderboard> CREATOR = creator(Leaderboard.class);
}
