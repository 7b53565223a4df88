/*
 * Describes one ticket line in an order summary: id, name, option description, agency, count,
 * price, currency, leg index, credit flag and the chosen extras, plus promo and removable flags.
 * The ten-argument constructor leaves promo and isRemovable false, while the twelve-argument one
 * sets them. The nested TicketDescExtra_DTO describes one extra. Its equals and hashCode use name,
 * value and currency but not number, so the same extra with different counts compares equal, for
 * example as a set element or map key.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import java.util.List;
import java.util.Objects;

public class TicketDescription_DTO {
    private String ticketId;
    private String currency;
    private int legIndex;
    private boolean credit;
    private String name;
    private String agency;
    private int number;
    private double price;

    private List<TicketDescExtra_DTO> extras;
    private String optionDescription;
    /**
     * Both are false unless the twelve-argument constructor or a setter changes them.
     */
    private boolean promo = false;
    private boolean isRemovable = false;

    /**
     * Arguments arrive in a different order from the fields: optionDescription is third and credit
     * is last. Keep this in mind when adding a call.
     */
    public TicketDescription_DTO(String ticketId,
                                 String name,
                                 String optionDescription,
                                 String agency,
                                 int number,
                                 double price,
                                 String currency,
                                 int legIndex,
                                 List<TicketDescExtra_DTO> extras,
                                 boolean credit){
        this.ticketId = ticketId;
        this.name = name;
        this.agency = agency;
        this.number = number;
        this.price = price;
        this.currency = currency;
        this.legIndex = legIndex;
        this.extras = extras;
        this.optionDescription = optionDescription;
        this.credit = credit;
    }

    /**
     * Same assignments as the ten-argument constructor, with renamed parameters (optionName goes
     * to optionDescription, chosenExtrasList to extras, isUseCredit to credit), plus the promo and
     * removable flags.
     */
    public TicketDescription_DTO(String ticketId, String name, String optionName, String agency, int number, double price,
                                 String currency, int legIndex, List<TicketDescExtra_DTO> chosenExtrasList, boolean isUseCredit,
                                 boolean promo, boolean isRemovable) {
        this.ticketId = ticketId;
        this.name = name;
        this.agency = agency;
        this.number = number;
        this.price = price;
        this.currency = currency;
        this.legIndex = legIndex;
        this.extras = chosenExtrasList;
        this.optionDescription = optionName;
        this.credit = isUseCredit;
        this.promo = promo;
        this.isRemovable = isRemovable;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public List<TicketDescExtra_DTO> getExtras() {
        return extras;
    }

    public void setExtras(List<TicketDescExtra_DTO> extras) {
        this.extras = extras;
    }

    public String getOptionDescription() {
        return optionDescription;
    }

    public void setOptionDescription(String optionDescription) {
        this.optionDescription = optionDescription;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCredit(boolean credit) {
        this.credit = credit;
    }

    public boolean isPromo() {
        return promo;
    }

    public void setPromo(boolean promo) {
        this.promo = promo;
    }

    public boolean isRemovable() {
        return isRemovable;
    }

    /**
     * Named setRemovable but writes the field isRemovable, which the getter isRemovable returns.
     */
    public void setRemovable(boolean removable) {
        isRemovable = removable;
    }

    /**
     * One chosen extra on a ticket: its name, unit value, count and currency.
     */
    public static class TicketDescExtra_DTO {
        private String name;
        private double value;
        /**
         * Left out of equals and hashCode, so two extras that differ only in count are treated as
         * the same extra.
         */
        private int number;
        private String currency;

        public TicketDescExtra_DTO(String name, double value, int number, String currency){
            this.name = name;
            this.value = value;
            this.number = number;
            this.currency = currency;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        /**
         * Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike ==.
         * For example, ("Bag", 5.0, "EUR", number 1) equals ("Bag", 5.0, "EUR", number 2).
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TicketDescExtra_DTO)) return false;
            TicketDescExtra_DTO extra = (TicketDescExtra_DTO) o;
            return Double.compare(extra.getValue(), getValue()) == 0 &&
                    Objects.equals(getName(), extra.getName()) &&
                    Objects.equals(getCurrency(), extra.getCurrency());
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal extras always get equal
            // hashes.
            return Objects.hash(getName(), getValue(), getCurrency());
        }
    }
}
