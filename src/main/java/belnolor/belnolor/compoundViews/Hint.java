/*
 * Shows one line of hint text under a form input, with an icon and a counter pair for character
 * limits. The text's color marks its role: setErrorText uses the danger color, setDescriptionText
 * uses the neutral color, and setText keeps the last color set. The counter stays off until
 * setMaxCounter shows it, and isMaxCounterOn reads that visibility as its flag.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import belnolor.belnolor.R;

public class Hint extends LinearLayout {

    private Context context;
    private ImageView iconIV;
    private TextView hintTV, counter, maxNumber;

    public Hint(Context context) {
        super(context);
        init(context);
    }

    public Hint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Hint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.hint, this);
        hintTV = findViewById(R.id.hintTV);
        counter = findViewById(R.id.counter);
        maxNumber = findViewById(R.id.maxNumber);
        iconIV = findViewById(R.id.iconIV);
        this.context = context;
    }

    public void setText(CharSequence label) {
        hintTV.setText(label);
    }

    public void setCounter(String count) {
        counter.setText(count);
    }

    public void setMaxCounter(int count) {
        maxNumber.setVisibility(VISIBLE);
        counter.setVisibility(VISIBLE);
        // Formats the limit with a leading slash, so a count of 100 shows "/100".
        maxNumber.setText(String.format("/%d", count));
    }

    public void setErrorText(CharSequence label) {
        hintTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
        hintTV.setText(label);
    }

    /**
     * The visibility of the max number is the only record that a limit was set.
     */
    public boolean isMaxCounterOn() {
        return maxNumber.getVisibility() == VISIBLE;
    }

    public void setDescriptionText(CharSequence label) {
        hintTV.setTextColor(ContextCompat.getColor(context, R.color.neutral_800));
        hintTV.setText(label);
    }
}
