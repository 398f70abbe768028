package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

import java.util.Date;

/**
 * The public face of a user: name, avatar, active shoutout and trophy progress.
 */
public class UserProfile implements Parcelable {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return Lanravo.GSON.fromJson(in.readString(), UserProfile.class);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
