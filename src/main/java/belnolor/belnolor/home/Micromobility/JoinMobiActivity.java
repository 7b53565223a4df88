/*
 * Shows a join screen with a close icon in the toolbar and one button that opens an external web
 * page through an implicit view intent. The page opens in whatever app handles ACTION_VIEW.
 */
package belnolor.belnolor.home.Micromobility;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class JoinMobiActivity extends PickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_my_cascais);

        // --- EDGE TO EDGE ---
        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The close icon replaces the default up arrow, and tapping it runs onBackPressed.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            mToolbar.setNavigationOnClickListener(v -> {
                onBackPressed();
            });
        }

        SolidButton containerBuy = findViewById(R.id.cancelButtonTV);
        containerBuy.setButton(R.string.request, SolidButton.TextSize.LARGE);
        // This screen is not finished when the page opens, so it stays on the back stack while the
        // browser app is in front.
        containerBuy.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example")));
        });
    }
}
