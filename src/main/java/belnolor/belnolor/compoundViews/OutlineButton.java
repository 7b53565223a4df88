/*
 * Builds an outlined button from an inflated card, a text view and an image view, and restyles
 * them from stored settings. The setLabel overloads store a size, a style type, a label resource
 * and drawables into fields, then call setupView. setupView applies the fields in a fixed order:
 * stroke, sizing, status colours, image or text content, label, and finally the text and
 * background overrides. setTextColor, setCardBackgroundColor and setStrokeColor apply at once and
 * remember the resource id, so later setupView or setEnable(true) calls reuse it. Integer fields
 * use -1 to mean "not set".
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.card.MaterialCardView;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class OutlineButton extends LinearLayout {
    private MaterialCardView positiveBtn;
    private TextView buttonTV;
    private SolidButton.TextSize size;
    private SolidButton.Type status;
    private ImageView buttonImage;
    /**
     * Set only by the five-argument setLabel when label is -1. When non-null, it makes setupView
     * show this drawable in place of the text.
     */
    private Drawable image;
    private Drawable drawableLeft;
    private Drawable drawableRight;
    /**
     * These four are resource ids, with -1 meaning unset. setupView and setEnable test them
     * against -1 before passing them to getColor or getText.
     */
    private int label = -1;
    private int background = -1;
    private int stroke = -1;
    private int textColor = -1;

    public OutlineButton(Context context) {
        super(context);
        init(context);
    }

    public OutlineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OutlineButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public OutlineButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflating with this as root attaches the layout's children to this view, so the findViewById
     * lookups below resolve. Every other method dereferences these views.
     */
    private void init(Context context) {
        inflate(context, R.layout.outline_buttons, this);

        positiveBtn = findViewById(R.id.positiveBtn);
        buttonTV = findViewById(R.id.buttonTV);
        buttonImage = findViewById(R.id.buttonImage);
    }

    /**
     * Only the size changes, but setupView re-reads every field, so the label, status, drawables
     * and overrides stored earlier are applied again too.
     */
    public void setLabel(SolidButton.TextSize size) {
        this.size = size;
        setupView();
    }

    public void setLabel(int label, SolidButton.TextSize size) {
        this.label = label;
        this.size = size;
        setupView();
    }

    public void setLabel(int label, SolidButton.TextSize size, SolidButton.Type status) {
        this.label = label;
        this.size = size;
        this.status = status;
        setupView();
    }

    /**
     * With label -1 the left drawable becomes a standalone image and drawableRight is dropped;
     * otherwise both sit beside the text. An image stored by an earlier call is kept, but
     * setupView's label step hides it whenever label is set.
     */
    public void setLabel(int label, SolidButton.TextSize size, SolidButton.Type status, Drawable drawableLeft, Drawable drawableRight) {

        this.label = label;
        this.size = size;
        this.status = status;

        if (label == -1) {
            image = drawableLeft;
        } else {
            this.drawableLeft = drawableLeft;
            this.drawableRight = drawableRight;
        }

        setupView();
    }

    private void setupView() {

        // The status switch below sets the stroke again, so a stored stroke colour only lasts here
        // when status is null. Text colour and background, by contrast, are reapplied at the end.
        if (stroke != -1)
            positiveBtn.setStrokeColor(getResources().getColor(stroke));
        // A null size leaves the inflated layout's typography and padding untouched. Otherwise,
        // for example, LARGE gives a 48dp minimum height with 20dp horizontal and 14dp vertical
        // text padding, each converted to pixels.
        if (size != null) {
            switch (size) {
                case LARGE:
                    TextViewCompat.setTextAppearance(buttonTV, R.style.text_lg_bold);
                    positiveBtn.setMinimumHeight((int) Utils.convertDpToPixel(48));
                    buttonTV.setPadding((int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(14), (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(14));
                    break;
                case SMALL:
                    TextViewCompat.setTextAppearance(buttonTV, R.style.text_sm_bold);
                    positiveBtn.setMinimumHeight((int) Utils.convertDpToPixel(32));
                    buttonTV.setPadding((int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(8), (int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(8));
                    break;
                case TINY:
                    TextViewCompat.setTextAppearance(buttonTV, R.style.button_font_tiny);
                    positiveBtn.setMinimumHeight((int) Utils.convertDpToPixel(24));
                    buttonTV.setPadding((int) Utils.convertDpToPixel(12), (int) Utils.convertDpToPixel(6), (int) Utils.convertDpToPixel(12), (int) Utils.convertDpToPixel(6));
                    break;
                // Any TextSize constant other than LARGE, SMALL and TINY gets the medium bold
                // style, a 40dp minimum height and 20/12dp padding.
                default:
                    TextViewCompat.setTextAppearance(buttonTV, R.style.text_md_bold);
                    positiveBtn.setMinimumHeight((int) Utils.convertDpToPixel(40));
                    buttonTV.setPadding((int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(12), (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(12));
                    break;
            }
        }

        // Each status sets the card fill, the stroke and the text colour together. A null status
        // keeps whatever colours the card currently has.
        if (status != null) {
            switch (status) {
                case NEUTRAL:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.whiteColor));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.transparent_basic_24));
                    buttonTV.setTextColor(getResources().getColor(R.color.black));
                    break;
                case NEUTRAL_LIGHT:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.neutral_200));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.neutral_300));
                    buttonTV.setTextColor(getResources().getColor(R.color.neutral_500));
                    break;
                case SUCCESS:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_8));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.success_500_default));
                    buttonTV.setTextColor(getResources().getColor(R.color.success_500_default));
                    break;
                case WARNING:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_8));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.warning_500_default));
                    buttonTV.setTextColor(getResources().getColor(R.color.warning_500_default));
                    break;
                case DANGER:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.danger_500_opacity));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.danger_500_default));
                    buttonTV.setTextColor(getResources().getColor(R.color.danger_500_default));
                    break;
                case INFO:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_8));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.info_500_default));
                    buttonTV.setTextColor(getResources().getColor(R.color.info_500_default));
                    break;
                case BASIC:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_8));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.basic_300));
                    buttonTV.setTextColor(getResources().getColor(R.color.basic_700));
                    break;
                case CONTROL:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.text_edit_color_from_to));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.whiteColor));
                    buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                    break;
                case WHITE:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_8));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.basic_100));
                    buttonTV.setTextColor(getResources().getColor(R.color.basic_100));
                    break;
                // Remaining Type constants get the primary outline: primary_500 stroke and text on
                // transparent_basic_8. setEnable(true) restores the same defaults.
                default:
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_8));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.primary_500));
                    buttonTV.setTextColor(getResources().getColor(R.color.primary_500));
                    break;
            }
        }

        // A standalone image takes precedence over side drawables, and the else-if means the side
        // drawables are skipped while image is non-null. The 8 is a dp gap, converted inside the
        // helper.
        if (image != null) {
            buttonTV.setVisibility(GONE);
            buttonImage.setVisibility(VISIBLE);
            buttonImage.setImageDrawable(image);
        } else if (drawableLeft != null) {
            buttonTV.setVisibility(VISIBLE);
            buttonImage.setVisibility(GONE);
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, drawableRight, 8);
        }

        // This runs after the image step, so a set label always ends with the text shown and the
        // image hidden, even if an image was stored earlier.
        if (label != -1) {
            buttonImage.setVisibility(GONE);
            buttonTV.setVisibility(VISIBLE);
            buttonTV.setText(getContext().getText(label));
        }
        // These overrides are applied last so that they win over the colours chosen by status.
        if(textColor != -1) {
            buttonTV.setTextColor(getResources().getColor(textColor));
        }
        if(background != -1) {
            positiveBtn.setCardBackgroundColor(getResources().getColor(background));
        }


    }

    public void setText(int text) {
        buttonTV.setText(getContext().getText(text));
    }
    public void setText(String text) {
        buttonTV.setText(text);
    }

    /**
     * Enabling restores the stored overrides or the primary defaults and does not consult status.
     * For example, a DANGER button re-enabled without overrides gets a primary_500 stroke and
     * text. Disabling applies fixed translucent colours and leaves the stored fields unchanged.
     */
    public void setEnable(boolean isEnable) {
       if (isEnable) {
        positiveBtn.setCardBackgroundColor(getResources().getColor(background == -1 ? R.color.transparent_basic_8 : background));
        positiveBtn.setStrokeColor(getResources().getColor(stroke == -1 ? R.color.primary_500 : stroke));
        buttonTV.setTextColor(getResources().getColor(textColor == -1 ? R.color.primary_500 : textColor));
        } else {
        positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_16));
        positiveBtn.setStrokeColor(getResources().getColor(R.color.transparent_basic_24));
        buttonTV.setTextColor(getResources().getColor(R.color.transparent_basic_48));
       }

    }

    /**
     * Top and bottom drawables are cleared. A drawablePadding of -1 leaves the current gap as it
     * is; any other value is read as dp, so setupView's 8 becomes 8dp in pixels.
     */
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable end, float drawablePadding) {
        buttonTV.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, end, null);
        if (drawablePadding != -1) {
            buttonTV.setCompoundDrawablePadding((int) Utils.convertDpToPixel(drawablePadding));
        }
    }

    /**
     * The argument is a colour resource id, not a colour value, because it goes through getColor.
     * It is remembered so that setupView and setEnable(true) reapply it.
     */
    public void setTextColor(int color) {
        buttonTV.setTextColor(getResources().getColor(color));
        this.textColor = color;
    }

    public void setCardBackgroundColor(int color) {
        positiveBtn.setCardBackgroundColor(getResources().getColor(color));
        this.background = color;
    }

    public void setStrokeColor(int color) {
        positiveBtn.setStrokeColor(getResources().getColor(color));
        this.stroke = color;
    }

}
