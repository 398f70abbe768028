package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

import java.util.ArrayList;
import java.util.List;

/**
 * A tournament the user can join: its currency, entry fee and prize.
 */
public class Tournament {
    private String id;
    private boolean cash;
    private boolean z;
    private double cashFee;
    private int zFee;
    private double totalCashPrize;
    private int totalZPrize;
    private boolean customPrize;
    private String tutorialImageUrl;
    private LiveEvent liveEvent;

    /**
     * The map holds the tournament's JSON fields (snake_case), as the server sends them.
     */
    public static Tournament createFromReadableMap(ReadableMap map) {
        return Lanravo.GSON.fromJson(Lanravo.GSON.toJson(map.toHashMap()), Tournament.class);
    }

    public String getId() {
        return id;
    }

    public boolean isCash() {
        return cash;
    }

    public boolean isZ() {
        return z;
    }

    public double getCashFee() {
        return cashFee;
    }

    public int getZFee() {
        return zFee;
    }

    public double getTotalCashPrize() {
        return totalCashPrize;
    }

    public int getTotalZPrize() {
        return totalZPrize;
    }

    public boolean isCustomPrize() {
        return customPrize;
    }

    public String getTutorialImageUrl() {
        return tutorialImageUrl;
    }

    /**
     * The live event this tournament runs, or null for a plain tournament.
     */
    public LiveEvent getLiveEvent() {
        return liveEvent;
    }

    /**
     * One game rule of the tournament, handed to the game by name.
     */
    public static class Rule {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A live event with the ticket offers that buy entries into it.
     */
    public static class LiveEvent extends JsonParcelable {
        private List<TicketOffer> ticketOffers = new ArrayList<>();

        /**
         * The offers that actually sell something: at least one entry for a positive amount.
         */
        public List<TicketOffer> getValidOffers() {
            List<TicketOffer> valid = new ArrayList<>();
            for (TicketOffer offer : ticketOffers) {
                if (offer != null && offer.getEntries() > 0 && offer.getAmount() > 0) {
                    valid.add(offer);
                }
            }
            return valid;
        }

        public static final Creator<LiveEvent> CREATOR = creator(LiveEvent.class);

        public static class TicketOffer {
            private String title;
            private double amount;
            private int entries;

            public String getTitle() {
                return title;
            }

            public double getAmount() {
                return amount;
            }

            public int getEntries() {
                return entries;
            }
        }
    }
}
