/*
 * Builds a form field from a label, a multi-line text input and a hint line that shows a
 * description, an error message or a character counter. The caller first calls one of the setLabel
 * overloads, which store the texts and run setupView, and may then call setMaxLength, setAsterisk,
 * the drawable setter or the error methods. Texts come either as string resource ids, where -1
 * means not given, or as plain strings, where null means not given. The Hint child is shared by
 * description, error and counter, and a text watcher keeps the counter and the input border in
 * step with what is typed.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class FormItem_TextArea extends LinearLayout {

    private Label labelTV;
    private EditText editText;
    private Hint hint;
    private RelativeLayout containerLicenseLayout;
    /**
     * Resource ids for the texts; -1 marks an id as not given, and the matching String field is
     * used instead when it is non-null.
     */
    private int label = -1;
    private int helpText = -1;
    private int error = -1;
    private int description = -1;
    private int editTextHolder = -1;
    private int inputType = -1;
    private String labelS, helpTextS, errorS, descriptionS, editTextHolderS;
    private Context context;

    public FormItem_TextArea(Context context) {
        super(context);
        init(context);
    }

    public FormItem_TextArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FormItem_TextArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FormItem_TextArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflates the layout into this view and looks up the children; every other method
     * dereferences these fields, so each constructor runs this before anything else.
     */
    private void init(Context context) {
        inflate(context, R.layout.form_element_text_area, this);
        labelTV = findViewById(R.id.labelTV);
        hint = findViewById(R.id.hint);
        containerLicenseLayout = findViewById(R.id.containerLicenseLayout);
        editText = findViewById(R.id.editText);
        this.context = context;
    }

    /**
     * Stores the ids and the input type, where an input type of -1 leaves the input's type
     * unchanged, applies them, and returns the inner EditText so the caller can read or listen to
     * it directly.
     */
    public EditText setLabel(int label,
                             int error,
                             int description,
                             int editTextHolder,
                             int inputType) {
        this.label = label;
        this.error = error;
        this.description = description;
        this.editTextHolder = editTextHolder;
        this.inputType = inputType;
        setupView();
        return editText;
    }

    public EditText setLabel(String label,
                             String error,
                             String description,
                             String editTextHolder,
                             int inputType) {
        this.labelS = label;
        this.errorS = error;
        this.descriptionS = description;
        this.editTextHolderS = editTextHolder;
        this.inputType = inputType;
        setupView();
        return editText;
    }

    private void setupView() {
        // hint
        hint.setVisibility(GONE);

        // label
        if (label != -1 || labelS!=null) {
            CharSequence labelC;
            // A resource id wins over a string when both were stored, because the id is checked
            // first.
            if (label != -1) {
                labelC = getContext().getText(this.label);
            } else {
                labelC = labelS;
            }
            labelTV.setLabelText(labelC);
        }

        // description
        if (description != -1 || descriptionS!=null) {
            CharSequence descriptionC;
            if (description != -1) {
                descriptionC = getContext().getText(this.description);
            } else {
                descriptionC = descriptionS;
            }
            hint.setText(descriptionC);
            hint.setVisibility(VISIBLE);
        }

        // editText placeholder
        if (editTextHolder != -1 || editTextHolderS!=null) {
            CharSequence editTextC;
            if (editTextHolder != -1) {
                editTextC = getContext().getText(this.editTextHolder);
            } else {
                editTextC = editTextHolderS;
            }
            editText.setHint(editTextC);
        }

        // inputType
        if (inputType != -1) {
            editText.setInputType(inputType);
        }
        //Update the counter and change border for editText
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter is written only once setMaxLength has made the max number visible;
                // for example, after setMaxLength(100), typing "abc" sets the counter to "3".
                if(hint.isMaxCounterOn()) {
                    hint.setCounter(String.valueOf(charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field gets the plain box and any text gets the filled box, so the next
                // edit replaces the red border that setVisibilityError sets.
                if (editable.toString().isEmpty()) {
                    editText.setBackground(AppCompatResources.getDrawable(context,R.drawable.form_element_input_box));
                } else {
                    editText.setBackground(AppCompatResources.getDrawable(context,R.drawable.form_element_input_box_filled));
                }
            }
        });
    }

    /**
     * Stores the message as the string error and shows it through setVisibilityError, which writes
     * the same string again in the error color; for example, setErrorTV("Required") leaves the
     * hint visible with a red "Required" and a red border.
     */
    public void setErrorTV(String error) {
        hint.setText(error);
        this.errorS = error;
        setVisibilityError(true);
    }

    public void setVisibilityError(boolean visible) {
        // When the error is hidden, the hint stays visible only if a description exists, so it can
        // fall back to showing that description.
        hint.setVisibility((visible || description != -1 || descriptionS !=null) ? VISIBLE : GONE);

        if (visible) {
            CharSequence errorC;
            // Unlike the other texts, a stored error string takes precedence over the error
            // resource id; with neither, an empty error is shown.
            if (error != -1 && errorS == null) {
                errorC = getContext().getText(error);
            }else{
                errorC = errorS != null ? errorS : "";
            }
            hint.setErrorText(errorC);
        } else {
            CharSequence descriptionC;
            if (description != -1) {
                descriptionC = getContext().getText(this.description);
            } else {
                descriptionC = descriptionS;
            }
            hint.setDescriptionText(descriptionC);
        }
        if(visible) {
            editText.setBackground(AppCompatResources.getDrawable(context,R.drawable.form_element_input_box_red));
        }
    }

    /**
     * Sets the Drawables (if any) to appear at the start of, above, at the end of, and below the text.
     * Use with null if you do not want a Drawable there. The Drawables' bounds will be set to their intrinsic bounds.
     * The start padding is applied on both sides of the EditText (horizontally for start/end drawables,
     * vertically for top/bottom drawables); a value of -1.0f does not set that padding.
     * The drawable padding sets the gap between the text and the drawables.
     */
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom, float startPadding, float drawablePadding) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        //set possible padding for the start and end of the EditText
        if ((startPadding != -1.0f) && ((start != null) || (end != null))) {
            // setPadding replaces all four sides, so horizontal padding zeroes top and bottom, and
            // vertical padding zeroes start and end. Start and end drawables are checked first, so
            // with both a start and a top drawable only horizontal padding is applied; for
            // example, startPadding 8 with a start drawable pads left and right by the pixel value
            // of 8 dp.
            editText.setPadding((int) Utils.convertDpToPixel(startPadding), 0, (int) Utils.convertDpToPixel(startPadding), 0);
        } else if ((startPadding != -1.0f) && ((top != null) || (bottom != null))) {
            editText.setPadding(0, (int) Utils.convertDpToPixel(startPadding), 0, (int) Utils.convertDpToPixel(startPadding));
        }
        editText.setCompoundDrawablePadding((int) Utils.convertDpToPixel(drawablePadding));
    }

    public void setAsterisk() {
        labelTV.setAsterisk();
    }

    /**
     * @param max number of characters allowed
     * */
    public void setMaxLength(int max) {
        // Replaces any input filters already on the EditText with this single length limit.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
        hint.setVisibility(VISIBLE);
        hint.setMaxCounter(max);
        // The counter starts at "0" and is next updated by the watcher from setupView on the
        // following text change.
        hint.setCounter("0");
    }

    private void setLines(int lines) {
        editText.setMaxLines(lines);
        editText.setLines(lines);
    }
}
