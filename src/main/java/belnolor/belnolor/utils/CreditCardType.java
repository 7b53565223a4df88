package belnolor.belnolor.utils;

import java.util.regex.Pattern;

/**
 * Card networks recognised from the first digits of a card number. The issuer code is the value
 * stored with a saved card ("issuer"), which ViewUtils.getCreditCardResourceId maps back to an
 * icon: 0 Visa, 1 Mastercard, 2 American Express, 3 Discover, 4 UnionPay, 5 Maestro.
 */
public enum CreditCardType {
    VISA(0, 13, "^4"),
    MASTERCARD(1, 16, "^(5[1-5]|2(2[2-9]|[3-6]\\d|7[01]|720))"),
    AMEX(2, 15, "^3[47]"),
    DISCOVER(3, 16, "^(6011|65|64[4-9])"),
    UNIONPAY(4, 16, "^62"),
    MAESTRO(5, 12, "^(5[06-9]|6\\d)");

    private final int issuer;
    private final int minLength;
    private final Pattern prefix;

    CreditCardType(int issuer, int minLength, String prefix) {
        this.issuer = issuer;
        this.minLength = minLength;
        this.prefix = Pattern.compile(prefix);
    }

    public int getIssuer() {
        return issuer;
    }

    /**
     * Fewest digits a number of this network can have.
     */
    public int getMinLength() {
        return minLength;
    }

    /**
     * Only the leading digits are read, so a masked number such as "411111xxxxxx1111" works too.
     * The constants are tried in declaration order, so the more specific 6x ranges come before
     * Maestro.
     *
     * @return the network, or null when the number is null or no prefix matches
     */
    public static CreditCardType detect(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("\\s", "");
        for (CreditCardType type : values()) {
            if (type.prefix.matcher(digits).find()) {
                return type;
            }
        }
        return null;
    }
}
