/*
 * Holds a category type and its tournaments; the list starts empty, and getTournaments returns
 * that same list, not a copy.
 */
package com.lanravo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tournaments of one kind ("Z", "CASH"...).
 */
public class TournamentCategory {
    private String type;
    private List<Tournament> tournaments = new ArrayList<>();

    public String getType() {
        return type;
    }

    public List<Tournament> getTournaments() {
        return tournaments;
    }
}
