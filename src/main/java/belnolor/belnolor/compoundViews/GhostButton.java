/*
 * Builds a button-like view from a card with a text inside it, configured by one of the setLabel
 * overloads, which store the label, colors and text size and then run setupView. A plain string
 * label and a string resource id can both be stored; setupView applies the string first and the id
 * after, so the id wins when set. The other setters change text, colors or visibility directly
 * without touching the stored fields, so a later setLabel call applies the stored values over them
 * again.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.card.MaterialCardView;

import belnolor.belnolor.R;

public class GhostButton extends LinearLayout {
    private MaterialCardView positiveBtn;
    private TextView buttonTV;
    /**
     * An empty string or -1 marks a label, stroke or background as not given; stroke and
     * background hold color values, not resource ids.
     */
    private String label = "";
    private int labelInt = -1;
    private int background = -1;
    private int stroke = -1;
    private SolidButton.TextSize size;

    public GhostButton(Context context) {
        super(context);
        init(context);
    }

    public GhostButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GhostButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public GhostButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.ghost_button, this);
        positiveBtn = findViewById(R.id.positiveBtn);
        buttonTV = findViewById(R.id.buttonTV);
    }

    public void setLabel(SolidButton.TextSize size) {
        this.size = size;
        setupView();
    }

    /**
     * Resets the resource id so that the new string is the one shown; the int overloads do not
     * clear the stored string, but their id overrides it in setupView.
     */
    public void setLabel(String label, SolidButton.TextSize size) {
        this.label = label;
        this.labelInt = -1;
        this.size = size;
        setupView();
    }

    public void setLabel(int label, SolidButton.TextSize size) {
        this.labelInt = label;
        this.size = size;
        setupView();
    }

    public void setLabel(String  label,
                         int stroke,
                         int background,
                         SolidButton.TextSize size) {
        this.label = label;
        this.labelInt = -1;
        this.stroke = stroke;
        this.background = background;
        this.size = size;
        setupView();
    }

    public void setLabel(int label,
                         int stroke,
                         int background,
                         SolidButton.TextSize size) {
        this.labelInt = label;
        this.stroke = stroke;
        this.background = background;
        this.size = size;
        setupView();
    }

    private void setupView() {
        // A null size leaves the text appearance as inflated; any size other than TINY, SMALL or
        // LARGE gets the medium style.
        if(size != null) {
            switch (size) {
                case TINY:
                    TextViewCompat.setTextAppearance(buttonTV,R.style.button_font_tiny); break;
                case SMALL:
                    TextViewCompat.setTextAppearance(buttonTV,R.style.button_font_small); break;
                case LARGE:
                    TextViewCompat.setTextAppearance(buttonTV,R.style.button_font_large); break;
                default:
                    TextViewCompat.setTextAppearance(buttonTV,R.style.button_font_medium); break;
            }
        }

        // label
        if (!label.isEmpty()) {
            buttonTV.setText(label);
        }

        // label
        if (labelInt != -1) {
            buttonTV.setText(getContext().getText(labelInt));
        }

        // stroke
        if (stroke != -1) {
            positiveBtn.setStrokeColor(stroke);
        }

        // background
        if (background != -1) {
            positiveBtn.setCardBackgroundColor(background);
        }
    }

    /**
     * Hides or shows the text and the card together, not this outer layout; this overloads, and
     * does not override, the framework setVisibility(int).
     */
    public void setVisibility(boolean visible) {
        buttonTV.setVisibility(visible ? VISIBLE : GONE);
        positiveBtn.setVisibility(!visible ? GONE : VISIBLE);
    }

    public void setText(int label) {
        buttonTV.setText(getContext().getText(label));
    }

    public void setText(String label) {
        buttonTV.setText(label);
    }

    /**
     * Changes colors only: enabled uses the primary color for fill and stroke with white text, and
     * disabled uses translucent tones.
     */
    public void setEnable(boolean enable) {
        if (enable) {
            positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.primary_500_default));
            positiveBtn.setStrokeColor(getResources().getColor(R.color.primary_500_default));
            buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
        } else {
            positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_24));
            positiveBtn.setStrokeColor(getResources().getColor(R.color.transparent_basic));
            buttonTV.setTextColor(getResources().getColor(R.color.transparent_basic_48));
        }
    }

    /**
     * Takes a color resource id and resolves it, unlike setLabel, which takes color values for
     * stroke and background.
     */
    public void setTextColor(int color) {
        buttonTV.setTextColor(getResources().getColor(color));
    }

    public void setFillColor() {
        positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.basic_300));
    }

    public void setAllCaps(boolean isAllCaps) {
        buttonTV.setAllCaps(isAllCaps);
    }
}
