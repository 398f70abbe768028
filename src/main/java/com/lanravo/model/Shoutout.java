package com.lanravo.model;

/**
 * A taunt shown under the user's name. Owned ones can be activated; others are bought with Z.
 */
public class Shoutout {
    private String id;
    private String text;
    private Integer price;
    private Boolean owned;
    private Boolean active;

    /**
     * The request body that makes a shoutout the user's active one: {"active": true}.
     */
    public static Shoutout createActivateShoutOut() {
        Shoutout shoutout = new Shoutout();
        shoutout.active = true;
        return shoutout;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Integer getPrice() {
        return price;
    }

    public boolean isOwned() {
        return Boolean.TRUE.equals(owned);
    }
}
