package belnolor.belnolor.utils;

import android.util.Log;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Money formats: amounts are shown in the fare's currency (ISO 4217 code such as "EUR"), laid
 * out the way the user's locale writes money.
 */
public class CurrencyUtils {

    private static final String DEFAULT_CURRENCY = "EUR";

    /**
     * A currency format for the code; a missing or unknown code formats in euros.
     */
    public static NumberFormat setCurrency(String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency;
        try {
            currency = Currency.getInstance(currencyCode != null ? currencyCode.trim().toUpperCase(Locale.ROOT) : DEFAULT_CURRENCY);
        } catch (IllegalArgumentException e) {
            Log.w("CurrencyUtils", "unknown currency " + currencyCode);
            currency = Currency.getInstance(DEFAULT_CURRENCY);
        }
        format.setCurrency(currency);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format;
    }
}
