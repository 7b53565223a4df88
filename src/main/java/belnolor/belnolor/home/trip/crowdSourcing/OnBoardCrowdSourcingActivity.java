/*
 * Shows the introduction to community reports once. Opening it marks the introduction as seen in
 * the settings preferences. Its begin button opens CrowdSourcingMainActivity with the same leg and
 * replaces this screen.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.utils.PickActivity;

/**
 * First visit to the community reports: explains them once, records that it was seen, and goes
 * on to CrowdSourcingMainActivity with the same leg.
 */
public class OnBoardCrowdSourcingActivity extends PickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard_crowd_sourcing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        // The flag is written as soon as the screen opens, not on begin, so leaving with the close
        // icon also counts as having seen the introduction; apply saves it without blocking the
        // screen.
        SharedPreferences prefs = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(ProfileFragment.SHOWN_ON_BOARDING_CROWD_SOURCING_KEY, true).apply();

        findViewById(R.id.beginTV).setOnClickListener(v -> {
            Intent intent = new Intent(this, CrowdSourcingMainActivity.class);
            // The leg is passed on unchanged, 0 when the caller gave none, and
            // CrowdSourcingMainActivity picks the transit leg from it.
            intent.putExtra("legIndex", getIntent().getIntExtra("legIndex", 0));
            startActivity(intent);
            // Finishing here takes this screen off the back stack, so going back from the reports
            // skips the introduction.
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The close icon leaves without opening the reports, but the seen flag has already been
        // saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
