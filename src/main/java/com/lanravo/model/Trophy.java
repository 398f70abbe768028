package com.lanravo.model;

/**
 * An achievement: awarded by the server, then claimed by the user for its prize.
 */
public class Trophy extends JsonParcelable {
    private String id;
    private String name;
    private String description;
    private String pictureUrl;
    private boolean awarded;
    private boolean claimed;
    private Prize prize;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean isAwarded() {
        return awarded;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public Prize getPrize() {
        return prize;
    }

    /**
     * What claiming pays: type "cash", "Z" or "ticketz", and the amount.
     */
    public static class Prize {
        private String type;
        private float amount;

        public String getType() {
            return type;
        }

        public float getAmount() {
            return amount;
        }
    }

    public static final Creator<Trophy> CREATOR = creator(Trophy.class);
}
