package com.lanravo.util;

import com.lanravo.model.Match;

import java.util.Random;

/**
 * A random sequence seeded from the match id. java.util.Random's algorithm is fixed, so every
 * player's device draws the same numbers for the same match.
 */
public class LanravoRandom extends Random {

    public LanravoRandom(Match match) {
        super(seedFor(String.valueOf(match.getId())));
    }

    private static long seedFor(String matchId) {
        // 64-bit FNV-1a over the id's characters
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < matchId.length(); i++) {
            hash ^= matchId.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
