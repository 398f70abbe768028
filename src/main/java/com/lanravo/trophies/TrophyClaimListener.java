package com.lanravo.trophies;

import com.lanravo.model.Trophy;

/**
 * Hears the user confirm a claimed trophy.
 */
public interface TrophyClaimListener {
    void onTrophyClaimClicked(Trophy trophy);
}
