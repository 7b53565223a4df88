/*
 * Shows a static screen explaining MB WAY payment. onCreate inflates the layout, applies
 * edge-to-edge with a light status bar, makes the toolbar the action bar with an empty title and a
 * close icon in place of the Up arrow, then fills in the title and message. Tapping that close
 * icon finishes the activity.
 */
package belnolor.belnolor.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.UiUtils;

/**
 * Explains how paying with MB WAY works. Opened from the "more information" option of the MB WAY
 * dialog; closing it returns to the screen below.
 */
public class MBWayInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mbway_info);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        TextView titleTV = findViewById(R.id.titleTV);
        titleTV.setText(R.string.mbway_info_title);
        TextView msgTV = findViewById(R.id.msgTV);
        msgTV.setText(R.string.mbway_info_msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon set as the Up indicator reports the android.R.id.home item id.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
