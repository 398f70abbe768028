package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

/**
 * What a redeemed promo code granted: cash or Z.
 */
public class PromoCode extends JsonParcelable {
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

    public static final Creator<PromoCode> CREATOR = creator(PromoCode.class);
}
