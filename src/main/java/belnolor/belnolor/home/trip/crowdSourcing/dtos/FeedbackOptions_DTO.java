/*
 * Holds one feedback option: its issue text, whether it is checked, and an extra text value. The
 * fields are public and also have getters and setters, so both routes read and change the same
 * values.
 */
package belnolor.belnolor.home.trip.crowdSourcing.dtos;

public class FeedbackOptions_DTO {
    public String issue;
    public boolean check;
    public String otherText;

    public FeedbackOptions_DTO(String issue, boolean check, String otherText) {
        this.issue = issue;
        this.check = check;
        this.otherText = otherText;
    }

    public String getOtherText() {
        return otherText;
    }

    public void setOtherText(String otherText) {
        this.otherText = otherText;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
