package com.lanravo.util;

import com.lanravo.model.Match;

/**
 * Holds the random of the current match. A new match gets a freshly seeded random; asking again
 * for the same match, or with no match, keeps the sequence going.
 */
public class LanravoRandomUtils {
    private static LanravoRandomUtils sInstance;

    private final String mMatchId;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(Match match) {
        mMatchId = String.valueOf(match.getId());
        mRandom = new LanravoRandom(match);
    }

    /**
     * @throws IllegalStateException when no match was ever given
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        if (match != null && (sInstance == null || !sInstance.mMatchId.equals(String.valueOf(match.getId())))) {
            sInstance = new LanravoRandomUtils(match);
        }
        if (sInstance == null) {
            throw new IllegalStateException("No match to seed the random from");
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }
}
