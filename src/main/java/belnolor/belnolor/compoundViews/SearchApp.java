/*
 * Wraps an inflated search input: an edit text, two icon views and a spinner. The setLabel
 * overloads store a hint (as a resource id or a string) and an input type, then call setupView.
 * setupView hides the spinner, applies the stored values and attaches a watcher that switches the
 * field's background between its empty and filled drawables. setAdapter turns the field into a
 * spinner-backed selector. The remaining methods adjust icons, padding and the length limit.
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

public class SearchApp extends LinearLayout {
    private RelativeLayout containerLicenseLayout;
    private EditText editText;
    private ImageView rightIconIV;
    private ImageView leftIconIV;
    private Spinner spinner;
    /**
     * Both use -1 to mean unset. A hint resource id, when set, is used in preference to the string
     * hint.
     */
    private int editTextHolder = -1;
    private int inputType = -1;
    private String editTextHolderS;
    /**
     * Kept so that the text watcher can resolve background drawables after init has returned.
     */
    private Context context;

    public SearchApp(Context context) {
        super(context);
        init(context);
    }

    public SearchApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchApp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SearchApp(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.form_element_search, this);

        containerLicenseLayout = findViewById(R.id.containerLicenseLayout);
        editText = findViewById(R.id.editText);
        rightIconIV = findViewById(R.id.rightIconIV);
        leftIconIV = findViewById(R.id.leftIconIV);
        spinner = findViewById(R.id.spinner);

        this.context = context;
    }

    /**
     * Returns the inner edit text so the caller can attach listeners or read its input directly.
     */
    public EditText setLabel(int editTextHolder, int inputType) {
        this.editTextHolder = editTextHolder;
        this.inputType = inputType;
        setupView();
        return editText;
    }

    public EditText setLabel() {
        setupView();
        return editText;
    }

    public EditText setLabel(String editTextHolder, int inputType) {
        this.editTextHolderS = editTextHolder;
        this.inputType = inputType;
        setupView();
        return editText;
    }

    private void setupView() {
        // setupView hides the spinner on every call, so calling any setLabel after setAdapter
        // hides the spinner again.
        spinner.setVisibility(GONE);


        // If both hints are stored, the resource id wins, because the ternary checks it first.
        if(editTextHolder != -1 || editTextHolderS != null) {
            editText.setHint(editTextHolder != -1 ? getContext().getText(editTextHolder) : editTextHolderS);
        }

        if(inputType != -1) {
            editText.setInputType(inputType);
        }


        // A new watcher is added on each setupView call, so repeated setLabel calls stack watchers
        // that all perform the same background swap.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field restores the plain input box, and any content switches to the
                // filled box. The check runs after every edit.
                if (editable.toString().isEmpty()) {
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

    public void setIcon(Drawable drawable, boolean isStart) {
      if(isStart) {
          editText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

      } else {
          editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
      }
    }

    /**
     * Besides returning the view, this sets a 56dp left and 16dp right padding with zero top and
     * bottom on the edit text. Repeated calls apply the same values.
     */
    public ImageView getLeftIcon() {
        editText.setPadding((int)Utils.convertDpToPixel(56), 0, (int)Utils.convertDpToPixel(16), 0);
        return leftIconIV;
    }

    /**
     * text is an array resource of entries and tv is the item layout resource passed to
     * createFromResource. The field gets the filled background and the spinner becomes visible
     * with the given listeners.
     */
    public void setAdapter(Context containerActivity, int text, int tv, View.OnTouchListener onTouchListener, View.OnFocusChangeListener onFocusChangeListener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(containerActivity, text, tv);
        editText.setBackgroundResource(R.drawable.form_state_filled);
        editText.setClickable(false);

        spinner.setVisibility(VISIBLE);
        spinner.setAdapter(adapter);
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
     * A padding of -1 skips the padding change. Start or end drawables get horizontal padding;
     * otherwise top or bottom drawables get vertical padding. For example, padding 16 with a start
     * drawable gives 16dp left and right and 0 top and bottom. drawablePadding is always converted
     * and applied.
     */
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom, float padding, float drawablePadding) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        if (padding != -1 && (start != null || end != null)) {
            editText.setPadding((int) Utils.convertDpToPixel(padding), 0, (int) Utils.convertDpToPixel(padding), 0);
        } else if (padding != -1 && (top != null || bottom != null)) {
            editText.setPadding(0, (int) Utils.convertDpToPixel(padding), 0, (int) Utils.convertDpToPixel(padding));
        }

        editText.setCompoundDrawablePadding((int) Utils.convertDpToPixel(drawablePadding));
    }
    /**
     * Setting both the maximum and the exact line count fixes the field's height at that many
     * lines.
     */
    private void setLines(int lines) {
        editText.setMaxLines(lines);
        editText.setLines(lines);
    }
    /**
     * Replaces any existing input filters with a single length filter, so earlier filters on this
     * field are dropped.
     */
    public void setMaxLength(int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
