/*
 * A card-shaped compound button that inflates fill_buttons and styles its card and text view from
 * stored fields: size, type, label id and optional side drawables. Each setButton overload records
 * its arguments and then calls setupView. setupView applies, in this order, size, type colors,
 * drawables, label text and then color overrides. setType maps the type to card, stroke and text
 * colors, and setEnable runs it again with the enabled flag. The public text, color and drawable
 * setters change the child views directly and leave the stored fields untouched.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.card.MaterialCardView;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class SolidButton extends LinearLayout {

    /**
     * The card receives the background and stroke colors and the minimum height, while buttonTV
     * receives the text, appearance, padding and compound drawables.
     */
    private MaterialCardView positiveBtn;
    private TextView buttonTV;

    /**
     * String resource id of the label, where -1 means none. While it is -1, setupView sets no
     * text, LARGE and TINY use the larger vertical padding, and the drawable padding is 0.
     */
    private int label = -1;

    private Drawable drawableLeft;
    private Drawable drawableRight;


    /**
     * Null until a setButton call sets it, and while null setupView skips text appearance, height
     * and padding.
     */
    private TextSize size;
    /**
     * Null until a setButton call sets it, and while null setupView and setEnable never run
     * setType, so no type colors are applied.
     */
    private Type type;

    /**
     * A value of -1 means no override, and setupView skips these two while they stay -1.
     */
    private int background = -1;
    private int textColor = -1;

    public SolidButton(Context context) {
        super(context);
        init(context);
    }

    public SolidButton(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public SolidButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    public SolidButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }
    /**
     * Every constructor runs this, so positiveBtn and buttonTV exist before any setter is called;
     * the attrs argument reaches only the superclass.
     */
    private void init(Context context){
        inflate(context, R.layout.fill_buttons, this);
        positiveBtn = getChildAt(0).findViewById(R.id.positiveBtn); // not this view, which may carry the same id
        buttonTV = findViewById(R.id.buttonTV);
    }

    public enum TextSize {
        LARGE, MEDIUM, SMALL, TINY
    }

    /**
     * CONTROL, NEUTRAL and NEUTRAL_LIGHT have no case in setType and fall into the PRIMARY branch.
     */
    public enum Type {
        PRIMARY, TRANSPARENT, SUCCESS, MOBI, WARNING, DANGER, BASIC, CONTROL, WHITE, NEUTRAL, NEUTRAL_DARK, NEUTRAL_LIGHT, INFO
    }

    /**
     * Keeps the current label and drawables but resets type to PRIMARY.
     */
    public void setButton(TextSize _size) {
        size = _size;
        type = Type.PRIMARY;
        setupView();
    }

    public void setButton(int _label, TextSize _size) {
        label = _label;
        size = _size;
        type = Type.PRIMARY;
        setupView();
    }

    /**
     * Only this overload sets the drawables. The other overloads leave earlier drawables in the
     * fields, so setupView applies them again.
     */
    public void setButton(int _label, TextSize _size, Type _type, Drawable _drawableLeft, Drawable _drawableRight) {
        label = _label;
        size = _size;
        type = _type;
        drawableLeft = _drawableLeft;
        drawableRight = _drawableRight;
        setupView();
    }

    public void setButton(int _label, TextSize _size, Type _type) {
        label = _label;
        size = _size;
        type = _type;

        setupView();
    }

    private void setupView() {

        float sideHeight, hPadding, vPadding;
        int _style = -1;

        // MEDIUM has no case and takes the default branch, with a 36 minimum height, 16 horizontal
        // and 12 vertical padding.
        if (size != null) {
            switch (size) {
                case LARGE:
                    _style = R.style.text_lg_bold;
                    sideHeight = 48;
                    hPadding = 20;
                    // A LARGE button with no label id, for example icon-only or text given through
                    // setText, gets 16 vertical padding instead of 14.
                    vPadding = label != -1 ? 14 : 16;
                    break;
                case TINY:
                    _style = R.style.button_font_tiny;
                    sideHeight = 24;
                    hPadding = 12;
                    vPadding = label != -1 ? 6 : 12;
                    break;
                case SMALL:
                    _style = R.style.text_sm_bold;
                    sideHeight = 32;
                    hPadding = 8;
                    vPadding = 8;
                    break;
                default:
                    _style = R.style.text_md_bold;
                    sideHeight = 36;
                    hPadding = 16;
                    vPadding = 12;
            }
            setHeightAndPadding(_style, sideHeight, hPadding, vPadding);
        }

        if (type != null) {
            setType(true);
        }

        if (drawableLeft != null || drawableRight != null) {
            buttonTV.setVisibility(VISIBLE);
            // The gap between drawable and text is 8 with a label id and 0 without, so no gap is
            // reserved beside an icon that has no label resource.
            setCompoundDrawablesRelativeWithIntrinsicBounds(buttonTV, drawableLeft, drawableRight, label == -1 ? 0 : 8);
        }

        // The setText methods do not set label, so text given through them survives this step
        // unless a label id is also stored.
        if (label != -1) {
            buttonTV.setVisibility(VISIBLE);
            buttonTV.setText(getContext().getText(label));
        }

        if (background != -1)
            positiveBtn.setCardBackgroundColor(getResources().getColor(background));

        if (textColor != -1)
            buttonTV.setTextColor(getResources().getColor(textColor));
    }

    /**
     * Only PRIMARY and the types that fall to default read focused: true gives primary_500 card
     * and stroke with white text, and false gives translucent card and text colors. Every other
     * type ignores the flag, so setEnable(false) leaves their colors as they are.
     */
    private void setType(boolean focused) {
        switch (type) {
            case SUCCESS:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.success_500_default));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.success_500_default));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case INFO:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.info_500_default));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.info_500_default));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case WARNING:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.warning_500_default));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.warning_500_default));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case BASIC:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.basic_300));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.basic_300));
                buttonTV.setTextColor(getResources().getColor(R.color.basic_700));
                break;
            case MOBI:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.ic_mobicascais_tests_launcher_background));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.ic_mobicascais_tests_launcher_background));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case DANGER:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.danger_500_default));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.danger_500_default));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case WHITE:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.whiteColor));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.whiteColor));
                buttonTV.setTextColor(getResources().getColor(R.color.text_color_hint));
                break;
            case NEUTRAL_DARK:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.neutral_500));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.neutral_600));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case TRANSPARENT:
                positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic));
                positiveBtn.setStrokeColor(getResources().getColor(R.color.transparent_basic));
                buttonTV.setTextColor(getResources().getColor(R.color.whiteColor));
                break;
            case PRIMARY:
            default:
                if (focused) {
                    positiveBtn.setCardBackgroundColor(background == -1 ? getResources().getColor(R.color.primary_500) : background);
                    positiveBtn.setStrokeColor(background == -1 ? getResources().getColor(R.color.primary_500) : background);
                    buttonTV.setTextColor(textColor == -1 ? getResources().getColor(R.color.whiteColor) : textColor);
                } else {
                    positiveBtn.setCardBackgroundColor(getResources().getColor(R.color.transparent_basic_24));
                    positiveBtn.setStrokeColor(getResources().getColor(R.color.transparent_basic_24));
                    buttonTV.setTextColor(getResources().getColor(R.color.transparent_basic_48));
                }
                break;
        }
    }

    /**
     * Text appearance is applied before padding. The height goes on the card as a minimum, and
     * each value passes through Utils.convertDpToPixel and is cast down to int.
     */
    private void setHeightAndPadding(int _style, float height, float hPadding, float vPadding) {
        if (_style != -1) {
            TextViewCompat.setTextAppearance(buttonTV, _style);
        }
        positiveBtn.setMinimumHeight((int) Utils.convertDpToPixel(height));
        // Sizing alone makes the text view visible, even when no label is set.
        buttonTV.setVisibility(VISIBLE);
        buttonTV.setPadding((int) Utils.convertDpToPixel(hPadding), (int) Utils.convertDpToPixel(vPadding),
                (int) Utils.convertDpToPixel(hPadding), (int) Utils.convertDpToPixel(vPadding));
    }

    /**
     * Does not update label, so size-based padding still treats the button as unlabeled.
     */
    public void setText(int textID) {
        buttonTV.setText(getContext().getText(textID));
        buttonTV.setVisibility(VISIBLE);
    }

    public void setText(String _label) {
        buttonTV.setText(_label);
        buttonTV.setVisibility(VISIBLE);
    }

    /**
     * Enables both this view and the card, then runs setType again so PRIMARY-styled buttons
     * switch between their normal and translucent colors.
     */
    public void setEnable(boolean enable) {
        setEnabled(enable); // the caller's click listener is on this view, under the card
        positiveBtn.setEnabled(enable);
        if (type != null)
            setType(enable);
    }

    /**
     * Uses the relative start and end slots, so left and right swap in right-to-left layouts. A
     * pad of -1 keeps the existing drawable padding; any other value goes through
     * Utils.convertDpToPixel.
     */
    public static void setCompoundDrawablesRelativeWithIntrinsicBounds(TextView tv, Drawable left, Drawable right, float pad) {
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(left, null, right, null);
        if (pad != -1)
            tv.setCompoundDrawablePadding((int) Utils.convertDpToPixel(pad));
    }

    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable left, Drawable right, float pad) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(buttonTV, left, right, pad);
    }

    public String getText() {
        // String.valueOf turns the displayed CharSequence, including styled text, into a plain
        // String.
        return String.valueOf(buttonTV.getText());
    }

    /**
     * Not stored in background, so the next setupView or setEnable with a type set repaints the
     * card with the type's color.
     */
    public void setBackgroundCardColor(int colorID) {
        positiveBtn.setCardBackgroundColor(getResources().getColor(colorID));
    }

    /**
     * Not stored in textColor, so setType overwrites it when setupView or setEnable runs with a
     * type set.
     */
    public void setTextColor(int colorID) {
        buttonTV.setTextColor(getResources().getColor(colorID));
    }

    public void setAllCaps(boolean isAllCaps) {
        buttonTV.setAllCaps(isAllCaps);
    }

}
