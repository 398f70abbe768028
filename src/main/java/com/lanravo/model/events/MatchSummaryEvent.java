package com.lanravo.model.events;

import com.lanravo.model.Match;

import java.util.ArrayList;

/**
 * The matches finished while the user was away and what they won in total (welcome back).
 */
public class MatchSummaryEvent {
    public ArrayList<Match> matches;
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
}
