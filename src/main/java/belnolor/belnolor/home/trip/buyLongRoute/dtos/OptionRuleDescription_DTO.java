package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import java.util.List;

/**
 * One condition of a fare option (refund, seat, luggage, changes). check says whether the
 * condition applies, extended whether the row is shown expanded. rules may be null.
 */
public class OptionRuleDescription_DTO {
    private boolean check;
    private boolean extended;
    private String title;
    private List<String> rules;
    private String description;

    public OptionRuleDescription_DTO(boolean check, boolean extended, String title, List<String> rules, String description) {
        this.check = check;
        this.extended = extended;
        this.title = title;
        this.rules = rules;
        this.description = description;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isExtended() {
        return extended;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRules() {
        return rules;
    }

    public String getDescription() {
        return description;
    }
}
