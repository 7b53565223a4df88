/*
 * Lets the user ask Firebase to send a password reset email to an address typed into a single
 * field. onCreate sets up the toolbar, the email field's focus, touch and text listeners, and the
 * recover button. Tapping the button hides the keyboard and checks the field with
 * validateDataInput. If the field is filled, it shows the loading overlay and passes the trimmed
 * text to recoverPassword. The Firebase completion callback hides the overlay and opens
 * recoverDialog, whose button closes the screen only after a successful send. An auth state
 * listener is attached in onStart and removed in onStop, and it only logs sign-in changes.
 */
package belnolor.belnolor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class RecoverActivity extends AppCompatActivity{
    private String TAG = "RecoverActivity";
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private TextInputEditText emailET;
    private TextInputLayout etEmailLayout;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recover);
        // Keeps the soft keyboard hidden when the screen opens, even though the form has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View contentView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, contentView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is cleared so only the back arrow shows, and taps on that arrow arrive in
        // onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        mAuth = FirebaseAuth.getInstance();

        // The listener only logs the user's state and is not registered until onStart.
        mAuthListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                // User is signed out
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        };

        //setup email field
        etEmailLayout = findViewById(R.id.etEmailLayout);
        ConstraintLayout containerEmail = findViewById(R.id.containerEmailTV);
        final ImageView deleteEmailIV = findViewById(R.id.deleteEmailIV);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        TextView loadingMessageTV = findViewById(R.id.loadingMessageTV);

        // The lambda reads emailET instead of v. This works because emailET is assigned before any
        // focus event can occur. When the field loses focus, the keyboard is hidden, the container
        // switches to the filled style and the clear icon is hidden.
        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
            if (!emailET.hasFocus()){
                Utils.hideKeyboard(v, RecoverActivity.this);
                containerEmail.setBackgroundResource(R.drawable.form_state_filled);
                deleteEmailIV.setVisibility(View.GONE);
            }
        };

        emailET = findViewById(R.id.emailET);
        emailET.setOnFocusChangeListener(onFocusChangeListener);

        //recover button
        SolidButton recoverBtn = findViewById(R.id.recoverBtn);
        recoverBtn.setButton(R.string.recover_password_button, SolidButton.TextSize.LARGE);
        recoverBtn.setOnClickListener(v -> {
            Utils.hideKeyboard(v, RecoverActivity.this);
            // The overlay appears only when validation passes, and the completion callback in
            // recoverPassword hides it again.
            if (validateDataInput()){
                loadingLayout.setVisibility(View.VISIBLE);
                // Leading and trailing spaces are removed before the address is sent.
                recoverPassword(emailET.getText().toString().trim());
            }
        });

        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typing clears the error that validateDataInput set. The icon tint follows
                // emptiness: typing the first character switches it from the grey icon to the dark
                // grey one, and deleting the last character switches it back.
                if (emailET != null) {
                    etEmailLayout.setError("");
                    deleteEmailIV.setImageResource(emailET.getText().toString().isEmpty() ? R.mipmap.ic_close_round_grey : R.mipmap.ic_close_round_dark_grey);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returning false lets the field still handle the touch, so it gains focus and places the
        // cursor as usual. This listener only applies the focus style and shows the clear icon,
        // and the focus listener undoes both when focus leaves.
        emailET.setOnTouchListener((v, event) -> {
            containerEmail.setBackgroundResource(R.drawable.form_state_focus);
            deleteEmailIV.setVisibility(View.VISIBLE);
            return false;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeAuthStateListener in onStop, so the listener is registered only while
        // the activity is started.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Validates whether the data inserted by the user is valid, if not display correspondent error message.
     */
    private boolean validateDataInput(){
        // Only an exactly empty field fails here, and no address format check is made. Any
        // rejection by Firebase comes back as a failed task in recoverPassword.
        if (emailET.getText().toString().equals("")) {
            etEmailLayout.setError(getString(R.string.enter_email));
            return false;
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow closes the screen with the same slide animation used in onBackPressed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void recoverPassword(String email) {
        // Uses the device language for the reset email, for example "pt" on a device set to
        // Portuguese.
        mAuth.setLanguageCode(Locale.getDefault().getLanguage());
        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            // The overlay is hidden first, whatever the outcome, before the dialog is shown.
            loadingLayout.setVisibility(View.GONE);
            if (task.isSuccessful()){
                Log.d(TAG, "Email sent.");
                recoverDialog(true);
            } else {
                Log.d(TAG, "Error ocurred.");
                recoverDialog(false);
            }
        });
    }

    /**
     * On success, the dialog shows the success text and a back-to-login button that finishes the
     * activity. On failure, it shows the failure text with an OK button that leaves this screen
     * open so the user can try again.
     */
    private void recoverDialog(boolean success){
        DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {
                if (success) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        }, getString(R.string.recover_password), getString(success ? R.string.recover_password_success : R.string.recover_password_unsucess), getString((success ? R.string.back_to_login : R.string.ok)), false, false);
    }

    @Override
    public void onBackPressed() {
        // Uses the same slide-out animation as the toolbar back arrow.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
