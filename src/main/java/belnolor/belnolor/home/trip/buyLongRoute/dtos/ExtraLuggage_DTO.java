package belnolor.belnolor.home.trip.buyLongRoute.dtos;

/**
 * One extra luggage item as shown in the luggage information list: its title, the rule text,
 * a longer description, the price of one item and the id of the extra item it came from.
 */
public class ExtraLuggage_DTO {
    private String title;
    private String rule;
    private String description;
    private double value;
    private int id;

    public ExtraLuggage_DTO(String title, String rule, String description, double value, int id) {
        this.title = title;
        this.rule = rule;
        this.description = description;
        this.value = value;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getRule() {
        return rule;
    }

    public String getDescription() {
        return description;
    }

    public double getValue() {
        return value;
    }

    public int getId() {
        return id;
    }
}
