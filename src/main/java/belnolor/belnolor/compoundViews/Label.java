/*
 * Renders a form field title together with an asterisk image and an icon image. FormItem_TextArea
 * sets the title through setLabelText and shows the asterisk through setAsterisk, while setDisable
 * greys the title and icon and gives the asterisk a lighter danger tone.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import belnolor.belnolor.R;

public class Label extends LinearLayout {

    private ImageView asterisk, icon;
    private TextView label, helpText;
    private Context context;

    public Label(Context context) {
        super(context);
        init(context);
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Label(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.label, this);
        label = findViewById(R.id.label);
        helpText = findViewById(R.id.helpText);
        icon = findViewById(R.id.icon);
        asterisk = findViewById(R.id.asterisk);
        this.context = context;
    }

    public void setLabelText(CharSequence label) {
        this.label.setText(label);
    }

    /**
     * Only shows the asterisk; no method here hides it again.
     */
    public void setAsterisk() {
        asterisk.setVisibility(VISIBLE);
    }

    public void setDisable() {
        // Colors are resolved through the stored Context with ContextCompat.
        this.label.setTextColor(ContextCompat.getColor(context, R.color.neutral_300));
        this.asterisk.setColorFilter(ContextCompat.getColor(context, R.color.danger_200));
        this.icon.setColorFilter(ContextCompat.getColor(context, R.color.neutral_300));
    }
}
