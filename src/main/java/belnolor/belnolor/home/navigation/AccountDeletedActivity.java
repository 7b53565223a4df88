/*
 * Final screen after an account is deleted. The OK button, the back button and the home item all
 * start the onboarding entry screen, choosing the Cascais variant when the isCascais string
 * resource is "true". Each then calls finishAffinity, which finishes this activity and the ones
 * below it in the task that share its affinity.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.onBoarding.FirstActivityMobiCascais;
import belnolor.belnolor.utils.UiUtils;

public class AccountDeletedActivity extends AppCompatActivity {


    public AccountDeletedActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, since window features have to be requested before content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_account_deleted);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //fullscreen
        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("");
            // The up arrow is hidden, although onOptionsItemSelected still handles the home id.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        SolidButton okTV = findViewById(R.id.okTV);
        okTV.setButton(R.string.ok, SolidButton.TextSize.MEDIUM);
        okTV.setOnClickListener(view ->  {
            Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
            startActivity(intent);
            // Finishing the affinity removes the earlier screens, so going back from onboarding
            // does not return to them.
            finishAffinity();
        });
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the OK button rather than returning to the previous screen.
        Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
            startActivity(intent);
            finishAffinity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
