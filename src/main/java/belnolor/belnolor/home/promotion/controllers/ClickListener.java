/*
 * Click callback that reports a row position, optionally with a CheckBox or RadioButton from that
 * row; the three overloads differ only in that second argument.
 */
package belnolor.belnolor.home.promotion.controllers;

import android.widget.CheckBox;
import android.widget.RadioButton;

public interface ClickListener {
    public void onPositionClicked(int position, CheckBox claimCB);
    public void onPositionClicked(int position, RadioButton claimCB);
    public void onPositionClicked(int position);
}
