package belnolor.belnolor.home.trip.crowdSourcing.dtos;

import java.util.ArrayList;

/**
 * The end-of-trip feedback for one leg: the issues ticked and the free text.
 */
public class FeedbackEndTrip_DTO {
    private int legIndex;
    private ArrayList<String> issues;
    private String other;

    public FeedbackEndTrip_DTO(int legIndex, ArrayList<String> issues, String other) {
        this.legIndex = legIndex;
        this.issues = issues;
        this.other = other;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public ArrayList<String> getIssues() {
        return issues;
    }

    public String getOther() {
        return other;
    }
}
