/*
 * A form field made of a label, a hint line, an edit text, two icon views and a spinner, all
 * inflated from form_element. setLabel stores the texts as resource ids or as strings. setupView
 * then shows only the parts that have a value and attaches a watcher that clears the error,
 * updates the length counter and swaps the input background between empty and filled. setErrorTV
 * and setVisibilityError switch the hint between error and description text, setMaxLength turns on
 * the counter, and setAdapter shows the spinner.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.content.res.AppCompatResources;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class FormItem extends LinearLayout {
    private Label labelTV;
    private Hint hint;
    private RelativeLayout containerLicenseLayout;
    private EditText editText;
    private ImageView rightIconIV;
    private ImageView leftIconIV;

    private Context context;
    private Spinner spinner;

    /**
     * Resource ids where -1 means unset. Each has a String twin below, and when both are set,
     * setupView uses the id.
     */
    private int label = -1;
    private int helpText = -1;
    private int error = -1;
    private int description = -1;
    private int editTextHolder = -1;
    private int inputType = -1;

    private String labelS;
    private String helpTextS;
    private String errorS;
    private String descriptionS;
    private String editTextHolderS;


    public FormItem(Context context) {
        super(context);
        init(context);
    }

    public FormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FormItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FormItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.form_element, this);
        this.labelTV = findViewById(R.id.labelTV);
        this.hint = findViewById(R.id.hint);
        this.containerLicenseLayout = findViewById(R.id.containerLicenseLayout);
        this.editText = findViewById(R.id.editText);
        this.rightIconIV = findViewById(R.id.rightIconIV);
        this.leftIconIV = findViewById(R.id.leftIconIV);
        this.spinner = findViewById(R.id.spinner);
        this.context = context;
    }

    /**
     * Returns the inner EditText so the caller can read or watch its text; every setLabel overload
     * reruns setupView.
     */
    public EditText setLabel(int label, int error, int description, int editTextHolder, int inputType) {
        this.label = label;
        this.error = error;
        this.description = description;
        this.editTextHolder = editTextHolder;
        this.inputType = inputType;
        setupView();
        return editText;
    }

    public EditText setLabel() {
        setupView();
        return editText;
    }

    public EditText setLabel(String label, String error, String description, String editTextHolder, int inputType) {
        this.labelS = label;
        this.errorS = error;
        this.descriptionS = description;
        this.editTextHolderS = editTextHolder;
        this.inputType = inputType;
        setupView();
        return editText;
    }

    /**
     * The hint, spinner and label are hidden first and shown again only when a value exists. Each
     * call adds one more TextWatcher, so after two setLabel calls every edit runs the watcher
     * logic twice.
     */
    private void setupView() {

        hint.setVisibility(View.GONE);

        spinner.setVisibility(View.GONE);

        labelTV.setVisibility(View.GONE);

        if (label != -1 || labelS != null) {
            labelTV.setLabelText(label != -1 ? this.getContext().getText(label) : labelS);
            labelTV.setVisibility(View.VISIBLE);
        }

        if (description != -1 || descriptionS != null) {
            hint.setText(description != -1 ? this.getContext().getText(description) : descriptionS);
            hint.setVisibility(View.VISIBLE);
        }

        if (editTextHolder != -1 || editTextHolderS != null) {
            editText.setHint(editTextHolder != -1 ? this.getContext().getText(editTextHolder) : editTextHolderS);
        }

        if (inputType != -1) {
            editText.setInputType(inputType);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit leaves the error state: the description comes back, and
                // afterTextChanged then replaces the red background.
                setVisibilityError(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hint.isMaxCounterOn())
                    hint.setCounter(String.valueOf(s.length()));

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Empty text gets the plain box and anything else the filled box, which also
                // replaces a red error box once the user types.
                if (s.toString().isEmpty()) {
                    editText.setBackground(AppCompatResources.getDrawable(context, R.drawable.form_element_input_box));
                } else {
                    editText.setBackground(AppCompatResources.getDrawable(context, R.drawable.form_element_input_box_filled));
                }

            }
        });

    }

    public ImageView getRightIcon() {
        return rightIconIV;
    }

    /**
     * Fetching the left icon also moves the text to start 56 dp in and end 16 dp in, leaving room
     * for the icon.
     */
    public ImageView getLeftIcon() {

        editText.setPadding((int) Utils.convertDpToPixel(56), 0, (int) Utils.convertDpToPixel(16), 0);

        return leftIconIV;
    }

    /**
     * true gives 16 dp on both sides; false keeps 16 dp at the left and widens the right side to
     * 56 dp.
     */
    public void changesize(boolean leftIcon) {

        if (leftIcon) {
            editText.setPadding((int) Utils.convertDpToPixel(16), 0, (int) Utils.convertDpToPixel(16), 0);
        } else {
            editText.setPadding((int) Utils.convertDpToPixel(16), 0, (int) Utils.convertDpToPixel(56), 0);
        }
    }

    /**
     * errorS is stored before setVisibilityError(true), so the error branch picks this string over
     * any error id. The string also stays for later calls.
     */
    public void setErrorTV(String error) {
        hint.setText(error);
        this.errorS = error;
        setVisibilityError(true);
    }

    public void setVisibilityError(boolean error) {

        // Visible when showing an error, when a description id or string exists, or when the counter is on.
        hint.setVisibility((error) || (!error && description != -1 || descriptionS != null) || hint.isMaxCounterOn() ? View.VISIBLE : View.GONE);

        if (error) {
            // The error id is used only while errorS is null; otherwise errorS is used, and "" if
            // neither is set. For example, error id set and errorS null gives the resource text.
            hint.setErrorText((this.error != -1 && errorS == null) ? this.getContext().getText(this.error) : (errorS != null) ? errorS : "");
        } else {
            hint.setDescriptionText(description != -1 ? this.getContext().getText(description) : descriptionS);
        }

        // Only the error case sets a background here. Clearing the error keeps the red box until
        // afterTextChanged restyles it on the next edit.
        if (error)
            editText.setBackground(AppCompatResources.getDrawable(context, R.drawable.form_element_input_box_red));

    }

    /**
     * array is the string-array resource and image is passed to ArrayAdapter.createFromResource as
     * the layout for each item. The edit text gets the filled background and is made
     * non-clickable.
     */
    public void setAdapter(Context context, int array, int image, View.OnTouchListener onTouchListener, View.OnFocusChangeListener onFocusChangeListener) {
        editText.setBackgroundResource(R.drawable.form_state_filled);
        editText.setClickable(false);
        spinner.setVisibility(View.VISIBLE);
        spinner.setAdapter(ArrayAdapter.createFromResource(context, array, image));
        spinner.setOnTouchListener(onTouchListener);
        spinner.setOnFocusChangeListener(onFocusChangeListener);

    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return spinner.getSelectedItemPosition();
    }

    /**
     * Horizontal drawables take precedence: padding 12 with a start icon gives
     * convertDpToPixel(12) at left and right and zero at top and bottom. textPadding is applied in
     * every case.
     */
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom, float padding, float textPadding) {

        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        // A padding of -1 means the padding is left unchanged
        if (padding != -1 && (start != null || end != null)) {
            editText.setPadding((int) Utils.convertDpToPixel(padding), 0, (int) Utils.convertDpToPixel(padding), 0);
        } else if (padding != -1 && (top != null || bottom != null)) {
            editText.setPadding(0, (int) Utils.convertDpToPixel(padding), 0, (int) Utils.convertDpToPixel(padding));
        }

        editText.setCompoundDrawablePadding((int) Utils.convertDpToPixel(textPadding));
    }

    public void setAsterisk() {
        this.labelTV.setAsterisk();
    }

    /**
     * setFilters replaces any earlier filters with this single limit. onTextChanged updates the
     * counter from "0" while hint.isMaxCounterOn() holds.
     */
    public void setMaxLength(int max) {

        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        hint.setVisibility(View.VISIBLE);
        hint.setMaxCounter(max);
        hint.setCounter("0");
    }

    private void setLines(int size) {
        editText.setMaxLines(size);
        editText.setLines(size);
    }


}
