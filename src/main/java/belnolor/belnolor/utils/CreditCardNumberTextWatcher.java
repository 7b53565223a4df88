/*
 * After each edit the text is reduced to digits, regrouped and written back only when it differs.
 * Writing it back fires the watcher again, and selfChange makes that nested call return at once.
 * The digits also pick the card network whose logo is shown.
 */
package belnolor.belnolor.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import belnolor.belnolor.R;

/**
 * Keeps a card number field grouped in blocks of four digits ("4111 1111 1111 1111"); callers
 * strip the spaces before use. When given an ImageView, it shows the detected network's logo there
 * and hides it while no network is recognised.
 */
public class CreditCardNumberTextWatcher implements TextWatcher {

    private static final int GROUP = 4;

    private final EditText editText;
    private final ImageView cardIV;
    /**
     * True only while afterTextChanged writes its own text back.
     */
    private boolean selfChange = false;

    public CreditCardNumberTextWatcher(EditText editText) {
        this(editText, null);
    }

    public CreditCardNumberTextWatcher(EditText editText, ImageView cardIV) {
        this.editText = editText;
        this.cardIV = cardIV;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        // Drops the spaces, and also any other non-digit that was typed or pasted.
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before the digits at index 4, 8, 12 and so on, so "411111" becomes
            // "4111 11" with no trailing space.
            if (i > 0 && i % GROUP == 0) {
                grouped.append(' ');
            }
            grouped.append(digits.charAt(i));
        }
        // Replacing only when the text differs avoids a needless edit and caret jump.
        if (!grouped.toString().equals(s.toString())) {
            selfChange = true;
            s.replace(0, s.length(), grouped);
            selfChange = false;
            // The caret moves to the end after a regroup, even when the user edited in the middle.
            editText.setSelection(s.length());
        }
        // Detection runs even when the text was unchanged; with no digits nothing matches and the
        // logo is hidden.
        showCardLogo(CreditCardType.detect(digits));
    }

    private void showCardLogo(CreditCardType type) {
        if (cardIV == null) {
            return;
        }
        if (type == null) {
            cardIV.setVisibility(View.GONE);
            return;
        }
        switch (type) {
            case VISA:
                cardIV.setImageResource(R.drawable.ic_visa);
                break;
            case AMEX:
                cardIV.setImageResource(R.drawable.ic_amex);
                break;
            case DISCOVER:
                cardIV.setImageResource(R.drawable.ic_discover);
                break;
            case UNIONPAY:
                cardIV.setImageResource(R.drawable.ic_unionpay);
                break;
            // MASTERCARD and MAESTRO both fall here and show the Mastercard logo.
            default:
                cardIV.setImageResource(R.drawable.ic_mastercard);
                break;
        }
        cardIV.setVisibility(View.VISIBLE);
    }
}
