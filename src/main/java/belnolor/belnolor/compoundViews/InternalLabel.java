/*
 * Shows a short text inside a card that acts as a tag, with optional stroke and background colors.
 * setLabel stores a string resource id and color values, with -1 meaning not given, and setupView
 * applies only the values that were given. setText and setVisibility act on the children directly
 * and leave the stored fields unchanged.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import belnolor.belnolor.R;

public class InternalLabel extends LinearLayout {

    private TextView cardExpiredLabelTV;
    private MaterialCardView cardExpiredCV;
    private int label = -1;
    private int background = -1;
    private int stroke = -1;

    public InternalLabel(Context context) {
        super(context);
        init(context);
    }

    public InternalLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InternalLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public InternalLabel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.internals_label, this);
        cardExpiredLabelTV = findViewById(R.id.cardExpiredLabelTV);
        cardExpiredCV = findViewById(R.id.cardExpiredCV);
    }

    /**
     * Leaves the stroke and background from an earlier three-argument call in place, and setupView
     * applies them again.
     */
    public void setLabel(int label) {
        this.label = label;
        setupView();
    }

    public void setLabel(int label,
                         int stroke,
                         int background) {
        this.label = label;
        this.stroke = stroke;
        this.background = background;
        setupView();
    }

    private void setupView() {

        // label
        if (label != -1) {
            cardExpiredLabelTV.setText(getContext().getText(label));
        }

        // stroke
        if (stroke != -1) {
            // Stroke and background are color values passed straight to the card, not color
            // resource ids.
            cardExpiredCV.setStrokeColor(stroke);
        }

        // background
        if (background != -1) {
            cardExpiredCV.setCardBackgroundColor(background);
        }
    }

    /**
     * Hides or shows the text and the card, not this outer layout; this overloads the framework
     * setVisibility(int).
     */
    public void setVisibility(boolean visible) {
        cardExpiredLabelTV.setVisibility(visible ? VISIBLE : GONE);
        cardExpiredCV.setVisibility(!visible ? GONE : VISIBLE);
    }

    public void setText(int label) {
        cardExpiredLabelTV.setText(getContext().getText(label));
    }
}
