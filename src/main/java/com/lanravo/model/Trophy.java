package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

/**
 * An achievement: awarded by the server, then claimed by the user for its prize.
 */
public class Trophy implements Parcelable {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<Trophy> CREATOR = new Creator<Trophy>() {
        @Override
        public Trophy createFromParcel(Parcel in) {
            return Lanravo.GSON.fromJson(in.readString(), Trophy.class);
        }

        @Override
        public Trophy[] newArray(int size) {
            return new Trophy[size];
        }
    };
}
