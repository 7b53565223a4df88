/*
 * Collects one passenger's age through a numeric EditText, mirrors it into three digit TextViews
 * and returns it to the caller. The starting intent supplies a 1-based passenger index for the
 * title and an initial age, and both go back in the result under the same extra keys. Every text
 * change goes through the watcher, which parses the text and calls validateAge. validateAge keeps
 * ageInput, the digit views and the arrow button's visibility in step. Closing from the toolbar
 * finishes without setting a result.
 */
package belnolor.belnolor.home.routes.passengers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class AddPassengerActivity extends PickActivity {

    /**
     * These keys are read from the starting intent and written to the result Intent, so callers
     * use the same constants both ways.
     */
    public static String PASSENGER_AGE_EXTRA = "passengerAge";
    public static String PASSENGER_INDEX_EXTRA = "passengerIndex";
    private Toolbar toolbar;
    /**
     * A 1-based position, shown in the title; onCreate defaults it to 1 when the extra is absent.
     */
    private int passengerIndex = -1;
    private LinearLayout ageLayout;
    private EditText ageET;
    private TextView digit1TV;
    private TextView digit2TV;
    private TextView digit3TV;
    /**
     * The age last passed to validateAge, which is what the arrow button returns; the field is not
     * parsed again at that point.
     */
    private int ageInput;
    SolidButton arrowButton;

    /**
     * The digits are separate TextViews, so tapping the row moves focus back to ageET and reopens
     * the keyboard so that typing keeps going into the field.
     */
    private View.OnClickListener onClickListener = view -> {
        ageET.requestFocus();
        Utils.showKeyboard(ageET,this);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_passenger);
        passengerIndex = getIntent().getIntExtra(PASSENGER_INDEX_EXTRA, 1);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
        getSupportActionBar().setTitle(String.format(getString(R.string.age_passenger_title), passengerIndex));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_purple);

        View root = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, root);

        // Defaults to 0 when the extra is missing, which leaves all digits disabled and the arrow
        // hidden.
        int ageExtra = getIntent().getIntExtra(PASSENGER_AGE_EXTRA,0);

        ageLayout = findViewById(R.id.ageLayout);
        ageLayout.setOnClickListener(onClickListener);

        digit1TV = findViewById(R.id.digit1TV);
        digit2TV = findViewById(R.id.digit2TV);
        digit3TV = findViewById(R.id.digit3TV);

        ageET = findViewById(R.id.ageET);
        // append leaves the cursor after the text. The watcher is attached only afterwards, so
        // this initial value never reaches onTextChanged, and validateAge is called explicitly
        // below instead.
        ageET.append(String.valueOf(ageExtra));
        ageET.setInputType(InputType.TYPE_CLASS_NUMBER);
        ageET.addTextChangedListener(watcher);
        arrowButton = (SolidButton) findViewById(R.id.arrowButton);
        Drawable rightArrowIcon = ContextCompat.getDrawable(this, R.mipmap.ic_arrow_right_alt);
        arrowButton.setButton(Color.WHITE,
                SolidButton.TextSize.SMALL,
                SolidButton.Type.PRIMARY,
                rightArrowIcon, null);

        // Returns the last validated age with the index this screen was opened for; the button is
        // visible only while that age is above 0.
        arrowButton.setOnClickListener(view -> {
            Utils.hideKeyboard(ageET,this);
            setResult(RESULT_OK,new Intent(){{
                putExtra(PASSENGER_AGE_EXTRA,ageInput);
                putExtra(PASSENGER_INDEX_EXTRA,passengerIndex);
            }});
            finish();
        });

        validateAge(ageExtra);
        ageET.requestFocus();
        Utils.showKeyboard(ageET, this);
    }

    // Splits the age into hundreds, tens and units digits and shows them
    private void validateAge(int age){
        // Stored before any check, so 0 or a negative value is kept too; the arrow is hidden in
        // that case, so such a value cannot be returned.
        ageInput = age;

        if(age>0){
            arrowButton.setVisibility(View.VISIBLE);
            // Example 123: hundreds is 123/100 = 1, tens is (123-100)/10 = 2, and units is
            // 123-100-20 = 3, each re-parsed from the TextView just set. An age of 1000 or more
            // puts age/100 (12 for 1234) into the hundreds view.
            if(age>=100){
                enableDigit(digit3TV,true);
                enableDigit(digit2TV,true);
                enableDigit(digit1TV,true);
                digit3TV.setText(String.valueOf(age/100));
                digit2TV.setText(String.valueOf((age - (Integer.parseInt(digit3TV.getText().toString())*100))/10));
                digit1TV.setText(String.valueOf(age - Integer.parseInt(digit3TV.getText().toString())*100
                        - Integer.parseInt(digit2TV.getText().toString())*10));
            }else{
                enableDigit(digit3TV,false);
                // Example 45: tens is 45/10 = 4 and units is 45-40 = 5; the hundreds view was
                // reset to 0 just above.
                if(age > 9){
                    enableDigit(digit2TV,true);
                    enableDigit(digit1TV,true);
                    digit2TV.setText(String.valueOf(age/10));
                    digit1TV.setText(String.valueOf(age - Integer.parseInt(digit2TV.getText().toString())*10));
                }else{
                    enableDigit(digit2TV,false);
                    enableDigit(digit1TV,true);
                    digit1TV.setText(String.valueOf(age));
                }
            }
        }else{
            // For 0 or a negative age, every digit is reset to 0 and dimmed, and the arrow is
            // hidden.
            enableDigit(digit3TV,false);
            enableDigit(digit2TV,false);
            enableDigit(digit1TV,false);
            arrowButton.setVisibility(View.GONE);
        }

    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int age;
            // Empty text, non-digits and numbers beyond int range all fail to parse and count as
            // age 0.
            try{
                age = Integer.parseInt(s.toString());
            }catch (NumberFormatException e){
                Log.d("AddPassengerActivity", "onTextChanged: Age 0");
                age = 0;
            }
            validateAge(age);

            // Removes one leading zero per pass. setText fires this watcher again, so "007"
            // becomes "07" and then "7", and typing after the "0" placeholder turns "08" into "8".
            // The cursor is moved to the end because setText resets it.
            if(s.toString().startsWith("0") && s.length() >1 ){
                ageET.setText(s.toString().replaceAll("^0",""));
                ageET.setSelection(ageET.getText().length());
            }
            // Clearing the field puts a "0" placeholder back, which re-enters the watcher, so the
            // field is never left empty.
            if(s.toString().equals("")){
                ageET.append("0");
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Disabled digits switch to the paragraph style and show 0; enabled digits use the headline
     * style and keep the text the caller sets next.
     */
    private void enableDigit(TextView digit, boolean enable){
        digit.setTextAppearance(this, enable? R.style.text_font_h6_headline: R.style.text_font_p1_paragraph);
        digit.setEnabled(enable);
        if(!enable){
            digit.setText(String.valueOf(0));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The close icon hides the keyboard and finishes without setResult, so the caller
            // receives RESULT_CANCELED.
            case android.R.id.home:
                Utils.hideKeyboard(ageET,this);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
