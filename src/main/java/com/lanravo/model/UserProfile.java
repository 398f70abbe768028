package com.lanravo.model;

import java.util.Date;

/**
 * The public face of a user: name, avatar, active shoutout and trophy progress.
 */
public class UserProfile extends JsonParcelable {
    private String id;
    private String username;
    private String avatarUrl;
    private Date joinedDate;
    private String shoutout;
    private int trophiesEarned;
    private int trophiesTotal;
    private int trophiesAwarded;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Date getJoinedDate() {
        return joinedDate;
    }

    public String getShoutout() {
        return shoutout;
    }

    public int getTrophiesEarned() {
        return trophiesEarned;
    }

    public int getTrophiesTotal() {
        return trophiesTotal;
    }

    /**
     * Trophies awarded to the user and not claimed yet.
     */
    public int getTrophiesAwarded() {
        return trophiesAwarded;
    }

    public static final Creator<UserProfile> CREATOR = creator(UserProfile.class);
}
