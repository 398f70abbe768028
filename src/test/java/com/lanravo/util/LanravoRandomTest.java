/*
 * Checks that LanravoRandom built from two matches with the same id yields the same numbers, so
 * both players of a match see the same sequence.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;

import com.lanravo.Lanravo;
import com.lanravo.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanravoRandomTest {

    @Test
    public void bothPlayersOfAMatchGetTheSameNumbers() {
        // A match with only id "42" set, parsed twice into separate objects.
        Match match = Lanravo.GSON.fromJson("{\"id\":\"42\"}", Match.class);
        LanravoRandom mine = new LanravoRandom(match);
        LanravoRandom theirs = new LanravoRandom(Lanravo.GSON.fromJson("{\"id\":\"42\"}", Match.class));
        for (int i = 0; i < 5; i++) {
            assertEquals(mine.nextInt(1000), theirs.nextInt(1000));
        }
    }
}
