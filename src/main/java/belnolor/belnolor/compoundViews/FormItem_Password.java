/*
 * A password form field that inflates form_element_password and keeps a Material TextInputEditText
 * (pwsInput) inside a TextInputLayout (pwsInput_). setLabel stores resource ids or strings, and
 * setupView fills the label, hint and placeholder. setupView then attaches a watcher that updates
 * the length counter and switches pwsInput_'s background between empty and filled.
 * setVisibilityError shows error or description text in the hint and sets the matching background
 * in both cases, so clearing an error also removes the red box.
 */
package belnolor.belnolor.compoundViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class FormItem_Password extends LinearLayout
{
    private Label labelTV;
    private Hint hint;
    private RelativeLayout containerLicenseLayout;
    private TextInputEditText pwsInput;
    private TextInputLayout pwsInput_;

    private Context context;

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


    public FormItem_Password (Context context)
    {
        super(context);
        init(context);
    }

    public FormItem_Password (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public FormItem_Password (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init (Context context)
    {
        inflate(context, R.layout.form_element_password, this);
        this.labelTV = findViewById(R.id.labelTV);
        this.hint = findViewById(R.id.hint);
        this.containerLicenseLayout = findViewById(R.id.containerLicenseLayout);
        this.pwsInput = findViewById(R.id.pwdET);
        // Backgrounds are set on the layout (pwsInput_), while text, filters and padding go to the
        // field (pwsInput).
        this.pwsInput_ = findViewById(R.id.pwsInput);
        this.context = context;
    }

    public TextInputEditText setLabel (int label, int error, int description, int editTextHolder, int inputType)
    {
        this.label = label;
        this.error = error;
        this.description = description;
        this.editTextHolder = editTextHolder;
        this.inputType = inputType;
        setupView();
        return pwsInput;
    }

    public TextInputEditText setLabel (String label, String error, String description, String editTextHolder, int inputType)
    {
        this.labelS = label;
        this.errorS = error;
        this.descriptionS = description;
        this.editTextHolderS = editTextHolder;
        this.inputType = inputType;
        setupView();
        return pwsInput;
    }

    /**
     * The label view's visibility is never changed here. Typing does not clear an error because
     * beforeTextChanged is empty, so an error stays until setVisibilityError(false).
     */
    private void setupView ()
    {
        hint.setVisibility(View.GONE);

        if (label != -1 || labelS != null)
        {
            labelTV.setLabelText(label != -1 ? this.getContext().getText(label) : labelS);
        }

        if (description != -1 || descriptionS != null)
        {
            hint.setText(description != -1 ? this.getContext().getText(description) : descriptionS);
            hint.setVisibility(View.VISIBLE);
        }

        if (editTextHolder != -1 || editTextHolderS != null)
        {
            pwsInput.setHint(editTextHolder != -1 ? this.getContext().getText(editTextHolder) : editTextHolderS);
        }

        if (inputType != -1)
        {
            pwsInput.setInputType(inputType);
        }

        // Each setLabel call adds another watcher, so repeated calls repeat the counter and
        // background updates on every edit.
        pwsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hint.isMaxCounterOn())
                    hint.setCounter(String.valueOf(s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Empty text gets the plain box and anything else the filled box, which replaces a
                // red error box on the next edit.
                if (s.toString().isEmpty())
                {
                    pwsInput_.setBackground(AppCompatResources.getDrawable(context, R.drawable.form_element_input_box));
                }
                else
                {
                    pwsInput_.setBackground(AppCompatResources.getDrawable(context, R.drawable.form_element_input_box_filled));
                }

            }
        });

    }


    public void setVisibilityError (boolean error)
    {

        // && binds before ||, so the hint shows for an error, a description id or a description
        // string. The counter is not part of the rule, so clearing the error with no description
        // hides the hint even after setMaxLength.
        hint.setVisibility( (error) || (!error && description != -1 || descriptionS != null) ? View.VISIBLE : View.GONE);

        if (error)
        {
            // The error id is used only while errorS is null; otherwise errorS is used, and "" if
            // neither is set.
            hint.setErrorText((this.error != -1 && errorS == null) ? this.getContext().getText(this.error) : (errorS != null) ? errorS : "");
        }
        else
        {
            hint.setDescriptionText(description != -1 ? this.getContext().getText(description) : descriptionS);
        }

        // The red box goes on pwsInput_, which afterTextChanged restyles on the next edit.
        if (error)
            pwsInput_.setBackground(AppCompatResources.getDrawable(context, R.drawable.form_element_input_box_red));
        else
            pwsInput_.setBackground(AppCompatResources.getDrawable(context, (pwsInput.getText() == null || pwsInput.getText().length() == 0) ? R.drawable.form_element_input_box : R.drawable.form_element_input_box_filled));

    }

    /**
     * Horizontal drawables take precedence: with start or end set, padding goes left and right;
     * only with top or bottom alone does it go above and below.
     */
    public void setCompoundDrawablesRelativeWithIntrinsicBounds (Drawable start, Drawable top, Drawable end, Drawable bottom, float padding, float textPadding)
    {

        pwsInput.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        // A padding of -1 means the padding is left unchanged
        if (padding != -1 && (start != null || end != null))
        {
            pwsInput.setPadding((int) Utils.convertDpToPixel(padding), 0, (int) Utils.convertDpToPixel(padding), 0);
        }
        else if(padding != -1 && (top != null || bottom != null))
        {
            pwsInput.setPadding(0,  (int) Utils.convertDpToPixel(padding), 0,  (int) Utils.convertDpToPixel(padding));
        }

        pwsInput.setCompoundDrawablePadding((int) Utils.convertDpToPixel(textPadding));
    }

    public void setAsterisk () {
        this.labelTV.setAsterisk();
    }

    public void setMaxLength (int max) {

        // Replaces any earlier filters with a single length limit. The field's watcher updates
        // the counter after it is reset to "0".
        pwsInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        hint.setVisibility(View.VISIBLE);
        hint.setMaxCounter(max);
        hint.setCounter("0");
    }

    private void setLines (int size)
    {
        pwsInput.setMaxLines(size);
        pwsInput.setLines(size);
    }


}
