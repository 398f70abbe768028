package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

/**
 * What a redeemed promo code granted: cash or Z.
 */
public class PromoCode implements Parcelable {
    private double cashAmount;
    private int zAmount;

    /**
     * The map holds the promo code's JSON fields (snake_case), as the server sends them.
     */
    public static PromoCode createFromReadableMap(ReadableMap map) {
        return Lanravo.GSON.fromJson(Lanravo.GSON.toJson(map.toHashMap()), PromoCode.class);
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public int getZAmount() {
        return zAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<PromoCode> CREATOR = new Creator<PromoCode>() {
        @Override
        public PromoCode createFromParcel(Parcel in) {
            return Lanravo.GSON.fromJson(in.readString(), PromoCode.class);
        }

        @Override
        public PromoCode[] newArray(int size) {
            return new PromoCode[size];
        }
    };
}
