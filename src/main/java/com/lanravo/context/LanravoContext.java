package com.lanravo.context;

import android.content.Intent;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * Process-wide state of the match being played, and the screen-capture permission that replays
 * record with.
 */
public class LanravoContext {
    private static Match sCurrentMatch;
    private static Tournament sCurrentTournament;
    private static int sReplayResultCode;
    private static Intent sReplayResultData;
    private static boolean sScreenRecordingRequired;

    private LanravoContext() {
    }

    public static synchronized void setCurrentMatch(Tournament tournament, Match match) {
        sCurrentTournament = tournament;
        sCurrentMatch = match;
    }

    public static synchronized Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static synchronized Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    /**
     * Forgets the match and its tournament; the capture permission stays for the next match.
     */
    public static synchronized void clearCurrentMatch() {
        sCurrentMatch = null;
        sCurrentTournament = null;
    }

    /**
     * The result of the screen-capture request (resultCode and data of onActivityResult).
     */
    public static synchronized void setReplayPermissions(int resultCode, Intent data) {
        sReplayResultCode = resultCode;
        sReplayResultData = data;
    }

    public static synchronized int getReplayResultCode() {
        return sReplayResultCode;
    }

    public static synchronized Intent getReplayResultData() {
        return sReplayResultData;
    }

    public static synchronized void setScreenRecordingRequired(boolean required) {
        sScreenRecordingRequired = required;
    }
}
