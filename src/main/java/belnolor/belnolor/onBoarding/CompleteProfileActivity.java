/*
 * Collects the name of a signed-in user, prefilled from the Firebase display name, splits it into
 * first and last name and starts LocationActivity with both as extras. Without the assignAnonymous
 * extra, the screens below are finished with finishAffinity once LocationActivity starts. With it,
 * the screen waits for LocationActivity's result under LOCATION_REQUEST_CODE and passes RESULT_OK
 * back to its own caller. The close button finishes without setting a result.
 */
package belnolor.belnolor.onBoarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Asks a signed-in user who has no profile yet (first sign-in with email, Google or Facebook) for
 * the name, prefilled from the account, and moves on to LocationActivity, which saves the user.
 * With the "assignAnonymous" extra the result of that flow is passed back to the caller.
 */
public class CompleteProfileActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to recognise the result coming back from LocationActivity.
     */
    private static final int LOCATION_REQUEST_CODE = 150;

    private FormItem containerName;
    private EditText nameET;
    /**
     * Read once from the starting intent in onCreate; it chooses between the result-waiting and
     * the finishing branch of completeProfile.
     */
    private boolean assignAnonymous = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_complete_profile);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }
        assignAnonymous = getIntent().getBooleanExtra("assignAnonymous", false);

        containerName = findViewById(R.id.containerName);
        // setLabel returns the EditText inside the form item; the text is read from it on
        // continue.
        nameET = containerName.setLabel(R.string.name, R.string.enter_name, -1, R.string.name_hint, -1);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user or no display name the field starts empty and the user must type
        // a name.
        if (user != null && user.getDisplayName() != null) {
            nameET.setText(user.getDisplayName());
        }

        TextView continueTV = findViewById(R.id.continueTV);
        continueTV.setOnClickListener(v -> {
            Utils.hideKeyboard(v, this);
            // The text is trimmed before the check, so a name of only spaces shows the error
            // instead of continuing.
            if (nameET.getText().toString().trim().isEmpty()) {
                containerName.setVisibilityError(true);
            } else {
                containerName.setVisibilityError(false);
                completeProfile(nameET.getText().toString().trim());
            }
        });
    }

    /**
     * The last word of the name is the last name and the words before it the first name, as on
     * the sign-up screen: "Ana Maria Silva" gives "Ana Maria" and "Silva".
     */
    private void completeProfile(String name) {
        // With one word, first name is that word and last name stays "": "Ana" gives "Ana" and "".
        // With two words the loop body is skipped (1 < 1 is false): "Ana Silva" gives "Ana" and
        // "Silva".
        String[] parts = name.split(" ");
        StringBuilder firstName = new StringBuilder(parts[0]);
        String lastName = "";
        if (parts.length > 1) {
            for (int p = 1; p < parts.length - 1; p++) {
                firstName.append(" ").append(parts[p]);
            }
            lastName = parts[parts.length - 1];
        }
        Intent intent = new Intent(this, LocationActivity.class);
        intent.putExtra("firstName", firstName.toString());
        intent.putExtra("lastName", lastName);
        if (assignAnonymous) {
            // The shared flag is raised before LocationActivity starts, only in the branch that
            // links the profile to the anonymous user.
            ProfileUtils.userChanged = true;
            intent.putExtra("assignAnonymous", true);
            startActivityForResult(intent, LOCATION_REQUEST_CODE);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        } else {
            // LocationActivity is started first and finishAffinity then closes this screen and the
            // sign-in screens below it in the task, so back does not return to them.
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            finishAffinity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(nameET, this);
            // Finishing without setResult means a caller waiting for a result receives
            // RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from LocationActivity leaves this screen open, so the
        // user can edit the name and continue again.
        if (requestCode == LOCATION_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
